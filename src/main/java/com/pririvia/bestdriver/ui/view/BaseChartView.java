package com.pririvia.bestdriver.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class BaseChartView extends View {
	public BaseChartView(Context context) {
		super(context);
	}

	public BaseChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public float dpToPx(float dp) {
		// 160 dpi is the 1:1 baseline: at 480 dpi, 8dp gives 24px.
		float densityFactor = getResources().getDisplayMetrics().densityDpi / 160.f;
		return densityFactor * dp;
	}

	/**
	 * Linear blend per channel. fraction 0 gives c1, 1 gives c2, and red 0 to 200 at 0.5 gives 100.
	 * Alpha is dropped, so the result is opaque.
	 */
	public static int blendColor(int c1, int c2, float fraction) {
		int r1 = Color.red(c1);
		int g1 = Color.green(c1);
		int b1 = Color.blue(c1);

		int r2 = Color.red(c2);
		int g2 = Color.green(c2);
		int b2 = Color.blue(c2);

		return Color.rgb(r1 + (int) ((float) (r2 - r1) * fraction),
				g1 + (int) ((float) (g2 - g1) * fraction),
				b1 + (int) ((float) (b2 - b1) * fraction));
	}
}
