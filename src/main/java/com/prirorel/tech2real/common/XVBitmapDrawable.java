package com.prirorel.tech2real.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Drawable that asks a CGETBITMAP holder for its bitmap each time it is drawn, so the image can
 * change without replacing the drawable. Shared settings live in BitmapState. Density, intrinsic
 * size and dirty flags belong to each instance.
 */
public class XVBitmapDrawable extends Drawable {

	private static final int PAINT_FLAGS = Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG;
	

	/**
	 * draw, getBitmap and getOpacity dereference this field, so it must be non-null by then.
	 * Assigning it directly does not refresh the intrinsic size; setBitmap does.
	 */
	public CGETBITMAP bitmapHolder=null;

	private BitmapState state;
	private boolean mutated;

	// These are scaled to match the target density.
	private int intrinsicWidth;
	private int intrinsicHeight;

	private int targetDensity;

	private boolean boundsDirty;

	private boolean shaderDirty;

	/** Destination rect the bitmap is drawn into. */
	private final Rect dstRect = new Rect();

	/**
	 * A constant state holding the properties of an {@link XVBitmapDrawable}.
	 */
	static final class BitmapState extends ConstantState {
		int changingConfigurations;
		int gravity = Gravity.FILL;
		Paint paint;
		TileMode tileModeX;
		TileMode tileModeY;
		int targetDensity = DisplayMetrics.DENSITY_DEFAULT;
		CGETBITMAP bitmapHolder;

		/**
		 * Paint starts with filtering and dithering. Tile modes start null, meaning no tiling, and
		 * gravity starts as FILL.
		 */
		BitmapState(CGETBITMAP bitmap) {
			paint = new Paint(PAINT_FLAGS);
			bitmapHolder = bitmap;

		}

		/**
		 * Used by mutate. The paint is copied so alpha, filter and tiling changes stay with the
		 * mutated drawable, while the holder reference is shared.
		 */
		BitmapState(BitmapState bitmapState) {
			this(bitmapState.bitmapHolder);
			changingConfigurations = bitmapState.changingConfigurations;
			gravity = bitmapState.gravity;
			tileModeX = bitmapState.tileModeX;
			tileModeY = bitmapState.tileModeY;
			targetDensity = bitmapState.targetDensity;

			paint = new Paint(bitmapState.paint);

		}

		@Override
		public Drawable newDrawable() {
			return new XVBitmapDrawable(this, null);

		}

		@Override
		public Drawable newDrawable(Resources res) {
			return new XVBitmapDrawable(this, res);

		}

		@Override
		public int getChangingConfigurations() {
			return changingConfigurations;
		}
	}



	/**
	 * Target density comes from the resources if given, otherwise from the state, otherwise 160
	 * (DENSITY_DEFAULT).
	 */
	private XVBitmapDrawable(BitmapState state, Resources res) {
		this.state = state;

		if (res != null) {
			targetDensity = res.getDisplayMetrics().densityDpi;
		} else if (state != null) {
			targetDensity = state.targetDensity;
		} else {
			targetDensity = DisplayMetrics.DENSITY_DEFAULT;
		}

		 setBitmap(state.bitmapHolder);

	}

	/**
	 * Create drawable from a bitmap, setting initial target density based on
	 * the display metrics of the resources.
	 */
	public XVBitmapDrawable(Resources res, CGETBITMAP bitmap) {
		// Writes the resolved density back into the state so newDrawable() without resources keeps
		// it.
		this(new BitmapState(bitmap), res);

		// Set default target density.
		state.targetDensity = targetDensity;
	}

	/**
	 * Returns the paint used to render this drawable.
	 */
	public final Paint getPaint() {
		return state.paint;
	}

	/**
	 * Returns the bitmap used by this drawable to render. May be null.
	 */
	public final Bitmap getBitmap() {
		return bitmapHolder.getBitmap();
	}

	private void updateIntrinsicSize() {
		// With a null bitmap the previous sizes are kept. Example: a 200 px wide bitmap of density
		// 320 at target density 160 gives an intrinsic width of 100.
		final Bitmap bitmap = bitmapHolder.getBitmap();
		if (bitmap != null) {
			final int bitmapWidth = bitmap.getScaledWidth(targetDensity);
			final int bitmapHeight = bitmap.getScaledHeight(targetDensity);

			intrinsicWidth = bitmapWidth;
			intrinsicHeight = bitmapHeight;
		}
	}

