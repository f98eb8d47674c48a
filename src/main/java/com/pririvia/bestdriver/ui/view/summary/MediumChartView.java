/*
 * Draws a ring gauge: a track ring, a gradient arc covering the current value, and the number
 * itself centered inside. The constructor reads the colors, the stroke width and the text scale
 * from XML attributes, and the setters can change the colors afterwards. On each draw, progress is
 * passed through an accelerating curve, and the result scales both the arc's value and the text
 * opacity. Fields such as diameter and the measured size are recomputed every draw rather than
 * kept from measuring.
 */
package com.pririvia.bestdriver.ui.view.summary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;

import com.pririvia.bestdriver.ResourceIds;
import com.pririvia.bestdriver.ui.view.ArcDrawingView;
import com.drivewayca.R;

public class MediumChartView extends ArcDrawingView {
    TextPaint textPaint;
    Typeface typeface;
    float strokeWidth;
    float progress;
    int trackColor;
    int ringColor1;
    int ringColor2;
    int value;
    int gapValue;
    float diameter;
    float textScale;
    float centerXRatio;
    int measuredWidth;
    int measuredHeight;

    public MediumChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.textPaint = new TextPaint();
        this.textPaint.setAntiAlias(true);
        // The light sans-serif family is built once here and applied to the text paint once the
        // attributes have been read.
        this.typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.MediumChartView);
        this.textScale = ta.getFloat(R.styleable.MediumChartView_mediumTextScale, 1.0f);
        this.textPaint.setColor(ta.getColor(R.styleable.MediumChartView_valueColor, Color.BLACK));
        this.ringColor1 = ta.getColor(R.styleable.MediumChartView_ringColor1, Color.BLACK);
        this.ringColor2 = ta.getColor(R.styleable.MediumChartView_ringColor2, Color.BLACK);
        this.trackColor = ta.getColor(R.styleable.MediumChartView_trackColor, Color.BLACK);
        // The stroke width defaults to 1 px when the attribute is missing. It is later subtracted
        // from the diameter so that the thick ring stays inside the view.
        this.strokeWidth = ta.getDimensionPixelSize(R.styleable.MediumChartView_strokeWidth, 1);
        ta.recycle();
        this.textPaint.setTypeface(this.typeface);
    }

    public void setMainTextColor(int color) {
        this.textPaint.setColor(color);
    }

    public void setRingColor1(int color) {
        this.ringColor1 = color;
    }

    public void setRingColor2(int color) {
        this.ringColor2 = color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // AccelerateInterpolator with its default factor returns progress squared. For example,
        // progress 0.5 becomes 0.25, so a value of 80 shows as 20 and the text is about a quarter
        // opaque.
        float animationProgress = new AccelerateInterpolator().getInterpolation(this.progress);
        this.measuredWidth = getMeasuredWidth();
        this.measuredHeight = getMeasuredHeight();
        // For example, a 200 x 300 view with a 20 px stroke gives diameter 180 and radius 90. Half
        // the stroke then sits on each side of the radius, inside the smaller side.
        this.diameter = Math.min(this.measuredWidth, this.measuredHeight) - this.strokeWidth;
        // centerXRatio 0 centers the ring horizontally, and other values move it by that fraction
        // of the width.
        float centerX = this.measuredWidth * (this.centerXRatio + 0.5f);
        float centerY = this.measuredHeight * 0.5f;
        float radius = this.diameter * 0.5f;
        // The local value hides the field. It is the animated, truncated integer used for the arcs
        // and the label, while the field keeps the target.
        int value = (int) (this.value * animationProgress);
        // The track gets the animated value and 100 as its range, and the gradient arc gets 0 and
        // the value. Both therefore share a 0–100 scale and meet at the current value.
        drawArc(canvas, centerX, centerY, radius, value, 100, this.strokeWidth, this.trackColor, 1.0f, false);
        drawGradientArc(canvas, centerX, centerY, radius, 0, value, this.strokeWidth, this.ringColor1, this.ringColor2);
        if (this.gapValue != 0) {
            // A nonzero gapValue draws a second, full track ring shifted sideways by gapValue
            // widths from the main center. Because gapValue is an int, the shift is always a whole
            // number of widths.
            drawArc(canvas, (this.gapValue * this.measuredWidth) + centerX, centerY, radius, 0, 100, this.strokeWidth, this.trackColor, 1.0f, false);
        }
        // Text size follows the diameter, so the number grows and shrinks with the ring. Alpha
        // climbs from 0 to 255 as the animation runs.
        this.textPaint.setTextSize(this.diameter * this.textScale);
        this.textPaint.setAlpha((int) (255.0f * animationProgress));
        String valueText = String.valueOf(value);
        drawCenteredText(canvas, this.textPaint, valueText, centerX, centerY);
    }
}
