/*
 * Header that toggles between a compact bar and an expanded one that reveals a body section,
 * animating its own height. onFinishInflate looks up the children by id and makes the icon and
 * footer act as toggles. expand records the compact height that collapse later returns to, so
 * collapse relies on an earlier expand. While expanded, the title and icon are pinned by fixed top
 * margins; they get their centring rules back only after a collapse finishes.
 */
package com.pririvia.bestdriver.ui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririvia.bestdriver.ui.ThemeColors;
import com.drivewayca.R;

public class HeaderView extends RelativeLayout implements View.OnClickListener {
  ImageView iconView;
  TextView titleView;
  LinearLayout expandableView;
  TextView bodyView;
  LinearLayout footerView;

  /**
   * expanded flips as soon as an animation starts, while animating blocks further toggles until
   * the animation ends.
   */
  boolean expanded;
  boolean animating;
  int iconMargin;
  int collapsedHeight;

  public HeaderView (Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public void onFinishInflate () {
    super.onFinishInflate();

    iconView = findViewById(R.id.header_button_view);
    titleView = findViewById(R.id.header_title_view);
    expandableView = findViewById(R.id.header_expandable_view);
    bodyView = findViewById(R.id.header_body_view);
    footerView = findViewById(R.id.header_footer_view);

    iconView.setOnClickListener(this);
    footerView.setOnClickListener(this);
  }

  @Override
  public void onClick (View view) {
    if (!animating) {
      if (expanded) {
        collapse();
        expanded = false;
      } else {
        expand();
        expanded = true;
      }
    }
  }

  public void expand () {
    collapsedHeight = getMeasuredHeight();
    expandableView.setVisibility(VISIBLE);
    int widthSpec = View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), View.MeasureSpec.EXACTLY);
    int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    // Measuring with an exact width and an unspecified height gives the section's full natural
    // height, even though it was gone until now.
    expandableView.measure(widthSpec, heightSpec);
    // Only the part below the compact bottom is added. With a compact height of 200, the section's
    // top at 150 and a measured height of 300, 50 px already fit, so the target is 200 + 250 =
    // 450.
    int visibleHeight = collapsedHeight - expandableView.getTop();
    int targetHeight = collapsedHeight + (expandableView.getMeasuredHeight() - visibleHeight);
    // The title and icon are re-anchored at their current tops so that centring rules do not drag
    // them downward as the header grows.
    int titleTopMargin = titleView.getTop();
    RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
    );
    titleParams.setMargins(0, titleTopMargin, 0, 0);
    titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
    titleView.setLayoutParams(titleParams);
    int iconTopMargin = iconView.getTop();
    // The icon's right margin is kept for the collapsed layout params built at the end of
    // collapse.
    iconMargin = ((MarginLayoutParams) iconView.getLayoutParams()).rightMargin;
    RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
    );
    iconParams.setMargins(0, iconTopMargin, iconMargin, 0);
    iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    iconView.setLayoutParams(iconParams);
    // The icon is tinted with the primary colour while expanded and set back to grey once
    // collapsed.
    iconView.setColorFilter(ThemeColors.getPrimaryColor(getContext()), PorterDuff.Mode.SRC_IN);
    ValueAnimator animator = animateHeight(collapsedHeight, targetHeight);
    animator.addListener(
      new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart (Animator animation) {
          animating = true;
        }

        @Override
        public void onAnimationEnd (Animator animation) {
          animating = false;
        }

        @Override
        public void onAnimationCancel (Animator animation) {
        }

        @Override
        public void onAnimationRepeat (Animator animation) {
        }
      }
    );
    animator.start();
  }

  public void collapse () {
    int currentHeight = getMeasuredHeight();
    // collapsedHeight comes from the last expand; before any expand it is 0.
    ValueAnimator animator = animateHeight(currentHeight, collapsedHeight);
    animator.addListener(
      new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart (Animator animation) {
          animating = true;
        }

        @Override
        public void onAnimationEnd (Animator animation) {
          // The section is hidden and the centred layout restored only after the height animation
          // ends, so the content does not jump while the header shrinks.
          expandableView.setVisibility(GONE);
          RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
          );
          titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
          titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
          titleView.setLayoutParams(titleParams);
          RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
          );
          iconParams.setMargins(0, 0, iconMargin, 0);
          iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
          iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
          iconView.setLayoutParams(iconParams);
          iconView.setColorFilter(0xFF808080, PorterDuff.Mode.SRC_IN);
          animating = false;
        }

        @Override
        public void onAnimationCancel (Animator animation) {
        }

        @Override
        public void onAnimationRepeat (Animator animation) {
        }
      }
    );
    animator.start();
  }

  ValueAnimator animateHeight (int startHeight, int endHeight) {
    ValueAnimator valueAnimator = ValueAnimator.ofInt(startHeight, endHeight);
    // Each frame replaces the header's layout params with LinearLayout params that fill the
    // parent's width and use the animated height.
    valueAnimator.setDuration(333);
    valueAnimator.addUpdateListener(
      new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate (ValueAnimator valueAnimator) {
          int value = (Integer) valueAnimator.getAnimatedValue();
          LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.FILL_PARENT, value
          );
          setLayoutParams(layoutParams);
        }
      }
    );
    return valueAnimator;
  }

  @Override
  public void setAlpha (float value) {
    titleView.setAlpha(value);
    bodyView.setAlpha(value);
  }
}
