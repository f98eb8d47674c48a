/*
 * Draws a road bitmap stretched to the view's width and pinned to the bottom edge, with one of
 * several car icons standing on it. The constructor decodes the road and every car icon from
 * resources. onMeasure then sets the width from the layout and takes the height from the first car
 * icon at the same scale. onDraw reuses that scale, with carIndex picking the icon and position
 * shifting it right of center as a fraction of the width. The shared paint tints both bitmaps with
 * a single color.
 */
package com.pririvia.bestdriver.ui.view.summary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;

import com.pririvia.bestdriver.ResourceIds;
import com.pririvia.bestdriver.ui.ThemeColors;
import com.pririvia.bestdriver.ui.TripUtils;
import com.pririvia.bestdriver.ui.view.BaseChartView;
import com.drivewayca.R;

public class CarView extends BaseChartView {
    Paint paint;
    Bitmap[] carBitmaps;
    Bitmap roadBitmap;
    int viewHeight;
    int viewWidth;
    float scale;
    int carIndex;
    float position;

    public CarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setFilterBitmap(true);
        TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.CarView);
        int color = ta.getColor(R.styleable.CarView_roadColor, Color.BLACK);
        this.paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        ta.recycle();
        // The SRC_IN filter keeps each bitmap's alpha shape but fills it with the theme's primary
        // color, so the road and the car are drawn as flat silhouettes in that color.
        this.paint.setColorFilter(new PorterDuffColorFilter(ThemeColors.getPrimaryColor(getContext()), PorterDuff.Mode.SRC_IN));
        this.roadBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.road);
        // One bitmap is decoded per entry in the icon array. carIndex must stay within 0 to length
        // - 1, and onMeasure reads entry 0, so the array must not be empty.
        int[] carIconIds = TripUtils.getResourceIds(context, R.array.home_screen_header_car_icons);
        this.carBitmaps = new Bitmap[carIconIds.length];
        for (int i = 0; i < this.carBitmaps.length; i++) {
            this.carBitmaps[i] = BitmapFactory.decodeResource(getResources(), carIconIds[i]);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        // The scale fits the road to the view's width. For example, a 1080 px wide view over a 540
        // px road gives scale 2.0, and a 100 px tall car then makes the view 200 px tall. The
        // height spec is ignored.
        this.scale = (float) this.viewWidth / this.roadBitmap.getWidth();
        this.viewHeight = (int) (this.carBitmaps[0].getHeight() * this.scale);
        setMeasuredDimension(this.viewWidth, this.viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Matrix matrix = new Matrix();
        // Matrix pre-operations take effect in reverse order. The bitmap is first lifted by its
        // own height, then scaled, then moved down to viewHeight, so its bottom edge lines up with
        // the view's bottom edge at any scale.
        matrix.setTranslate(0.0f, this.viewHeight);
        matrix.preScale(this.scale, this.scale);
        matrix.preTranslate(0.0f, -this.roadBitmap.getHeight());
        canvas.drawBitmap(this.roadBitmap, matrix, this.paint);
        // position is a fraction of the width added to the center. For example, position 0.25 in a
        // 1080 px view puts the car's middle at 540 + 270 = 810 px.
        float translateX = this.viewWidth * this.position;
        Bitmap carBitmap = this.carBitmaps[this.carIndex];
        Matrix carMatrix = new Matrix();
        carMatrix.setTranslate(translateX + (this.viewWidth / 2), this.viewHeight);
        carMatrix.preScale(this.scale, this.scale);
        // The car is offset by half its width (integer division) and its full height before
        // scaling, so its bottom-center point sits at the chosen x on the view's bottom edge.
        carMatrix.preTranslate((-carBitmap.getWidth()) / 2, -carBitmap.getHeight());
        canvas.drawBitmap(carBitmap, carMatrix, this.paint);
    }
}
