/*
 * Nested scroll view that also passes the touch events it handles to a VirtualViewPager set
 * through setViewPager, so paging gestures can run inside vertical scrolling.
 */
package com.pririvia.bestdriver.ui.view;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class VirtualScrollView extends NestedScrollView {
  VirtualViewPager viewPager;

  public VirtualScrollView (Context context) {
    this(context, null);
  }

  public VirtualScrollView (Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public VirtualScrollView (Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setViewPager (VirtualViewPager viewPager) {
    this.viewPager = viewPager;
  }

  @Override
  public boolean onTouchEvent (MotionEvent event) {
    boolean handled = super.onTouchEvent(event);

    if (viewPager != null) {
      // Every handled event is forwarded, except a press outside the pager's rows
      boolean onPager = handled;

      if (handled) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          // Adding the scroll position turns the view y into content y before it is compared with
          // the pager's top and bottom. When a press misses the pager, the pager never starts a
          // drag, so the moves forwarded afterwards do nothing there.
          float contentY = event.getY() + getScrollY();

          onPager = contentY >= viewPager.getTop() &&
            contentY < viewPager.getBottom();
        }
      }

      if (onPager) {
        viewPager.onTouch(viewPager, event);
      }
    }

    return handled;
  }
}
