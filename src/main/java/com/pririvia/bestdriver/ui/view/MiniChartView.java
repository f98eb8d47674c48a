/*
 * Small ring gauge for a percentage: a track arc, a gradient progress arc and the number in the
 * centre, all in greys when disabled. The arc helpers come from ArcDrawingView.
 */
package com.pririvia.bestdriver.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.pririvia.bestdriver.ui.ThemeColors;

public class MiniChartView extends ArcDrawingView {
  int percentage;
  boolean disabled;
  Paint textPaint;
  int progressColor;
  int ringColor;
  int disabledProgressColor;
  int trackColor;
  int disabledTrackColor;

  public MiniChartView (Context context, AttributeSet attrs) {
    super(context, attrs);
    textPaint = new Paint();
    textPaint.setAntiAlias(true);
    textPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    progressColor = ThemeColors.getPrimaryDarkColor(context);
    ringColor = ThemeColors.getPrimaryColor(context);
    disabledProgressColor = 0xFFD0D0D0;
    trackColor = 0xFFE0E0E0;
    disabledTrackColor = 0xFFF0F0F0;
    // These assignments overwrite the two above, so the ring and text use the dark primary colour
    // and the progress uses the primary.
    ringColor = ThemeColors.getPrimaryDarkColor(context);
    progressColor = ThemeColors.getPrimaryColor(context);
  }

  void setPercentage (int percentage) {
    this.percentage = percentage;
    invalidate();
  }

  void setDisabled (boolean disabled) {
    this.disabled = disabled;
    invalidate();
  }

  @Override
  protected void onDraw (Canvas canvas) {
    super.onDraw(canvas);
    int shownProgressColor = disabled ? disabledProgressColor : progressColor;
    // When disabled, both gradient colours and the text use the same light grey.
    int shownRingColor = disabled ? disabledProgressColor : ringColor;
    int shownTrackColor = disabled ? disabledTrackColor : trackColor;
    int w = getMeasuredWidth();
    int h = getMeasuredHeight();
    float cx = w * 0.5f;
    float cy = h * 0.5f;
    float strokeWidth = dpToPx(3);
    // The radius leaves room for the stroke inside the smaller side. At 100 by 80 px and density
    // 2, the stroke is 6 and r is 34.
    float r = Math.min(w, h) / 2 - strokeWidth;
    // The track receives the range from percentage to 100, and the gradient the range from 0 to
    // percentage.
    drawArc(canvas, cx, cy, r, percentage, 100, strokeWidth, shownTrackColor, 1f, false);
    drawGradientArc(canvas, cx, cy, r, 0, percentage, strokeWidth, shownProgressColor, shownRingColor);
    String valueText = String.valueOf(percentage);
    // The text is 40 percent of the diameter, 27.2 px for r 34. Subtracting the bounds' exact
    // centre centres the digits on both axes.
    textPaint.setTextSize(r * 2 * 0.4f);
    Rect bounds = new Rect();
    textPaint.getTextBounds(valueText, 0, valueText.length(), bounds);
    textPaint.setColor(shownRingColor);
    canvas.drawText(valueText, cx - bounds.exactCenterX(), cy - bounds.exactCenterY(), textPaint);
  }
}
