/*
 * A view that crops a picked image. loadImage decodes a downsampled bitmap and clears the frame.
 * onDraw then lays out the image and a w:h frame once the view has a size, and draws them above a
 * two-button bar. Touches drag the frame, kept inside the drawn image, or tap a button in the bar.
 * On "确定", saveCut maps the frame back to bitmap pixels, scales the cut if an output size was set,
 * writes a JPEG and passes its path to the listener.
 */
package com.prirorel.tech2real.ui.view.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Shows an image scaled to fit, with a w:h crop frame the user drags. Two text buttons at the
 * bottom: "取消" calls listener.onCutCancelled(), "确定" saves the framed part as a JPEG in the
 * cache dir and calls listener.onImageCut(path).
 */
public class CutImageView extends View {

    public interface CutImageListen {
        void onCutCancelled();

        void onImageCut(String path);
    }

    /**
     * May be null, in which case taps on the button bar do nothing.
     */
    public CutImageListen listener;

    private Bitmap bitmap;
    /**
     * Only the ratio matters here. They are 1:1 when no output size was given.
     */
    private int cutWidth, cutHeight;
    /** Size of the saved image; 0 keeps the framed part at its own size. */
    private int outWidth, outHeight;
    /** Where the bitmap is drawn, and the crop frame, both in view coordinates. */
    private RectF imageRect = new RectF();
    private RectF frame = new RectF();
    /**
     * Where the previous touch event was, so each move shifts the frame by the change since the
     * last event.
     */
    private float lastX, lastY;
    /**
     * Set only when a press starts inside the frame. It also stops the release of a drag from
     * counting as a button tap.
     */
    private boolean dragging;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CutImageView(Context context) {
        super(context);
    }

    /**
     * Decodes the image at path; the frame keeps the ratio w:h (a square when either is 0) and the
     * saved image is w x h.
     */
    public void loadImage(String path, int w, int h) {
        outWidth = w;
        outHeight = h;
        // For example, loadImage(path, 0, 300) gives a square frame and keeps the cut at its own
        // size, because outWidth is 0.
        cutWidth = w > 0 && h > 0 ? w : 1;
        cutHeight = w > 0 && h > 0 ? h : 1;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass reads only the size, so the sample factor can be chosen before any pixels
        // are loaded.
        decode(path, options);
        int sample = 1;
        // The sample doubles while halving again would still leave a side of 1024 or more. For
        // 4000x3000, 2000 ≥ 1024 gives 2, then 1000 and 750 stop it, so the result is 2000x1500.
        while (options.outWidth / (sample * 2) >= 1024 || options.outHeight / (sample * 2) >= 1024) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        bitmap = decode(path, options);
        // An empty frame makes the next onDraw lay the new image out again.
        frame.setEmpty();
        invalidate();
    }

