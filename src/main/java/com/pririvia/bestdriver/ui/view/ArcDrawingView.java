/*
 * Static helpers draw rings, colour-ramped rings and text onto a Canvas for chart views, using a
 * 0–100 value scale where 100 is a full turn that starts at twelve o'clock and runs clockwise.
 * drawArc strokes one solid Path arc. drawGradientArc builds the ramp from one short line per
 * value step. drawTextOnCircle bends text along a transformed circle, and drawWrappedText centres
 * a StaticLayout on a point. Each call builds its own Paint or Path, so calls share no state.
 */
package com.pririvia.bestdriver.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

public class ArcDrawingView extends BaseChartView {
	public ArcDrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Values map to degrees as value*360/100, so 25 becomes 90; subtracting 90 moves value 0 from
	 * three o'clock to the top. An empty or reversed range draws nothing, and alpha from 0 to 1 is
	 * scaled to 0–255.
	 */
	public static void drawArc(Canvas canvas, float cx, float cy, float radius, int startValue, int endValue, float strokeWidth, int color, float alpha, boolean roundCaps) {
		if (endValue - startValue <= 0) {
			return;
		}

		Paint arcPaint = new Paint();
		arcPaint.setAntiAlias(true);
		arcPaint.setStrokeWidth(strokeWidth);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setColor(color);
		arcPaint.setAlpha((int) (alpha * 255));

		if (roundCaps) {
			arcPaint.setStrokeCap(Paint.Cap.ROUND);
		}

		final float startAngle = startValue * 360 / 100.0f;
		final float endAngle = endValue * 360 / 100.0f;

		Path path = new Path();
		path.addArc(new RectF(cx - radius, cy - radius, cx + radius, cy + radius),
				startAngle - 90.0f, endAngle - startAngle);
		canvas.drawPath(path, arcPaint);
	}

	public static void drawGradientArc(Canvas canvas, float cx, float cy, float radius, int startValue, int endValue, float strokeWidth, int color1, int color2) {
		// Equal colours fall back to one solid drawArc, so the empty-range check there covers this
		// path too.
		if (color1 == color2) {
			drawArc(canvas, cx, cy, radius, startValue, endValue, strokeWidth, color1, 1.0f, false);
			return;
		}

		final int segments = endValue - startValue;
		if (segments <= 0) {
			return;
		}

		float[] px = new float[segments + 1];
		float[] py = new float[segments + 1];

		Paint segPaint = new Paint();
		segPaint.setAntiAlias(true);
		segPaint.setStrokeWidth(strokeWidth);
		segPaint.setStyle(Paint.Style.STROKE);

		float startAngle = 2.0f * (float) Math.PI * (float) startValue / 100.0f;
		float endAngle = 2.0f * (float) Math.PI * (float) endValue / 100.0f;

		// One point per value step sits on the circle: x uses sin and y uses minus cos, so angle 0
		// is the top and angles grow clockwise.
		for (int i = 0; i <= segments; ++i) {
			// Math.min stops the last point from passing endAngle.
			float segmentAngle = Math.min(endAngle, startAngle + 2.0f * (float) Math.PI * (float) i / 100.0f);

			float px1 = cx + (float) Math.sin(segmentAngle) * radius;
			float py1 = cy - (float) Math.cos(segmentAngle) * radius;

			px[i] = px1;
			py[i] = py1;
		}

		for (int i = 0; i < segments; ++i) {
			// The colour fraction is i/100, so an arc from 0 to 50 colours its last segment at
			// 0.49 of the way to color2.
			float fraction = (float) i / 100;

			segPaint.setColor(blendColor(color1, color2, fraction));

			canvas.drawLine(px[i], py[i], px[i + 1], py[i + 1], segPaint);
		}
	}

	public static void drawTextOnCircle(Canvas canvas, Paint paint, String text, float cx, float cy, float radius, float angle, int direction) {
		Path path = new Path();
		path.addCircle(0, 0, radius, direction < 0
				? Path.Direction.CCW
				: Path.Direction.CW);

		// angle is in radians from the top. Clockwise text is rotated back by its own angular
		// span, width divided by radius, so it ends at angle, while counter-clockwise text starts
		// there.
		float angleOffset = direction < 0
				? 0
				: paint.measureText(text, 0, text.length()) / radius;

		Matrix matrix = new Matrix();
		matrix.setTranslate(cx, cy);
		// Radians become degrees, and the 90-degree shift matches the top origin used by drawArc.
		matrix.preRotate(((angle - angleOffset) * 180.0f / (float) Math.PI) - 90.0f);

		path.transform(matrix);
		canvas.drawTextOnPath(text, path, 0, 0, paint);
	}

	public static void drawCenteredText(Canvas canvas, TextPaint paint, String text, float x, float y) {
		drawWrappedText(canvas, paint, text, x, y, canvas.getWidth());
	}

	public static void drawWrappedText(Canvas canvas, TextPaint paint, String text, float x, float y, float maxWidth) {
		if (maxWidth <= 0) {
			return;
		}

		// layout.getWidth() equals maxWidth, so the translation puts the block's centre on (x, y);
		// on a 400-wide canvas with x at 200, the layout starts at 0. save and restore keep the
		// translation from affecting later drawing.
		StaticLayout layout = new StaticLayout(text, paint, (int) maxWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
		canvas.save();
		canvas.translate(x - layout.getWidth() * .5f, y - layout.getHeight() * .5f);
		layout.draw(canvas);
		canvas.restore();
	}
}
