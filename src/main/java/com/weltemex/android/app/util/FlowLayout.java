/*
 * Lays out child views left to right and wraps them into rows. A new row starts when the next
 * child would pass the available width or when the previous child asked for a line break.
 * onMeasure works out each child's position, stores it in that child's LayoutParams left and top,
 * and computes the group's own size. onLayout only places children at those stored positions, so
 * it relies on a measure pass having run first. A child's own horizontalSpacing, when 0 or more,
 * overrides the layout-wide spacing for the gap after that child.
 */
package com.weltemex.android.app.util;

import static com.weltemex.android.app.util.LogUtils.LOGV;
import static com.weltemex.android.app.util.LogUtils.makeLogTag;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.weltemex.android.app.R;

public class FlowLayout extends ViewGroup {

    public static final String LOG_TAG = makeLogTag(FlowLayout.class);

    /**
     * Holds per-child options plus the left and top offsets that onMeasure writes for onLayout.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int left;
        public int top;
        public int horizontalSpacing; // Pixels between items, horizontally
        public boolean breakLine;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            //In case of specifying LayoutParams in xml layout resource,
            //we need to read the attributes here
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.FlowLayout_LayoutParams);
            try {
                // -1 is the default and means the child uses the layout's horizontalSpacing.
                this.horizontalSpacing = a.getDimensionPixelSize(
                        R.styleable.FlowLayout_LayoutParams_layout_horizontalSpacing, -1);
                this.breakLine = a.getBoolean(
                        R.styleable.FlowLayout_LayoutParams_layout_breakLine, false);
                LOGV(LOG_TAG, "FIRST layoutParams horiz " + this.horizontalSpacing);
            } finally {
                a.recycle();
            }
        }
        
        /**
         * For params built in code, the spacing is -1 (use the layout-wide value) and breakLine is
         * false.
         */
        public LayoutParams(int width, int height) {
          super(width, height);
          this.horizontalSpacing = -1;
      }
    }

    /**
     * Both are 0 unless the XML attributes set them in the constructor.
     */
    public int horizontalSpacing = 0;
    public int verticalSpacing = 0;

    public FlowLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);

        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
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
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();

            int childLeft = lp.left;
            int childTop = lp.top;
            child.layout(
                    childLeft,
                    childTop,
                    childLeft + child.getMeasuredWidth(),
                    childTop + child.getMeasuredHeight());
        }
    }

    @Override
    public LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    public LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only width and height carry over, so breakLine is false, horizontalSpacing is -1 (use the
        // layout-wide spacing) and the other fields are 0.
        return new LayoutParams(p.width, p.height);
    }

    @Override
    public boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Any params that fail this check are converted through generateLayoutParams(p) when a
        // child is added.
        return p instanceof LayoutParams;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the right padding is taken off here; the left padding is counted in through the
        // starting value of currentWidth.
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        // In UNSPECIFIED width mode there is no wrapping, so every child stays on one row.
        boolean growHeight = modeWidth != MeasureSpec.UNSPECIFIED;

        int width = 0;
        int height = getPaddingTop();

        int currentWidth = getPaddingLeft();
        int currentHeight = 0;

        boolean breakLine = false;
        int specificSpacing = 0;

        final int count = getChildCount();
        int left;
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);

            measureChild(child, widthMeasureSpec, heightMeasureSpec);

            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            int childSpacing = lp.horizontalSpacing;

            left = currentWidth;

            // currentWidth already includes the gap after the previous child, and breakLine is
            // that previous child's flag. Example: width 100, no padding, spacing 10, each child
            // 40 wide. The first child goes at 0, and currentWidth becomes 50. The second fits
            // (50+40=90) at 50, and currentWidth becomes 100. The third would need 140, so it
            // wraps to left 0 and the first row's width is recorded as 90.
            if (growHeight && (breakLine || currentWidth + child.getMeasuredWidth() > sizeWidth)) {
                height = height + currentHeight + verticalSpacing;
                currentHeight = 0;
                // Subtracts the trailing gap of the previous child, so a row's width ends at its
                // last child.
                width = Math.max(width, currentWidth - specificSpacing);
                currentWidth = getPaddingLeft();
                left = currentWidth;
            }

            // This is set after the wrap check, so it is the gap that follows the current child.
            specificSpacing = childSpacing >= 0 ? childSpacing : horizontalSpacing;

            lp.left = left;
            lp.top = height;

            currentWidth += child.getMeasuredWidth() + specificSpacing;
            currentHeight = Math.max(currentHeight, child.getMeasuredHeight());

            breakLine = lp.breakLine;
        }

        // Closes the last row the same way as a wrap, then adds back the right padding that was
        // taken off sizeWidth.
        width = Math.max(width, (currentWidth - specificSpacing)) + getPaddingRight();
        height = height + currentHeight + getPaddingBottom();

        // resolveSize fits the wanted size to the parent's measure spec.
        setMeasuredDimension(
                resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }
    
    public static String getLogTag() {
        return LOG_TAG;
    }
}