    /**
     * The stream is closed in finally. Any exception, such as a missing file, gives null, and a
     * null bitmap draws only the button bar.
     */
    private static Bitmap decode(String path, BitmapFactory.Options options) {
        try {
            FileInputStream in = new FileInputStream(path);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private float buttonHeight() {
        // The button bar is 48dp tall, converted to pixels with the screen density.
        return 48 * getResources().getDisplayMetrics().density;
    }

    private void layoutRects() {
        float areaW = getWidth();
        // The image is fitted into the area above the button bar. Before layout, the width and
        // height are 0 and the early return leaves the rects empty.
        float areaH = getHeight() - buttonHeight();
        if (bitmap == null || areaW <= 0 || areaH <= 0) {
            return;
        }
        // The smaller ratio fits the whole image. For a 2000x1500 bitmap in a 1000x700 area, the
        // scale is 0.466…, giving about 933x700, centred.
        float scale = Math.min(areaW / bitmap.getWidth(), areaH / bitmap.getHeight());
        float bw = bitmap.getWidth() * scale, bh = bitmap.getHeight() * scale;
        imageRect.set((areaW - bw) / 2, (areaH - bh) / 2, (areaW + bw) / 2, (areaH + bh) / 2);
        // The frame starts as wide as the image and shrinks only if its height would not fit. On a
        // 1000x500 drawn image with a 1:1 ratio, fh 1000 exceeds 500, so the frame becomes
        // 500x500, centred.
        float fw = bw, fh = bw * cutHeight / cutWidth;
        if (fh > bh) {
            fh = bh;
            fw = bh * cutWidth / cutHeight;
        }
        frame.set(imageRect.centerX() - fw / 2, imageRect.centerY() - fh / 2,
                imageRect.centerX() + fw / 2, imageRect.centerY() + fh / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A new size clears the frame, so the next draw lays everything out again and any drag
        // position is lost.
        frame.setEmpty();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Layout is lazy because the view's size is known only at draw time. A frame that is still
        // empty after this means the area was too small.
        if (bitmap != null && frame.isEmpty()) {
            layoutRects();
        }
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, imageRect, paint);
            // The frame is drawn as an outline, and the style goes back to FILL so the button bar
            // below is filled.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(3);
            paint.setColor(Color.WHITE);
            canvas.drawRect(frame, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        float top = getHeight() - buttonHeight();
        paint.setColor(0xFF333333);
        canvas.drawRect(0, top, getWidth(), getHeight(), paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(buttonHeight() / 3);
        paint.setTextAlign(Paint.Align.CENTER);
        // Adding a third of the text size to the middle of the bar roughly centres the text on its
        // baseline.
        float textY = top + buttonHeight() / 2 + paint.getTextSize() / 3;
        canvas.drawText("取消", getWidth() / 4f, textY, paint);
        canvas.drawText("确定", getWidth() * 3 / 4f, textY, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press starts a drag only inside the frame, and a press anywhere else is kept
                // for a possible button tap.
                dragging = frame.contains(x, y);
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // The step is clamped so the frame stays inside imageRect. If the frame's
                    // right edge is 5px from the image's edge, a 20px move to the right moves it
                    // only 5px.
                    float dx = Math.max(imageRect.left - frame.left, Math.min(x - lastX, imageRect.right - frame.right));
                    float dy = Math.max(imageRect.top - frame.top, Math.min(y - lastY, imageRect.bottom - frame.bottom));
                    frame.offset(dx, dy);
                    lastX = x;
                    lastY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A tap counts only when the release is in the bar and the press did not start a
                // drag. The left half cancels and the right half confirms.
                if (!dragging && y >= getHeight() - buttonHeight() && listener != null) {
                    if (x < getWidth() / 2f) {
                        listener.onCutCancelled();
                    } else {
                        // saveCut may return null, so the listener must accept a null path.
                        listener.onImageCut(saveCut());
                    }
                }
                dragging = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Writes the framed part of the bitmap to the cache dir; null when there is nothing to save. */
    private String saveCut() {
        if (bitmap == null || frame.isEmpty()) {
            return null;
        }
        // The image is scaled evenly, so one view-to-bitmap factor serves both axes.
        float scale = bitmap.getWidth() / imageRect.width();
        Rect src = new Rect((int) ((frame.left - imageRect.left) * scale), (int) ((frame.top - imageRect.top) * scale),
                (int) ((frame.right - imageRect.left) * scale), (int) ((frame.bottom - imageRect.top) * scale));
        // intersect clips rounding spill at the edges to the bitmap's bounds.
        src.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        if (src.width() <= 0 || src.height() <= 0) {
            return null;
        }
        Bitmap cut = Bitmap.createBitmap(bitmap, src.left, src.top, src.width(), src.height());
        if (outWidth > 0 && outHeight > 0) {
            // The cut is stretched to exactly outWidth x outHeight. Because the frame keeps that
            // ratio, the stretch is near-uniform.
            Bitmap scaled = Bitmap.createScaledBitmap(cut, outWidth, outHeight, true);
            // The unscaled cut is recycled only when it is neither the source bitmap nor the
            // scaled result, since either may be the same object.
            if (cut != bitmap && cut != scaled) {
                cut.recycle();
            }
            cut = scaled;
        }
        // The file name uses the current time in milliseconds, so each save makes a new file in
        // the cache dir.
        File file = new File(getContext().getCacheDir(), "cut_" + System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Written as JPEG at quality 90.
            cut.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            return file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The saved copy is freed once written. The source bitmap is kept so the user can cut
            // again.
            if (cut != bitmap) {
                cut.recycle();
            }
        }
    }

    /**
     * Frees the decoded bitmap. After this, onDraw draws only the button bar and saveCut returns
     * null.
     */
    public void release() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