	private void setBitmap(CGETBITMAP bitmap) {
		bitmapHolder=bitmap;		
		if (bitmapHolder != null) {
			updateIntrinsicSize();
		} else {
			// -1 reports no intrinsic size.
			intrinsicHeight = intrinsicWidth = -1;
		}
	}

	/**
	 * Update drawable's target density, based on the density from the canvas.
	 * A density of 0 selects the default density.
	 * 
	 * @param canvas
	 *            the canvas from which to obtain target density
	 */
	public void applyCanvasDensity(Canvas canvas) {
		setTargetDensity(canvas.getDensity());
	}

	/**
	 * Update drawable's target density, based on DisplayMetrics from resources.
	 * <p>
	 * This will always update the target density.
	 * 
	 * @param metrics
	 *            the display metrics from which to obtain target density
	 */
	public void setDensityFromMetrics(DisplayMetrics metrics) {
		targetDensity = metrics.densityDpi;
		if (getBitmap() != null) {
			updateIntrinsicSize();
		}
	}

	/**
	 * Sets the target density used to determine the intrinsic size of this
	 * drawable.
	 * <p>
	 * This will always set the target density.
	 * 
	 * @param density
	 *            the target density, in DPI; 0 selects the default density
	 */
	public void setTargetDensity(int density) {
		// Example: a canvas density of 0 becomes 160.
		targetDensity = (density == 0) ? DisplayMetrics.DENSITY_DEFAULT
				: density;
		if (getBitmap() != null) {
			updateIntrinsicSize();
		}
	}

	/**
	 * Return the gravity used to position/stretch the bitmap within its bounds.
	 * See android.view.Gravity
	 */
	public int getGravity() {
		return state.gravity;
	}

	/**
	 * Set the gravity used to position/stretch the bitmap within its bounds. See
	 * android.view.Gravity
	 */
	public void setGravity(int gravity) {
		state.gravity = gravity;
		// Only marks the bounds dirty; the destination rect is recomputed on the next draw.
		boundsDirty = true;

	}

	/**
	 * Sets the antialiasing flag.
	 */
	public void setAntiAlias(boolean aa) {
		state.paint.setAntiAlias(aa);

	}

	@Override
	public void setFilterBitmap(boolean filter) {
		state.paint.setFilterBitmap(filter);

	}

	@Override
	public void setDither(boolean dither) {
		state.paint.setDither(dither);

	}

	/**
	 * Returns the current tile mode for the X axis.
	 */
	public TileMode getTileModeX() {
		return state.tileModeX;
	}

	/**
	 * Returns the current tile mode for the Y axis.
	 */
	public TileMode getTileModeY() {
		return state.tileModeY;
	}

	/**
	 * Sets the tile mode for the X axis. Passing <code>null</code> for both
	 * axes removes the tiling effect.
	 * 
	 * @param mode
	 *            The tile mode used to paint the bitmap.
	 * 
	 * @see #setTileModes(android.graphics.Shader.TileMode,
	 *      android.graphics.Shader.TileMode)
	 * @see #setTileModeY(android.graphics.Shader.TileMode)
	 */
	public void setTileModeX(TileMode mode) {
		setTileModes(mode, state.tileModeY);

	}

	/**
	 * Sets the tile mode for the Y axis. Passing <code>null</code> for both
	 * axes removes the tiling effect.
	 * 
	 * @param mode
	 *            The tile mode used to paint the bitmap.
	 * 
	 * @see #setTileModes(android.graphics.Shader.TileMode,
	 *      android.graphics.Shader.TileMode)
	 * @see #setTileModeX(android.graphics.Shader.TileMode)
	 */
	public final void setTileModeY(TileMode mode) {
		setTileModes(state.tileModeX, mode);

	}

