/*
 * Draws a two-ring comparison gauge: the outer ring shows the "You" value over a track and the
 * inner ring shows the "Others" value. The animated number sits in the centre, with curved labels
 * at each ring's value position. onDraw recomputes geometry from the measured size on every pass.
 * It eases the progress field through an AccelerateInterpolator into four staggered fade values,
 * which grow the rings, fade in the number and reveal each label in turn. With noData set, both
 * rings are plain track and the centre shows dashes.
 */
package com.pririvia.bestdriver.ui.view.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;

import com.pririvia.bestdriver.R;
import com.pririvia.bestdriver.ui.view.ArcDrawingView;

public class ChartView extends ArcDrawingView {
	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Field initializers run after super() returns and before this line, so mainTextPaint
		// already exists, while labelPaint has to be created here.
		mainTextPaint.setAntiAlias(true);
		labelPaint = new TextPaint();
		labelPaint.setAntiAlias(true);
		typeface = Typeface.create("sans-serif-light", Typeface.NORMAL);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ChartView);
		innerScale = typedArray.getFloat(R.styleable.ChartView_innerScale, 1);
		textScale = typedArray.getFloat(R.styleable.ChartView_textScale, 1);
		labelTextSize = typedArray.getDimensionPixelSize(R.styleable.ChartView_labelTextSize, 1);
		gap = typedArray.getDimensionPixelSize(R.styleable.ChartView_gap, 1);
		ringColor1 = typedArray.getColor(R.styleable.ChartView_ringColor1, Color.BLACK);
		ringColor2 = typedArray.getColor(R.styleable.ChartView_ringColor2, Color.BLACK);
		innerRingColor1 = typedArray.getColor(R.styleable.ChartView_innerRingColor1, Color.BLACK);
		innerRingColor2 = typedArray.getColor(R.styleable.ChartView_innerRingColor2, Color.BLACK);
		trackColor = typedArray.getColor(R.styleable.ChartView_trackColor, Color.BLACK);
		ringStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.ChartView_ringStrokeWidth, 1);
		innerStrokeWidth = typedArray.getDimensionPixelSize(R.styleable.ChartView_innerStrokeWidth, 1);
		valueColor = typedArray.getColor(R.styleable.ChartView_valueColor, Color.BLACK);
		labelColor = typedArray.getColor(R.styleable.ChartView_labelColor, Color.BLACK);
		typedArray.recycle();

		mainTextPaint.setTypeface(typeface);
		labelPaint.setTypeface(typeface);
		labelPaint.setColor(labelColor);
		// The dashes shown for no data reuse the track colour.
		noDataColor = trackColor;
	}

	TextPaint mainTextPaint = new TextPaint();
	TextPaint labelPaint;
	Typeface typeface;

	float innerScale;
	float textScale;

	int ringColor1;
	int ringColor2;
	int innerRingColor1;
	int innerRingColor2;

	int trackColor;
	int valueColor;
	int labelColor;

	float labelTextSize;
	float ringStrokeWidth;
	float innerStrokeWidth;
	float gap;
	float progress;

	int width;
	int height;
	float diameter;

	int columnOffset;

	float centerFraction;

	int noDataColor;
	boolean noData;

	public void setMainTextColor(int color) {
		valueColor = color;
	}

	public void setRingColor1(int color) {
		ringColor1 = color;
	}

	public void setRingColor2(int color) {
		ringColor2 = color;
	}

	public void setInnerRingColor1(int color) {
		innerRingColor1 = color;
	}

	public void setInnerRingColor2(int color) {
		innerRingColor2 = color;
	}

	/**
	 * Both values use the 0–100 scale of the arc helpers and are read only in onDraw.
	 */
	private int youValue;
	private int othersValue;

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		AccelerateInterpolator interpolator = new AccelerateInterpolator();
		float animProgress = interpolator.getInterpolation(progress);

		// Each entry ramps linearly from 0 to 1 over its own window of animProgress: 0–0.45,
		// 0.4–0.5, 0.5–0.95 and 0.9–1.0. At 0.45 the first is 1 and the second is 0.5.
		float[] alpha = new float[]{
				animProgress < 0.45f ? (1.0f - (0.45f - animProgress) / 0.45f) : 1,
				animProgress < 0.4f ? 0 : (animProgress < 0.5f ? (1.0f - (0.5f - animProgress) / 0.1f) : 1),
				animProgress < 0.5f ? 0 : (animProgress < 0.95f ? (1.0f - (0.95f - animProgress) / 0.45f) : 1),
				animProgress < 0.9f ? 0 : (animProgress < 1.0f ? (1.0f - (1.0f - animProgress) / 0.1f) : 1),
		};

		width = getMeasuredWidth();
		height = getMeasuredHeight();

		// This margin leaves room for the outer label. For a 300 by 400 view with label size 30,
		// stroke 20 and gap 10, the margin is 50, the diameter 200 and the radius 100.
		float arcRadius = labelTextSize + .5f * ringStrokeWidth + gap;
		diameter = Math.min(width, height) - 2.0f * arcRadius;

		final float radius = .5f * diameter;
		final float innerRadius = radius * innerScale;
		final float cx = width * (centerFraction + 0.5f);
		final float cy = height * .5f;
		final float startValue = 0;
		final float endValue = 100;

		mainTextPaint.setTextSize(diameter * textScale);
		labelPaint.setTextSize(labelTextSize);

		// Values are scaled by their fade and truncated, so the rings grow as the animation runs;
		// youValue 80 at alpha 0.5 gives 40.
		int progress1 = (int) (youValue * alpha[0]);
		int progress2 = (int) (othersValue * alpha[2]);

		if (noData) {
			drawArc(canvas, cx, cy, radius, (int) startValue, (int) endValue, ringStrokeWidth, trackColor, 1, false);
			drawArc(canvas, cx, cy, innerRadius, (int) startValue, (int) endValue, innerStrokeWidth, trackColor, 1, false);
		}
		else {
			// Outer ring: track
			drawArc(canvas, cx, cy, radius, progress1, (int) endValue, ringStrokeWidth, trackColor, 1, false);

			// Outer ring: progress
			drawGradientArc(canvas, cx, cy, radius, (int) startValue, progress1, ringStrokeWidth, ringColor1, ringColor2);

			// Inner ring: others
			drawGradientArc(canvas, cx, cy, innerRadius, (int) startValue, progress2, innerStrokeWidth, innerRingColor1, innerRingColor2);
		}

		if (columnOffset != 0) {
			// Offset column blank ring
			drawArc(canvas, cx + columnOffset * width, cy, radius, (int) startValue, (int) endValue, ringStrokeWidth, trackColor, 1, false);
		}

		// Center: main value
		String mainText;
		if (noData) {
			mainText = "--";
			mainTextPaint.setColor(noDataColor);
			mainTextPaint.setAlpha(255);
		}
		else {
			// The centre number counts up with progress1 rather than showing youValue directly.
			mainText = String.valueOf(progress1);
			mainTextPaint.setColor(valueColor);
			mainTextPaint.setAlpha((int) (alpha[0] * 255));
		}
		drawCenteredText(canvas, mainTextPaint, mainText, cx, cy);

		if (!noData) {
			// You label
			labelPaint.setAlpha((int) (alpha[1] * 255));
			drawLabel(canvas, "You", cx, cy, radius, youValue, ringStrokeWidth, false);

			// Others label
			labelPaint.setAlpha((int) (alpha[3] * 255));
			drawLabel(canvas, "Others", cx, cy, innerRadius, othersValue, innerStrokeWidth, true);
		}
	}

	/**
	 * Places text at the value's angle, outside the ring, or inside it when negative. Values below
	 * 25 or from 75 up lie in the upper half and are written clockwise, the rest
	 * counter-clockwise. The radius shifts by half the ring width plus gap, plus either the
	 * descent or the full text size, depending on which side of the circle the glyphs fall. An
	 * outer label at 60 moves out by .5*ring + gap + textSize.
	 */
	void drawLabel(Canvas canvas, String text, float cx, float cy, float radius, int progress, float ringWidth, boolean negative) {
		float angle = 2.0f * (float) Math.PI * (float) progress / 100.0f;

		boolean reverse = progress < 25 || progress >= 75;
		boolean shouldOffset = (negative ^ reverse);
		float fontHeightHint = shouldOffset ? labelPaint.descent() : labelPaint.getTextSize();
		float gapNew = .5f * ringWidth + gap + fontHeightHint;
		radius = radius + (negative ? -1 : 1) * gapNew;

		drawTextOnCircle(canvas, labelPaint, text, cx, cy, radius, angle, reverse ? 1 : -1);
	}

	public void setNoData(boolean noData) {
		// This only stores the flag; it shows on the next draw.
		this.noData = noData;
	}
}
