/*
 * Builds the bottom navigation bar as a fragment with four tabs, and sizes its icons, labels and
 * cart badge from DimensionInfo. Tab taps go to Main.navigate or, when the current page already
 * belongs to the cart or order flow, to JavaScript in the matching web view. After the first
 * layout pass it takes the parent FrameLayout as the view it moves, places it by top margin and
 * builds the slide animations. Callers then use updateNaviBar, which highlights one tab and slides
 * the bar in or out, and updateBadgeCount, which shows the cart count; both do nothing until
 * onCreateView has run.
 */
package tw.com.valreto.valreto.components;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.JSInterfaceInfo;
import tw.com.valreto.valreto.views.order.OrderListWeb;
import tw.com.valreto.valreto.views.shopcart.CartWeb;

public class NaviBar extends Fragment {
  /**
   * Parent FrameLayout of the inflated view, captured on the first layout pass; it, not mView, is
   * the view that gets moved and animated. Stays null until then.
   */
  FrameLayout mNaviBar = null;
  /**
   * Last requested visibility, read by the first layout pass to pick the starting margin and
   * compared in updateNaviBar so a slide only runs on a change.
   */
  boolean naviBarShow = true;
  /**
   * Both heights are read once when the fragment object is created, so later changes to
   * DimensionInfo do not move the bar.
   */
  int frameHeight = DimensionInfo.layout.pageHeight;
  int barHeight = DimensionInfo.layout.naviBarHeight;
  View mView;
  Animation showNaviBar;
  Animation hideNaviBar;
  Animation fixFlicker;
  /**
   * 45 percent of the bar height, rounded; e.g. a 140 px bar gives 63 px icons.
   */
  int iconSize = Math.round(DimensionInfo.layout.naviBarHeight * 0.45f);

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mView = inflater.inflate(R.layout.navibar, container, false);

    // Vars
    FrameLayout.LayoutParams navibarLayoutParams;
    TextView naviText;
    TextView naviBadgeText;

    // Height
    navibarLayoutParams = (FrameLayout.LayoutParams) mView.getLayoutParams();
    // Overrides the layout's height with the computed bar height; the cast requires the container
    // passed in to produce FrameLayout params.
    navibarLayoutParams.height = DimensionInfo.layout.naviBarHeight;
    mView.setLayoutParams(navibarLayoutParams);

    // Icon size
    if (iconSize == 0) {
      // Fallback for a bar height of 0 or 1 px, where 45 percent rounds to 0.
      iconSize = 64;
    }