	/**
	 * Sets the tile modes for both axes. Passing <code>null</code> for both
	 * removes the tiling effect; a single <code>null</code> is drawn as
	 * {@link android.graphics.Shader.TileMode#CLAMP}.
	 * 
	 * @param xmode
	 *            The tile mode for the X axis.
	 * @param ymode
	 *            The tile mode for the Y axis.
	 * 
	 * @see #setTileModeX(android.graphics.Shader.TileMode)
	 * @see #setTileModeY(android.graphics.Shader.TileMode)
	 */
	public void setTileModes(TileMode xmode, TileMode ymode) {
		final BitmapState state = this.state;
		// Also marks the shader dirty when none exists yet, so the first call always gets one
		// built. The shader is built in draw because it needs the current bitmap.
		if (state.paint.getShader() == null || state.tileModeX != xmode || state.tileModeY != ymode) {
			state.tileModeX = xmode;
			state.tileModeY = ymode;
			shaderDirty = true;
		}

	}

	@Override
	public int getChangingConfigurations() {
		return super.getChangingConfigurations() | state.changingConfigurations;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);
		boundsDirty = true;
	}

	@Override
	public void draw(Canvas canvas) {
		final CGETBITMAP bitmapHolder=this.bitmapHolder;
		final Bitmap bitmap = bitmapHolder.getBitmap();
		if (bitmap != null) {
			final BitmapState bm = this.state;
			// The shader captures the bitmap at build time. A different bitmap from the holder is
			// picked up only after the tile modes change.
			if (shaderDirty) {
				final TileMode tx = bm.tileModeX;
				final TileMode ty = bm.tileModeY;

				if (tx == null && ty == null) {
					bm.paint.setShader(null);
				} else {
					Shader s = new BitmapShader(bitmap, tx == null ? TileMode.CLAMP
							: tx, ty == null ? TileMode.CLAMP : ty);
					bm.paint.setShader(s);
				}
				shaderDirty = false;
				
				// Resets the destination to the bounds after a shader change. A pending
				// boundsDirty still recomputes it below.
				copyBounds(dstRect);

			}

			if (bm.paint.getShader() == null) {
				if (boundsDirty) {
					// Without a shader, gravity places the intrinsic-size bitmap inside the
					// bounds; FILL stretches it to cover them.
					Gravity.apply(bm.gravity, intrinsicWidth, intrinsicHeight,
							getBounds(), dstRect);
					boundsDirty = false;
				}
				canvas.drawBitmap(bitmap, null, dstRect, bm.paint);
			} else {
				if (boundsDirty) {
					// With a shader, tiles cover the whole bounds and gravity is ignored.
					dstRect.set(getBounds());
					boundsDirty = false;
				}
				canvas.drawRect(dstRect, bm.paint);
			}
		}
	}


	@Override
	public void setAlpha(int alpha) {
		state.paint.setAlpha(alpha);
	}


	@Override
	public void setColorFilter(ColorFilter cf) {
		state.paint.setColorFilter(cf);
		
	}

	@Override
	public Drawable mutate() {
		// After the first successful call this drawable owns a private state copy. Later calls do
		// nothing.
		if (!mutated && super.mutate() == this) {

			state = new BitmapState(state);
			mutated = true;
		}
		return this;
	}

	@Override
	public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs)
			throws XmlPullParserException, IOException {
		super.inflate(r, parser, attrs);

	}

	@Override
	public int getIntrinsicWidth() {
		return intrinsicWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return intrinsicHeight;
	}

	@Override
	public int getOpacity() {
		final int gravity = state.gravity;
		// Only FILL covers the full bounds, so any other gravity may leave uncovered pixels.
		if (gravity != Gravity.FILL) {
			return PixelFormat.TRANSLUCENT;
		}

		final Bitmap bitmap = bitmapHolder.getBitmap();
		// Any paint alpha below 255 lets the background show through.
		if (bitmap == null || bitmap.hasAlpha() || state.paint.getAlpha() < 255) {
			return PixelFormat.TRANSLUCENT;
		}

		return PixelFormat.OPAQUE;
	}

	@Override
	public final ConstantState getConstantState() {
		// Refreshes changingConfigurations from the base class before handing the state out.
		state.changingConfigurations = super.getChangingConfigurations();
		return state;
	}

	/**
	 * Supplies the bitmap whenever it is needed. A null result makes draw paint nothing.
	 */
	public interface CGETBITMAP {
		public Bitmap getBitmap();
	}
}
