/*
 * Text span that draws its characters on a filled rectangle, rounded into a pill or with small
 * corners, using its own inner padding and text color. getSize reports the text width plus the
 * left and right padding and widens the font metrics by the top and bottom padding so the line
 * leaves room. draw then paints the rectangle and the text in those bounds and restores the
 * paint's color.
 */
package com.weltemex.android.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public class RoundedBackgroundSpan extends ReplacementSpan {

    private final int backgroundColor;
    private final int textColor;
    private final boolean rounded;
    private final float paddingLeft;
    private final float paddingRight;
    private final float paddingTop;
    private final float paddingBottom;

    public RoundedBackgroundSpan(int backColor, boolean roundedBg,
            float innerPaddingLeft, float innerPaddingRight, float innerPaddingTop, float innerPaddingBottom, int textColor) {
        super();
        this.backgroundColor = backColor;
        this.rounded = roundedBg;
        this.paddingLeft = innerPaddingLeft;
        this.paddingRight = innerPaddingRight;
        this.paddingTop = innerPaddingTop;
        this.paddingBottom = innerPaddingBottom;
        this.textColor = textColor;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
            int bottom, Paint paint) {
        final float area;
        final float padding;

        int oldColor = paint.getColor();
        area = paint.measureText(text, start, end);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Top edge of the background: the baseline plus the negative ascent, less the top padding.
        // For example, y = 40, ascent = -30 and paddingTop = 4 give 6.
        float textHeight = fm.ascent + y - paddingTop;
        // Right edge: the start x plus the measured text and both paddings, matching the width
        // getSize reported.
        float textWidth = x + area + paddingLeft + paddingRight;
        float textBottom = y + fm.descent + paddingBottom;

        paint.setColor(backgroundColor);

        if (rounded) {
            // A radius of half the box height gives fully round ends. For example, descent 8,
            // ascent -30 and 4 + 4 padding give (38 + 8) / 2 = 23.
            padding = (fm.descent - fm.ascent + paddingTop + paddingBottom) / 2;
        } else {
            // Square-ish boxes still get a fixed 8 px corner radius.
            padding = 8;
        }
        RectF rectF = new RectF(x, textHeight, textWidth, textBottom);
        canvas.drawRoundRect(rectF, padding, padding, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + paddingLeft, y, paint);
        // The paint is shared with the surrounding text, so its original color is put back.
        paint.setColor(oldColor);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {

        // The width is rounded to whole pixels, as the int return requires.
        int ret = Math.round(paint.measureText(text, start, end) + paddingLeft + paddingRight);

        // The caller may pass null when it only needs the width, so the metrics are widened only
        // when given.
        if(fm != null) {
            fm.ascent -= paddingTop;
            fm.descent += paddingBottom;
            fm.top -= paddingTop;
            fm.bottom += paddingBottom;
        }

        return ret;
    }
}
