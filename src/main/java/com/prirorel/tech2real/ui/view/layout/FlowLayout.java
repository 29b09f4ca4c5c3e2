/*
 * Lays out children left to right and wraps to a new line when the next child would pass the
 * available width, with gaps taken from the horizontalSpacing and verticalSpacing attributes.
 * onMeasure measures each visible child, simulates the wrapping to find the total height, and
 * stores a single line height in lineHeight. onLayout repeats the wrapping and moves each new line
 * down by that stored value, so it relies on onMeasure having run first. Every line gets the same
 * height, and GONE children take no space.
 */
package com.prirorel.tech2real.ui.view.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import prirorel.tech2real.R;

public class FlowLayout extends ViewGroup {
	private int horizontalSpacing;
	private int verticalSpacing;
	// 记录行高度
	int lineHeight = 0;

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Both spacings default to 0 px when the attribute is absent; recycle runs in finally, so
		// the TypedArray is returned even if reading throws.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.FlowLayout);
		try {
			horizontalSpacing = a.getDimensionPixelSize(
					R.styleable.FlowLayout_horizontalSpacing, 0);
			verticalSpacing = a.getDimensionPixelSize(
					R.styleable.FlowLayout_verticalSpacing, 0);
		} finally {
			a.recycle();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
		int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
		int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
		int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

		// With no width limit (e.g. a horizontally scrolling parent) nothing wraps: all children
		// go on one line.
		if (modeWidth == MeasureSpec.UNSPECIFIED) {
			sizeWidth = MeasureSpec.getSize(Integer.MAX_VALUE);
		}

		int widthSize = sizeWidth - getPaddingLeft() - getPaddingRight();
		int heightSize = sizeHeight - getPaddingTop() - getPaddingBottom();

		// 行高度（所有已测量子控件的最大高度）
		int heightUsed = 0;

		final int count = getChildCount();
		int childLeft = getPaddingLeft();// 子控件的左偏移量
		int childTop = getPaddingTop();// 子控件的上偏移量
		// Children may use at most the inner width. Their height is capped only when this view's
		// height is AT_MOST; for EXACTLY or UNSPECIFIED they are measured with no height limit.
		int childWidthSize = MeasureSpec.makeMeasureSpec(widthSize,
				MeasureSpec.AT_MOST);// 子控件宽大小要求
		int childHeightSize;// 子控件高大小要求
		if (modeHeight == MeasureSpec.AT_MOST) {
			childHeightSize = MeasureSpec.makeMeasureSpec(heightSize,
					MeasureSpec.AT_MOST);
		} else {
			// ViewGroup高为准确值，子控件高为空
			childHeightSize = MeasureSpec.makeMeasureSpec(0,
					MeasureSpec.UNSPECIFIED);
		}
		// 对每个子控件进行测量
		for (int j = 0; j < count; j++) {
			View childView = getChildAt(j);

			// 跳过不可见的子控件
			if (childView.getVisibility() == View.GONE) {
				continue;
			}

			childView.measure(childWidthSize, childHeightSize);
			int childWidth = childView.getMeasuredWidth();// 子控件宽度
			int childHeight = childView.getMeasuredHeight();// 子控件高度

			// heightUsed only grows, so each wrap moves down by the tallest child seen so far.
			// Example: children 40 and 60 tall with spacing 10 give 70.
			heightUsed = Math.max(heightUsed, childHeight + verticalSpacing);
			// 是否需要换行
			if (childLeft + childWidth > widthSize) {
				childLeft = getPaddingLeft();
				childTop += heightUsed;
			}
			// After a wrap the child is placed at the start of the new line, and childLeft moves
			// past it plus one gap.
			childLeft += childWidth + horizontalSpacing;
		}

		lineHeight = heightUsed;

		// 对布局的高度定义
		int pHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int pHeight;
		// UNSPECIFIED takes the content height. AT_MOST takes it only if it is below heightSize.
		// Every other case uses heightSize, which is the given height minus vertical padding.
		if (pHeightMode == MeasureSpec.UNSPECIFIED) {
			pHeight = childTop + heightUsed;
		} else if (pHeightMode == MeasureSpec.AT_MOST
				&& childTop + heightUsed < heightSize) {
			pHeight = childTop + heightUsed;
		} else {
			pHeight = heightSize;
		}

		// The measured width is the full available width minus padding, whatever the children
		// need; with no width limit it is the one line's width.
		setMeasuredDimension(modeWidth == MeasureSpec.UNSPECIFIED ? childLeft + getPaddingRight()
				: widthSize, pHeight);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		// The width comes from the layout bounds and includes padding.
		int width = r - l;
		int childLeft = getPaddingLeft();
		int childRight = getPaddingLeft();
		int childTop = getPaddingTop();
		int childBottom = getPaddingTop();
		for (int j = 0; j < count; j++) {
			View childView = getChildAt(j);

			// 跳过不可见的子控件
			if (childView.getVisibility() == View.GONE) {
				continue;
			}

			int childWidth = childView.getMeasuredWidth();

			int childHeight = childView.getMeasuredHeight();
			// 是否需要换行
			if (childLeft + childWidth > width) {
				childLeft = getPaddingLeft();
				childRight = childLeft + childWidth;
				childTop += lineHeight;
				childBottom = childTop + childHeight;
			} else {
				childRight = childLeft + childWidth;
				childBottom = childTop + childHeight;
			}

			childView.layout(childLeft, childTop, childRight, childBottom);
			// The gap is added after each child, so the next child's fit test starts one
			// horizontalSpacing to the right.
			childLeft = childRight + horizontalSpacing;
		}
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		// Any non-null params are accepted, so plain ViewGroup.LayoutParams serve without a custom
		// subclass.
		return p != null;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		// Children added without params wrap their content in both directions.
		return new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return new LayoutParams(p.width, p.height);
	}
}
