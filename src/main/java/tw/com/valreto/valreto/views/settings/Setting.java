/*
 * Builds the settings menu at view creation as a vertical list of section headers and option rows.
 * Each row is a label with a right chevron icon, and a tap either navigates to a page, opens an
 * external link, or logs out. The login row is tagged "login" so that logout can find it and
 * change its label. The recharge row checks connectivity before opening the payment page. Back
 * presses are ignored on this page.
 */
package tw.com.valreto.valreto.views.settings;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import tw.com.valreto.valreto.FontManager;
import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.Header;
import tw.com.valreto.valreto.components.Info;
import tw.com.valreto.valreto.components.OptionText;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.valreToPage;

public class Setting extends valreToPage {
  View mView;
  LinearLayout rootLayout;
  LayoutInflater inflater;

  public Setting() {
    mPageLayoutId = R.layout.setting;
    mContentLayoutId = R.id.setting_content;
    withHeader = true;
    withFooter = false;
    // Unlike the payment page, this page keeps the navigation bar visible.
    showNaviBar = true;
  }

  /**
   * Hides the keyboard, then moves forward to the named page only when the device is online.
   * Otherwise it shows a no-network alert and stays here.
   */
  void goWebView(String pageName) {
    Util.dismissKeyboard();
    if (Util.isOnline()) {
      Main.navigate(pageName, 1);

    } else {
      new Alert("alert")
        .setMsgId(R.string.alert_noNetworkMsg)
        .show();
    }
  }

  /**
   * Logout needs a logged-in user. After confirmation, it clears userLogin and relabels the login
   * row through its "login" tag, so the list need not be rebuilt. Then it calls
   * Main.getCartList(2). When nobody is logged in, an error alert is shown instead.
   */
  void logout() {
    if (Main.localStorage.getBoolean("userLogin", false)) {
      new Alert("confirm")
        .setMsgId(R.string.setting_logoutOKMsg)
        .setLeftButton(R.string.alert_cancel)
        .setRightButton(R.string.alert_ok, new Alert.AlertJListener() {
          @Override
          public void onClick() {
            Main.localStorageW.putBoolean("userLogin", false).apply();
            ((TextView) mView.findViewWithTag("login")).setText(R.string.setting_noLogin);
            Main.getCartList(2);
          }
        })
        .show();

    } else {
      new Alert("alert")
        .setMsgId(R.string.setting_logoutErrorMsg)
        .show();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mView = super.onCreateView(inflater, container, savedInstanceState);

    try {
      renderHeader();
      renderOptions();

    } catch (Exception e) {
      FragmentActivity activity = getActivity();
      if (activity != null)
        Util.restartApp(activity);
    }

    return mView;
  }

  void renderHeader() {
    ((Header) mView.findViewById(R.id.setting_header))
      .setTitle(R.string.setting_headerTitle);
  }

  void renderOptions() {
    rootLayout = (LinearLayout) mView.findViewById(R.id.setting_content_item);
    inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    Info information;
    FrameLayout content;
    OptionText col;
    OptionText arrow;
    View item;

    // Each row follows the same steps: inflate option_item, add a label and a chevron into its
    // option_content frame, set a click listener on that frame, and then append the item. Clicking
    // animates the background of the frame's parent.
    information = new Info(getContext(), R.string.setting_userInfo);
    rootLayout.addView(information);

    item = inflater.inflate(R.layout.option_item, null);
    content = (FrameLayout) item.findViewById(R.id.option_content);
    // The label reflects the login state when the list is built. Later changes made by logout
    // update it through the "login" tag.
    col = new OptionText(getContext(), Main.localStorage.getBoolean("userLogin", false) ? R.string.setting_accountInfo : R.string.setting_noLogin);
    col.setTag("login");
    content.addView(col);
    arrow = new OptionText(getContext(), R.string.chevronRight, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    FontManager.markAsIconContainer(arrow);
    arrow.setTextColor(getResources().getColor(R.color.darkGray));
    arrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
    content.addView(arrow);
    content.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AnimationModel.backgroundTransition((View) v.getParent());

        // Login state is read at click time, not build time, so a tap after logout opens the login
        // form.
        if (Main.localStorage.getBoolean("userLogin", false)) {
          Main.navigate("UserInfo", 1);

        } else {
          Main.navigate("LoginFormS", 1);
        }
      }
    });
    rootLayout.addView(item);

