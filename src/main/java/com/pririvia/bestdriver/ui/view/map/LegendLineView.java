/*
 * Draws one horizontal line through the vertical middle of the view, as thick as the view is tall.
 * Its color comes from the XML attributes and can be replaced through setLineColor, and a positive
 * dashCount splits the line into equal dashes and gaps.
 */
package com.pririvia.bestdriver.ui.view.map;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.pririvia.bestdriver.ResourceIds;
import com.pririvia.bestdriver.ui.view.BaseChartView;
import com.drivewayca.R;

public class LegendLineView extends BaseChartView {
    Paint linePaint = new Paint();
    int dashCount;

    public LegendLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.linePaint.setStyle(Paint.Style.STROKE);
        TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.LegendLineView);
        this.linePaint.setColor(ta.getColor(R.styleable.LegendLineView_lineColor, Color.BLACK));
        this.dashCount = ta.getInteger(R.styleable.LegendLineView_dashCount, 0);
        ta.recycle();
    }

    public void setLineColor(int color) {
        this.linePaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        Path path = new Path();
        // The path runs along the vertical center, using integer division of the height, so a
        // stroke as wide as the height covers the whole view from top to bottom.
        path.moveTo(0.0f, height / 2);
        path.lineTo(width, height / 2);
        this.linePaint.setStrokeWidth(height);
        if (this.dashCount > 0) {
            // Dash and gap are both width / dashCount, so the view shows dashCount periods. For
            // example, width 200 and dashCount 4 give 50 px dashes with 50 px gaps. A dashCount of
            // 0 or less leaves the line solid.
            float gap = (float) width / this.dashCount;
            this.linePaint.setPathEffect(new DashPathEffect(new float[]{gap, gap}, 0.0f));
        }
        canvas.drawPath(path, this.linePaint);
    }
}