    // Navi bar tabs
    PicassoView naviIcon = mView.findViewById(R.id.main_footer_tab_choose_img);
    // All four tabs get the same square icon size and a label size in raw pixels, so the text does
    // not follow the user's font scale.
    naviIcon.setSize(iconSize, iconSize);
    naviText = mView.findViewById(R.id.main_footer_tab_choose_text);
    naviText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.naviBarFont);

    naviIcon = mView.findViewById(R.id.main_footer_tab_shopcart_img);
    naviIcon.setSize(iconSize, iconSize);
    naviText = mView.findViewById(R.id.main_footer_tab_shopcart_text);
    naviText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.naviBarFont);

    naviIcon = mView.findViewById(R.id.main_footer_tab_order_img);
    naviIcon.setSize(iconSize, iconSize);
    naviText = mView.findViewById(R.id.main_footer_tab_order_text);
    naviText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.naviBarFont);

    naviIcon = mView.findViewById(R.id.main_footer_tab_settings_img);
    naviIcon.setSize(iconSize, iconSize);
    naviText = mView.findViewById(R.id.main_footer_tab_settings_text);
    naviText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.naviBarFont);

    // Shopcart badge
    naviBadgeText = mView.findViewById(R.id.main_footer_tab_shopcart_badge);
    naviBadgeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.naviBarFont);
    navibarLayoutParams = (FrameLayout.LayoutParams) naviBadgeText.getLayoutParams();
    // The badge is a square half the icon size, offset 10 percent down and 65 percent in from the
    // right; for a 64 px icon that is 32x32 with a 6 px top and 42 px right margin.
    navibarLayoutParams.height = Math.round(iconSize * 0.5f);
    navibarLayoutParams.width = Math.round(iconSize * 0.5f);
    navibarLayoutParams.setMargins(
      0,
      Math.round(iconSize * 0.1f),
      Math.round(iconSize * 0.65f),
      0
    );
    // Hidden until updateBadgeCount receives a positive count.
    naviBadgeText.setVisibility(View.GONE);

    // Event listeners
    mView.findViewById(R.id.main_footer_tab_choose).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        v.startAnimation(AnimationModel.ButtonClick());
        // The choose and settings tabs always navigate; every tab passes 0 as the second argument.
        Main.navigate("ChooseProduct", 0);
      }
    });
    mView.findViewById(R.id.main_footer_tab_shopcart).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        v.startAnimation(AnimationModel.ButtonClick());
        // On any of the four cart-flow pages the cart web view is already showing, so the tap is
        // sent to it as navigateToCart through JSInterfaceInfo instead of navigating to Cart.
        if (Main.curPage.equals("Cart") || Main.curPage.equals("OrderDetailsC") || Main.curPage.equals("Checkout") || Main.curPage.equals("Payment")) {
          JSInterfaceInfo.callJavaScript(CartWeb.webView, "navigateToCart");
        } else {
          Main.navigate("Cart", 0);
        }
      }
    });
    mView.findViewById(R.id.main_footer_tab_order).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        v.startAnimation(AnimationModel.ButtonClick());
        // Same pattern for the order flow: the Order and OrderDetailsO pages pass navigateToOrder
        // to the order list web view.
        if (Main.curPage.equals("Order") || Main.curPage.equals("OrderDetailsO")) {
          JSInterfaceInfo.callJavaScript(OrderListWeb.webView, "navigateToOrder");
        } else {
          Main.navigate("Order", 0);
        }
      }
    });
    mView.findViewById(R.id.main_footer_tab_settings).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        v.startAnimation(AnimationModel.ButtonClick());
        Main.navigate("Setting", 0);
      }
    });

    // Init
    mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        // The setup runs at most once. The parent is only known after the view is attached, and
        // the listener removes itself at the end of this first call.
        if (mNaviBar == null) {
          mNaviBar = (FrameLayout) mView.getParent();
          if (mNaviBar != null) {
            FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) mNaviBar.getLayoutParams();
            // The top margin places the bar inside the page. Shown sits at frameHeight -
            // barHeight, and hidden sits at frameHeight, just below the page; with a 1920 px page
            // and a 140 px bar that is 1780 or 1920.
            frameLayoutParams.setMargins(0, naviBarShow ? frameHeight - barHeight : frameHeight, 0, 0);
            mNaviBar.setLayoutParams(frameLayoutParams);
          }

          // Slides up by one bar height from the hidden position. TranslateAnimation only shifts
          // the drawing, so the real position changes in onAnimationEnd.
          showNaviBar = new TranslateAnimation(0, 0, 0, -barHeight);
          // The duration comes from the animationShort resource, or 150 ms when the fragment has
          // no context.
          showNaviBar.setDuration((getContext() == null?(long)150:getContext().getResources().getInteger(R.integer.animationShort)));
          showNaviBar.setInterpolator(new AccelerateInterpolator(1));
          showNaviBar.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              // The translation snaps back when it ends. Starting a zero-length, zero-distance
              // animation replaces it, so the bar is not drawn at its old spot for a frame before
              // the new margin is laid out.
              mNaviBar.startAnimation(fixFlicker);

              FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) mNaviBar.getLayoutParams();
              // Commits the shown position as a real margin, so touches hit the bar where it is
              // drawn.
              frameLayoutParams.setMargins(0, frameHeight - barHeight, 0, 0);
              mNaviBar.setLayoutParams(frameLayoutParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
          });

          // Mirror of showNaviBar: slides down by one bar height, then commits the hidden margin
          // of frameHeight.
          hideNaviBar = new TranslateAnimation(0, 0, 0, barHeight);
          hideNaviBar.setDuration((NaviBar.this.getContext() == null?(long)150:NaviBar.this.getContext().getResources().getInteger(R.integer.animationShort)));
          hideNaviBar.setInterpolator(new AccelerateInterpolator(1));
          hideNaviBar.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
              mNaviBar.startAnimation(fixFlicker);

              FrameLayout.LayoutParams frameLayoutParams = (FrameLayout.LayoutParams) mNaviBar.getLayoutParams();
              frameLayoutParams.setMargins(0, frameHeight, 0, 0);
              mNaviBar.setLayoutParams(frameLayoutParams);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
          });

          // Serves only as the no-op that replaces a finished slide; it has no listener and no
          // duration.
          fixFlicker = new TranslateAnimation(0, 0, 0, 0);
          fixFlicker.setDuration(0);
        }

        // Unregistered after the first pass, so later layouts do not rerun the setup.
        mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
    });

    return mView;
  }

  /**
   * Highlights tab 0 to 3 (choose, cart, order, settings) with its focus icon and a colorMain
   * label, while the others get normal icons and deepGray labels; any other tab value leaves the
   * icons as they are. It then slides the bar in or out if naviBarShowReq differs from the current
   * state. The whole call is ignored before onCreateView.
   */
  public void updateNaviBar(int tab, boolean naviBarShowReq) {
    if (mView != null) {
      switch (tab) {
        case 0:
          final PicassoView piIconTab0Choose = (PicassoView) this.mView.findViewById(R.id.main_footer_tab_choose_img);
          final PicassoView piIconTab0Shopcart = (PicassoView) this.mView.findViewById(R.id.main_footer_tab_shopcart_img);
          final PicassoView piIconTab0Order = (PicassoView) this.mView.findViewById(R.id.main_footer_tab_order_img);
          final PicassoView piIconTab0Settings = (PicassoView) this.mView.findViewById(R.id.main_footer_tab_settings_img);
          piIconTab0Choose.setSource("/android_asset/misc/bg_tab_photo_focus.png");
          piIconTab0Shopcart.setSource("/android_asset/misc/bg_tab_shopcart_normal.png");
          piIconTab0Order.setSource("/android_asset/misc/bg_tab_order_normal.png");
          piIconTab0Settings.setSource("/android_asset/misc/bg_tab_setting_normal.png");

          final TextView txTab0Choose = (TextView) this.mView.findViewById(R.id.main_footer_tab_choose_text);
          final TextView txTab0Shopcart = (TextView) this.mView.findViewById(R.id.main_footer_tab_shopcart_text);
          final TextView txTab0Order = (TextView) this.mView.findViewById(R.id.main_footer_tab_order_text);
          final TextView txTab0Settings = (TextView) this.mView.findViewById(R.id.main_footer_tab_settings_text);
          txTab0Choose.setTextColor(getResources().getColor(R.color.colorMain));
          txTab0Shopcart.setTextColor(getResources().getColor(R.color.deepGray));
          txTab0Order.setTextColor(getResources().getColor(R.color.deepGray));
          txTab0Settings.setTextColor(getResources().getColor(R.color.deepGray));
          break;
        case 1:
          final PicassoView piIconTab1Choose = this.mView.findViewById(R.id.main_footer_tab_choose_img);
          final PicassoView piIconTab1Shopcart = this.mView.findViewById(R.id.main_footer_tab_shopcart_img);
          final PicassoView piIconTab1Order = this.mView.findViewById(R.id.main_footer_tab_order_img);
          final PicassoView piIconTab1Settings = this.mView.findViewById(R.id.main_footer_tab_settings_img);
          piIconTab1Choose.setSource("/android_asset/misc/bg_tab_photo_normal.png");
          piIconTab1Shopcart.setSource("/android_asset/misc/bg_tab_shopcart_focus.png");
          piIconTab1Order.setSource("/android_asset/misc/bg_tab_order_normal.png");
          piIconTab1Settings.setSource("/android_asset/misc/bg_tab_setting_normal.png");

          final TextView txTab1Choose = this.mView.findViewById(R.id.main_footer_tab_choose_text);
          final TextView txTab1Shopcart = this.mView.findViewById(R.id.main_footer_tab_shopcart_text);
          final TextView txTab1Order = this.mView.findViewById(R.id.main_footer_tab_order_text);
          final TextView txTab1Settings = this.mView.findViewById(R.id.main_footer_tab_settings_text);
          txTab1Choose.setTextColor(getResources().getColor(R.color.deepGray));
          txTab1Shopcart.setTextColor(getResources().getColor(R.color.colorMain));
          txTab1Order.setTextColor(getResources().getColor(R.color.deepGray));
          txTab1Settings.setTextColor(getResources().getColor(R.color.deepGray));
          break;
        case 2:
          final PicassoView piIconTab2Choose = this.mView.findViewById(R.id.main_footer_tab_choose_img);
          final PicassoView piIconTab2Shopcart = this.mView.findViewById(R.id.main_footer_tab_shopcart_img);
          final PicassoView piIconTab2Order = this.mView.findViewById(R.id.main_footer_tab_order_img);
          final PicassoView piIconTab2Settings = this.mView.findViewById(R.id.main_footer_tab_settings_img);
          piIconTab2Choose.setSource("/android_asset/misc/bg_tab_photo_normal.png");
          piIconTab2Shopcart.setSource("/android_asset/misc/bg_tab_shopcart_normal.png");
          piIconTab2Order.setSource("/android_asset/misc/bg_tab_order_focus.png");
          piIconTab2Settings.setSource("/android_asset/misc/bg_tab_setting_normal.png");

          final TextView txTab2Choose = this.mView.findViewById(R.id.main_footer_tab_choose_text);
          final TextView txTab2Shopcart = this.mView.findViewById(R.id.main_footer_tab_shopcart_text);
          final TextView txTab2Order = this.mView.findViewById(R.id.main_footer_tab_order_text);
          final TextView txTab2Settings = this.mView.findViewById(R.id.main_footer_tab_settings_text);
          txTab2Choose.setTextColor(getResources().getColor(R.color.deepGray));
          txTab2Shopcart.setTextColor(getResources().getColor(R.color.deepGray));
          txTab2Order.setTextColor(getResources().getColor(R.color.colorMain));
          txTab2Settings.setTextColor(getResources().getColor(R.color.deepGray));
          break;
        case 3:
          final PicassoView piIconTab3Choose = this.mView.findViewById(R.id.main_footer_tab_choose_img);
          final PicassoView piIconTab3Shopcart = this.mView.findViewById(R.id.main_footer_tab_shopcart_img);
          final PicassoView piIconTab3Order = this.mView.findViewById(R.id.main_footer_tab_order_img);
          final PicassoView piIconTab3Settings = this.mView.findViewById(R.id.main_footer_tab_settings_img);
          piIconTab3Choose.setSource("/android_asset/misc/bg_tab_photo_normal.png");
          piIconTab3Shopcart.setSource("/android_asset/misc/bg_tab_shopcart_normal.png");
          piIconTab3Order.setSource("/android_asset/misc/bg_tab_order_normal.png");
          piIconTab3Settings.setSource("/android_asset/misc/bg_tab_setting_focus.png");

          final TextView txTab3Choose = this.mView.findViewById(R.id.main_footer_tab_choose_text);
          final TextView txTab3Shopcart = this.mView.findViewById(R.id.main_footer_tab_shopcart_text);
          final TextView txTab3Order = this.mView.findViewById(R.id.main_footer_tab_order_text);
          final TextView txTab3Settings = this.mView.findViewById(R.id.main_footer_tab_settings_text);
          txTab3Choose.setTextColor(getResources().getColor(R.color.deepGray));
          txTab3Shopcart.setTextColor(getResources().getColor(R.color.deepGray));
          txTab3Order.setTextColor(getResources().getColor(R.color.deepGray));
          txTab3Settings.setTextColor(getResources().getColor(R.color.colorMain));
          break;
      }

      // No animation runs when the state is unchanged, so repeated calls with the same flag do not
      // replay the slide.
      if (naviBarShowReq != this.naviBarShow) {
        if (mNaviBar == null || showNaviBar == null) {
          // Not attached yet: the first layout pass places the bar for the recorded state.
        } else if (naviBarShowReq) {
          mNaviBar.startAnimation(showNaviBar);
        } else {
          mNaviBar.startAnimation(hideNaviBar);
        }
        // Recorded even when no animation ran, so a later first layout pass places the bar from
        // this value.
        naviBarShow = naviBarShowReq;
      }
    }
  }

  /**
   * Shows count on the cart badge when it is positive; zero or a negative count hides the badge.
   * Does nothing before onCreateView.
   */
  public void updateBadgeCount(int count) {
    if (mView != null) {
      TextView naviBadgeText;

      naviBadgeText = mView.findViewById(R.id.main_footer_tab_shopcart_badge);
      if (count > 0) {
        naviBadgeText.setVisibility(View.VISIBLE);
        naviBadgeText.setText(String.valueOf(count));
      } else {
        naviBadgeText.setVisibility(View.GONE);
      }
    }
  }

}
