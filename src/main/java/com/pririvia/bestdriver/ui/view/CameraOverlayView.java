/*
 * Camera overlay that dims everything outside a crop box in the lower half of the screen; a tap
 * freezes the frame and cuts the boxed part out of it. The constructor sizes the boxes from the
 * screen's pixel size. onDraw and onClick read the state from the host activity, so the public
 * activity field must be assigned before the first draw. A tap moves both the activity and this
 * view from state 0 to 1. setState(1) grabs the frame and crops the preview, and setState(0) drops
 * both bitmaps.
 */
package com.pririvia.bestdriver.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import com.pririvia.bestdriver.ui.screen.CameraActivity;

import common.util.display.DisplayUtils;

public class CameraOverlayView extends BaseChartView implements View.OnClickListener {
  public CameraActivity activity;
  Bitmap bitmap;
  Bitmap previewBitmap;

  float density;
  int screenWidth;
  int screenHeight;
  int cropWidth;
  int cropHeight;
  int cornerLength;
  int cornerInset;
  SelectionRect topRect;
  SelectionRect bottomRect;

  private static class SelectionRect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    SelectionRect (int left, int top, int right, int bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
    }

    public int getWidth () {
      return right - left;
    }

    public int getHeight () {
      return bottom - top;
    }
  }

  public CameraOverlayView (Context context, AttributeSet attrs) {
    super(context, attrs);

    Display display = DisplayUtils.getDisplay(getContext());
    DisplayMetrics displayMetrics = DisplayUtils.getDisplayMetrics(display);
    density = DisplayUtils.getDensity(display);
    screenWidth = displayMetrics.widthPixels;
    screenHeight = displayMetrics.heightPixels;

    // Example on a 1080 by 1920 screen: the crop width is 34/64 of 1080, which truncates to 573.
    // The crop height is 426 and the corner length 170.
    cropWidth = (int) (34f / 64 * screenWidth);
    cropHeight = (int) (0.22222222f * screenHeight);
    cornerLength = (int) (cropHeight * 0.4f);
    cornerInset = (int) dpToPx(8);

    // Each box is centred horizontally, and vertically on a quarter or three quarters of the
    // height. On a 1080 by 1920 screen the bottom box runs from (253, 1227) to (826, 1653).
    int leftMargin = (screenWidth - cropWidth) / 2;
    int rightMargin = leftMargin + cropWidth;
    int bottomTopMargin = (int) (screenHeight * 0.75f) - cropHeight / 2;
    int bottomBottomMargin = bottomTopMargin + cropHeight;
    int topTopMargin = (int) (screenHeight * 0.25f) - cropHeight / 2;
    int topBottomMargin = topTopMargin + cropHeight;

    topRect = new SelectionRect(leftMargin, topTopMargin, rightMargin, topBottomMargin);
    bottomRect = new SelectionRect(leftMargin, bottomTopMargin, rightMargin, bottomBottomMargin);

    setOnClickListener(this);
  }

  @Override
  protected void onDraw (Canvas canvas) {
    // Only states 0 and 1 draw anything. State 1 paints the frozen bitmap with the activity's
    // transform beneath the dim layer, and swaps the corner brackets for a thin border.
    switch (activity.getState()) {
      case 0:
        drawDimOverlay(canvas);
        drawCorners(canvas, bottomRect.left, bottomRect.top, bottomRect.right, bottomRect.bottom);
        break;
      case 1:
        canvas.drawBitmap(bitmap, activity.transform, null);
        drawDimOverlay(canvas);
        drawBorder(canvas, bottomRect.left, bottomRect.top, bottomRect.right, bottomRect.bottom);
        break;
    }
  }

  @Override
  public void onClick (View v) {
    // The activity's state is changed first because setState invalidates, and the next onDraw
    // reads the state from the activity.
    if (activity.getState() == 0) {
      activity.setState(1);
      setState(1);
    }
  }

  public void setBitmap (Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public void setPreviewBitmap (Bitmap previewBitmap) {
    this.previewBitmap = previewBitmap;
  }

  public void setState (int state) {
    switch (state) {
      case 0:
        bitmap = null;
        previewBitmap = null;
        invalidate();
        break;
      case 1:
        // A frame is captured only once; calling this again in state 1 keeps the existing bitmap
        // and crop.
        if (bitmap == null) {
          bitmap = activity.textureView.getBitmap();

          // Bottom rect left / top, or right / bottom where a negative scale mirrors that axis
          int x = (int) (((activity.scaleX < 0 ? bottomRect.right : bottomRect.left) - activity.translateX) / activity.scaleX);
          int y = (int) (((activity.scaleY < 0 ? bottomRect.bottom : bottomRect.top) - activity.translateY) / activity.scaleY);
          // Screen points map back into the bitmap by undoing the translate and then the scale.
          // With scaleX -1 and translateX 1080, the right edge 826 gives x 254. Width and height
          // take the absolute value because a mirrored axis yields a negative quotient.
          int w = (int) Math.abs(bottomRect.getWidth() / activity.scaleX);
          int h = (int) Math.abs(bottomRect.getHeight() / activity.scaleY);

          Matrix flip = new Matrix();
          flip.preScale(activity.scaleX, activity.scaleY);
          // Applying the same scales mirrors the crop the way the screen shows it and restores
          // roughly its on-screen size. createBitmap throws if the rectangle reaches past the
          // captured bitmap.
          previewBitmap = Bitmap.createBitmap(bitmap, x, y, w, h, flip, true);
        }
        invalidate();
        break;
    }
  }

  void drawDimOverlay (Canvas canvas) {
    Paint paint = new Paint();
    // Colour 0 with alpha 192 gives black at 75 percent opacity.
    paint.setColor(0);
    paint.setAlpha(192);

    // Draw four strips to create the inverse shape
    canvas.drawRect(0, 0, screenWidth, bottomRect.top, paint);
    canvas.drawRect(0, bottomRect.bottom, screenWidth, screenHeight, paint);
    // The side strips span only the box's height, so no area is painted twice and the alpha never
    // stacks.
    canvas.drawRect(0, bottomRect.top, bottomRect.left, bottomRect.bottom, paint);
    canvas.drawRect(bottomRect.right, bottomRect.top, screenWidth, bottomRect.bottom, paint);
  }

  void drawCorners (Canvas canvas, int left, int top, int right, int bottom) {
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    // 0xFFFFFF has a zero alpha byte, so the following setAlpha call is what makes the white
    // opaque.
    paint.setColor(0xFFFFFF);
    paint.setAlpha(255);

    // Eight bars form an L-shaped bracket at each corner. Each bar is cornerInset thick and starts
    // two insets outside the box. With a 24 px inset and a corner length of 170, the top-left
    // horizontal bar spans x from left - 48 to left + 122.
    canvas.drawRect(left - cornerInset * 2, top - cornerInset * 2, left - cornerInset * 2 + cornerLength, top - cornerInset, paint);           // Top
    canvas.drawRect(left - cornerInset * 2, top - cornerInset * 2, left - cornerInset, top - cornerInset * 2 + cornerLength, paint);           // Left
    canvas.drawRect(right + cornerInset * 2 - cornerLength, top - cornerInset * 2, right + cornerInset * 2, top - cornerInset, paint);        // Top
    canvas.drawRect(right + cornerInset, top - cornerInset * 2, right + cornerInset * 2, top - cornerInset * 2 + cornerLength, paint);         // Right
    canvas.drawRect(left - cornerInset * 2, bottom + cornerInset, left - cornerInset * 2 + cornerLength, bottom + cornerInset * 2, paint);     // Bottom
    canvas.drawRect(left - cornerInset * 2, bottom + cornerInset * 2 - cornerLength, left - cornerInset, bottom + cornerInset * 2, paint);     // Left
    canvas.drawRect(right + cornerInset * 2 - cornerLength, bottom + cornerInset, right + cornerInset * 2, bottom + cornerInset * 2, paint);  // Bottom
    canvas.drawRect(right + cornerInset, bottom + cornerInset * 2 - cornerLength, right + cornerInset * 2, bottom + cornerInset * 2, paint);  // Right
  }

  void drawBorder (Canvas canvas, int left, int top, int right, int bottom) {
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(0xFFFFFF);
    paint.setAlpha(192);
    paint.setStrokeWidth(dpToPx(1));
    paint.setStyle(Paint.Style.STROKE);

    // The stroke runs one inset outside the box, along the inner edge of the bracket bars.
    canvas.drawRect(left - cornerInset, top - cornerInset, right + cornerInset, bottom + cornerInset, paint);
  }

  public Bitmap getPreviewBitmap () {
    return previewBitmap;
  }

  public Bitmap getBitmap () {
    return bitmap;
  }
}
