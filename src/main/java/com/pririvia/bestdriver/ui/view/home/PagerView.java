/*
 * Draws a row of page-indicator dots and measures itself to fit them exactly. Slot 0 is sized by
 * selectedDotWidth and the rest by dotWidth. The dot at selectedIndex gets a colour blended from
 * dotColor toward dotSelectedColor by selectedFraction, so the default of 1 gives the full
 * selected colour.
 */
package com.pririvia.bestdriver.ui.view.home;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.pririvia.bestdriver.R;
import com.pririvia.bestdriver.ui.view.BaseChartView;

public class PagerView extends BaseChartView {
	public PagerView(Context context, AttributeSet attrs) {
		super(context, attrs);

		dotPaint.setAntiAlias(true);

		selectedDotPaint = new Paint();
		selectedDotPaint.setAntiAlias(true);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerView);
		dotWidth = a.getDimension(R.styleable.PagerView_dotWidth, 1.0f);
		selectedDotWidth = a.getDimension(R.styleable.PagerView_selectedDotWidth, 1.0f);
		dotSpacing = a.getDimension(R.styleable.PagerView_dotSpacing, 1.0f);
		dotColor = a.getColor(R.styleable.PagerView_dotColor, Color.BLACK);
		dotSelectedColor = a.getColor(R.styleable.PagerView_dotSelectedColor, Color.BLACK);
		a.recycle();
	}

	int pageCount = 1;
	int selectedIndex;
	float selectedFraction = 1;

	float dotWidth;
	float selectedDotWidth;
	float dotSpacing;

	Paint dotPaint = new Paint();
	Paint selectedDotPaint;

	int dotColor;
	int dotSelectedColor;

	int totalWidth;
	int measuredHeight;

	public void setDotColor(int dotColor) {
		this.dotColor = dotColor;
	}

	public void setDotSelectedColor(int dotSelectedColor) {
		this.dotSelectedColor = dotSelectedColor;
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are not used. With selected width 12, dot 8, spacing 6 and 5 pages,
		// the view is 12 + 4*14 = 68 wide and 12 tall.
		totalWidth = (int) (selectedDotWidth + (pageCount - 1) * (dotWidth + dotSpacing));
		measuredHeight = (int) (selectedDotWidth);

		setMeasuredDimension(totalWidth, measuredHeight);
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		dotPaint.setColor(dotColor);
		selectedDotPaint.setColor(blendColor(dotColor, dotSelectedColor, selectedFraction));

		float x = 0;
		// This is integer division, so a height of 13 gives 6.
		float y = measuredHeight / 2;

		for (int i = 0; i < pageCount; ++i) {
			float slotWidth;

			// Slot width depends on position, not on the selection, matching the sum in onMeasure.
			if (i == 0) {
				slotWidth = selectedDotWidth;
			}
			else {
				slotWidth = dotWidth;
			}

			float r = .5f * slotWidth;

			if (selectedIndex == i) {
				canvas.drawCircle(x + r, y, r, selectedDotPaint);
			}
			else {
				canvas.drawCircle(x + r, y, r, dotPaint);
			}

			x += (slotWidth + dotSpacing);
		}
	}

	public void setPageCount(int count) {
		pageCount = count;
		// requestLayout is needed because the measured width depends on pageCount; invalidate
		// redraws the dots.
		requestLayout();
		invalidate();
	}
}
