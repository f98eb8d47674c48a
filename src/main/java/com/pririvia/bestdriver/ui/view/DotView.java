/*
 * Draws a ring marker whose kind adds vertical connector lines above or below it; kind 4 instead
 * draws a grey ring crossed by a thin diagonal.
 */
package com.pririvia.bestdriver.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.pririvia.bestdriver.ui.ThemeColors;

public class DotView extends BaseChartView {
  int kind;
  Paint ringPaint;
  Paint linePaint;
  Paint textPaint;
  int color;

  public DotView (Context context, AttributeSet attrs) {
    super(context, attrs);
    ringPaint = new Paint();
    ringPaint.setAntiAlias(true);
    ringPaint.setStyle(Paint.Style.STROKE);
    linePaint = new Paint();
    linePaint.setAntiAlias(true);
    linePaint.setStyle(Paint.Style.STROKE);
    textPaint = new Paint();
    textPaint.setAntiAlias(true);
    textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    textPaint.setTextSize(dpToPx(12));
    color = ThemeColors.getPrimaryColor(context);
  }

  public void setKind (int kind) {
    this.kind = kind;
    invalidate();
  }

  @Override
  protected void onDraw (Canvas canvas) {
    super.onDraw(canvas);

    int w = getMeasuredWidth();
    int h = getMeasuredHeight();
    float strokeWidth = dpToPx(2);
    // The ring's radius is half the width minus the stroke width, so the ring stays inside the
    // view.
    float r = w / 2 - strokeWidth;
    float cx = w / 2;
    // The ring's top sits at cy: 8 dp down, corrected by half the text paint's ascent plus
    // descent. Its centre is therefore cy + r.
    float cy = dpToPx(8) - (textPaint.ascent() + textPaint.descent()) / 2;

    if (kind == 4) {
      ringPaint.setStrokeWidth(strokeWidth);
      ringPaint.setColor(0xFFC0C0C0);
      linePaint.setStrokeWidth(dpToPx(1));
      linePaint.setColor(0xFFC0C0C0);

      // Offsetting by r times cos 45° puts the line along the ring's diagonal through its centre
      // (cx, cy + r).
      float offset = (float) Math.cos(Math.PI / 4) * r;
      canvas.drawLine(cx - offset, cy + r - offset, cx + offset, cy + r + offset, linePaint);
    } else {
      ringPaint.setStrokeWidth(strokeWidth);
      ringPaint.setColor(color);
      linePaint.setStrokeWidth(strokeWidth);
      linePaint.setColor(color);
    }

    canvas.drawCircle(cx, cy + r, r, ringPaint);

    // Kind 1 draws a connector from the top down to the ring, kind 2 one from the ring's bottom to
    // the view's bottom, and kind 3 both.
    if (kind == 1 || kind == 3) {
      canvas.drawLine(cx, 0, cx, cy, linePaint);
    }
    if (kind == 2 || kind == 3) {
      canvas.drawLine(cx, cy + r * 2f, cx, h, linePaint);
    }
  }
}
