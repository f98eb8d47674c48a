/*
 * Horizontal pager driven by forwarded touch events, which it turns into
 * ViewPager.OnPageChangeListener callbacks for whatever listens. A press starts a drag, and each
 * move reports how far the page has scrolled toward its neighbour. On release the offset animates
 * to the page edge and currentPage is then committed, unless a non-looping pager is at its first
 * or last page. The dragging and settling flags keep one gesture from overlapping another.
 */
package com.pririvia.bestdriver.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import com.pririvia.bestdriver.ResourceIds;
import com.drivewayca.R;

/**
 * View pager driven by touch events handed to it through {@link #onTouch}.
 */
public class VirtualViewPager extends LinearLayout implements View.OnTouchListener {
  ViewPager.OnPageChangeListener pageChangeListener;
  float touchStartX;
  int currentPage;
  int scrollOffsetPx;
  float pageOffset;
  /**
   * Used as the modulus in wrapPageIndex, so a count of 0 throws an ArithmeticException there.
   */
  int pageCount = 1 ;
  /**
   * -1 toward the previous page, +1 toward the next, and 0 until the finger moves during a drag.
   */
  int direction;
  boolean looping;
  boolean dragging;
  boolean settling;
  /**
   * Updated only when not looping. At an edge it halves the drag and makes release snap back
   * instead of turning the page.
   */
  boolean atEdge;
  ValueAnimator settleAnimator;

  public VirtualViewPager (Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(LinearLayout.VERTICAL);
    TypedArray array = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.VirtualViewPager);
    looping = array.getBoolean(R.styleable.VirtualViewPager_looping, false);
    array.recycle();
  }

  public void setOnPageChangeListener (ViewPager.OnPageChangeListener listener) {
    this.pageChangeListener = listener;
  }

  protected final static int wrapPageIndex (int page, int pageCount) {
    // Java's remainder keeps the sign, so adding pageCount maps negative pages into range: page -1
    // with 5 pages gives 4.
    return ((page % pageCount) + pageCount) % pageCount;
  }

  public void setPageCount (int pageCount) {
    this.pageCount = pageCount;
  }

  public int getTargetPageIndex () {
    // Backward offsets are measured from the previous page, so currentPage - 1 + pageOffset is
    // rounded. At page 2, an offset of 0.3 gives 1 and 0.7 gives 2.
    if ((dragging || settling) && direction < 0) {
      return wrapPageIndex(Math.round(currentPage - 1 + pageOffset), pageCount);
    } else if ((dragging || settling) && direction > 0) {
      return wrapPageIndex(Math.round(currentPage + pageOffset), pageCount);
    }

    return currentPage;
  }

  public int getDirection () {
    return direction;
  }

  protected void dispatchPageScrollState (int state) {
    if (pageChangeListener != null) {
      pageChangeListener.onPageScrollStateChanged(state);
    }
  }

  protected void dispatchPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
    if (pageChangeListener != null) {
      pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }
  }

  protected void dispatchPageSelected (int position) {
    if (pageChangeListener != null) {
      pageChangeListener.onPageSelected(position);
    }
  }

  @Override
  public boolean onTouch (View view, MotionEvent event) {
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // A press while settling finds dragging false in every later case and returns false. A
        // second press during a drag is handled as a move.
        if (!dragging && !settling) {
          dragging = true;
          direction = 0;
          touchStartX = event.getX(0);
          dispatchPageScrollState(ViewPager.SCROLL_STATE_DRAGGING);
          return true;
        }
        // falls through
      case MotionEvent.ACTION_MOVE:
        if (dragging) {
          float dx = touchStartX - event.getX(0);
          if (Math.abs(dx) > 0) {
            // Dragging the finger left gives a positive dx and direction +1.
            direction = dx > 0 ? 1 : -1;
            if (!looping) {
              if (direction < 0) {
                atEdge = (currentPage == 0);
              } else {
                atEdge = (currentPage == pageCount - 1);
              }
            }
            float scrolled = dx * (atEdge ? 0.5f : 1.0f);
            // Backward movement is reported against the previous page. With width 1000 and dx -300
            // the offset is 0.7, or 700 px, reported at page currentPage - 1.
            pageOffset = scrolled / getMeasuredWidth() + (direction < 0 ? 1 : 0);
            scrollOffsetPx = (int) scrolled + (direction < 0 ? getMeasuredWidth() : 0);
            dispatchPageScrolled(wrapPageIndex(currentPage - (direction < 0 ? 1 : 0), pageCount), pageOffset, scrollOffsetPx);
          }
          return true;
        }
        // falls through
      case MotionEvent.ACTION_UP:
        if (dragging) {
          dragging = false;

          if (direction != 0) {
          // Any movement commits a turn: the offset animates to width going forward or to 0 going
          // backward. At an edge it animates back to the current page instead.
          final int endValue = direction < 0 ?
            (atEdge ? getMeasuredWidth() : 0) : (atEdge ? 0 : getMeasuredWidth());
            settleAnimator = ValueAnimator.ofInt(scrollOffsetPx, endValue);
            settleAnimator.setDuration(250);
            settleAnimator.setInterpolator(new LinearInterpolator());
            settleAnimator.addUpdateListener(
              new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate (ValueAnimator valueAnimator) {
                  scrollOffsetPx = (Integer) valueAnimator.getAnimatedValue();
                  pageOffset = (float) scrollOffsetPx / getMeasuredWidth();
                  dispatchPageScrolled(wrapPageIndex(currentPage - (direction < 0 ? 1 : 0), pageCount), pageOffset, scrollOffsetPx);
                }
              }
            );
            settleAnimator.addListener(
              new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd (Animator animator) {
                  settling = false;
                  dispatchPageScrollState(ViewPager.SCROLL_STATE_IDLE);

                  // The page advances only after the animation, so getTargetPageIndex rounds from
                  // the old page while settling.
                  if (looping || !atEdge) {
                    currentPage = wrapPageIndex(currentPage + direction, pageCount);
                  }

                  // A zero offset and a page selection are reported after the idle state, so
                  // listeners end on the committed page.
                  dispatchPageScrolled(currentPage, 0, 0);
                  dispatchPageSelected(currentPage);
                }
              }
            );
            settleAnimator.start();
            settling = true;
            dispatchPageScrollState(ViewPager.SCROLL_STATE_SETTLING);
          }
          return true;
        }
        // falls through
      case MotionEvent.ACTION_CANCEL:
        // Cancel ends the drag without animating and reports the unchanged page.
        if (dragging) {
          dragging = false;
          settling = false;

          dispatchPageScrollState(ViewPager.SCROLL_STATE_IDLE);
          dispatchPageScrolled(currentPage, 0, 0);
          dispatchPageSelected(currentPage);
          return true;
        }
    }

    return false;
  }
}
