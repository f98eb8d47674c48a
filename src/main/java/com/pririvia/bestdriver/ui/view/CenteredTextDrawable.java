/*
 * Draws one line of white text centred in the canvas, sized to 42 percent of the canvas height,
 * wherever a Drawable is expected. The paint is set up once in the constructor, and only its text
 * size changes on each draw.
 */
package com.pririvia.bestdriver.ui.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;

public class CenteredTextDrawable extends BitmapDrawable {

    private String text;
    private TextPaint textPaint;

    public CenteredTextDrawable(String text) {
        this.text = text;

        textPaint = new TextPaint();
        textPaint.setColor(Color.WHITE);
        textPaint.setDither(true);
        textPaint.setStrokeWidth(10);
        textPaint.setAntiAlias(true);
        textPaint.setAlpha(0xFF);
    }

    @Override public int getOpacity() {
        return 0;
    }

    @Override public void draw(Canvas canvas) {
        if (text != null) {

            textPaint.setTextSize(canvas.getHeight() * .42f);

            Rect textBounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            final float textX = (canvas.getWidth() - textBounds.width()) / 2;
            // The baseline is placed at the bottom of the vertically centred bounds, raised by
            // half the descent; with height 100 and bounds height 30 it is 35 + 30 - descent/2.
            final float textY = (canvas.getHeight() - textBounds.height()) / 2 + textBounds.height() - (textPaint.descent() / 2.0f);

            canvas.drawText(text, textX, textY, textPaint);
        }
    }

    @Override public void setAlpha(int alpha) {

    }

    @Override public void setColorFilter(ColorFilter cf) {

    }
}