    item = inflater.inflate(R.layout.option_item, null);
    content = (FrameLayout) item.findViewById(R.id.option_content);
    col = new OptionText(getContext(), R.string.setting_recharge);
    content.addView(col);
    arrow = new OptionText(getContext(), R.string.chevronRight, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    FontManager.markAsIconContainer(arrow);
    arrow.setTextColor(getResources().getColor(R.color.darkGray));
    arrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
    content.addView(arrow);
    content.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AnimationModel.backgroundTransition((View) v.getParent());

        goWebView("PayRecharge");
      }
    });
    rootLayout.addView(item);
    // The recharge row is still added when recharge is turned off, but it is hidden, so the rows
    // around it keep their order.
    if (AppInfo.rechargeOff) {
      item.setVisibility(View.GONE);
    }

    item = inflater.inflate(R.layout.option_item, null);
    content = (FrameLayout) item.findViewById(R.id.option_content);
    col = new OptionText(getContext(), R.string.setting_logout);
    content.addView(col);
    arrow = new OptionText(getContext(), R.string.chevronRight, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    FontManager.markAsIconContainer(arrow);
    arrow.setTextColor(getResources().getColor(R.color.darkGray));
    arrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
    content.addView(arrow);
    content.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AnimationModel.backgroundTransition((View) v.getParent());

        logout();
      }
    });
    rootLayout.addView(item);

    // Second section: the links open outside the app through Util.openLink, and the FAQ row
    // navigates inside the app.
    information = new Info(getContext(), R.string.setting_aboutUs);
    rootLayout.addView(information);

    item = inflater.inflate(R.layout.option_item, null);
    content = (FrameLayout) item.findViewById(R.id.option_content);
    col = new OptionText(getContext(), R.string.setting_facebookFans);
    content.addView(col);
    arrow = new OptionText(getContext(), R.string.chevronRight, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    FontManager.markAsIconContainer(arrow);
    arrow.setTextColor(getResources().getColor(R.color.darkGray));
    arrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
    content.addView(arrow);
    content.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AnimationModel.backgroundTransition((View) v.getParent());

        Util.openLink("https://www.facebook.com/examplepage");
      }
    });
    rootLayout.addView(item);

    item = inflater.inflate(R.layout.option_item, null);
    content = (FrameLayout) item.findViewById(R.id.option_content);
    col = new OptionText(getContext(), R.string.setting_mailTo);
    content.addView(col);
    arrow = new OptionText(getContext(), R.string.chevronRight, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    FontManager.markAsIconContainer(arrow);
    arrow.setTextColor(getResources().getColor(R.color.darkGray));
    arrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
    content.addView(arrow);
    content.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AnimationModel.backgroundTransition((View) v.getParent());

        Util.openLink("mailto:contact@mail.example");
      }
    });
    rootLayout.addView(item);

    item = inflater.inflate(R.layout.option_item, null);
    content = (FrameLayout) item.findViewById(R.id.option_content);
    col = new OptionText(getContext(), R.string.setting_visitUs);
    content.addView(col);
    arrow = new OptionText(getContext(), R.string.chevronRight, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    FontManager.markAsIconContainer(arrow);
    arrow.setTextColor(getResources().getColor(R.color.darkGray));
    arrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
    content.addView(arrow);
    content.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AnimationModel.backgroundTransition((View) v.getParent());

        Util.openLink("https://www.shop.example");
      }
    });
    rootLayout.addView(item);

    item = inflater.inflate(R.layout.option_item, null);
    content = (FrameLayout) item.findViewById(R.id.option_content);
    col = new OptionText(getContext(), R.string.setting_FAQ);
    content.addView(col);
    arrow = new OptionText(getContext(), R.string.chevronRight, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
    FontManager.markAsIconContainer(arrow);
    arrow.setTextColor(getResources().getColor(R.color.darkGray));
    arrow.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.unitFont);
    content.addView(arrow);
    content.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AnimationModel.backgroundTransition((View) v.getParent());

        Main.navigate("QnA", 1);
      }
    });
    rootLayout.addView(item);

    // Footer text fills the version format with AppInfo.appVersion and the stored hostId, which is
    // empty when none is saved.
    information = new Info(getContext(), String.format(getString(R.string.setting_version), AppInfo.appVersion, Main.localStorage.getString("hostId", "")));
    rootLayout.addView(information);
  }

  /**
   * Back is swallowed here, so this page can only be left through its menu rows.
   */
  @Override
  public void onBackPressed() {
    // restrict back press
  }
}
