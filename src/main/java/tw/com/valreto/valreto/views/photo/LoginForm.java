/*
 * Runs a phone-and-password login page and also offers a Facebook login, then stores the resulting
 * session in shared storage and moves to a follow-up page. The constructor pre-fills the country
 * index and phone from Main.localStorage, and setType decides nextPage from its argument and the
 * AppInfo flags. onCreateView builds the header and form, and the form's listeners copy what the
 * user types into userCountry, userPhone and userPassword. The login button or the keyboard Done
 * key runs loginCheck, then performLogin, then the network callback, then loginSuccess and
 * showLoginResult; the Facebook button feeds loginSuccess directly. goPrev and showLoginResult
 * read nextPage, which only setType assigns, so setType must run before either is reached.
 */
package tw.com.valreto.valreto.views.photo;

import android.os.Bundle;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.Header;
import tw.com.valreto.valreto.components.PicassoView;
import tw.com.valreto.valreto.components.Picker;
import tw.com.valreto.valreto.components.TextInput;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.CountryInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.valreToPage;
import tw.com.valreto.valreto.views.order.OrderListWeb;
import tw.com.valreto.valreto.views.shopcart.CartWeb;

public class LoginForm extends valreToPage {
    /**
     * Page to open after a successful login; assigned in setType and possibly replaced by
     * AppInfo.nextPage when the success alert is dismissed.
     */
    String nextPage;

    /**
     * Root view returned by super.onCreateView; renderHeader and renderContent look up every child
     * through it, so it must be set before they run.
     */
    View mView;

    /**
     * Index into CountryInfo.countries, kept equal to the picker position; index 0 gets the
     * ten-digit "09" phone rule in loginCheck, the others a length check.
     */
    int userCountry;
    /**
     * Kept in sync with the phone field by its text listener, so validation and the request read
     * this field rather than the view.
     */
    String userPhone;
    String userPassword;

    /**
     * Starts as "P" and is overwritten by setType; setType branches on its argument, not on this
     * field.
     */
    String mType;

    String parseError;

    /**
     * Sets the page layout ids and chrome flags, and reads the saved country index and account
     * from storage so a returning user sees them pre-filled. The password always starts empty. If
     * anything here throws, the app is restarted when an activity is attached.
     */
    public LoginForm() {
        try {
            this.mPageLayoutId = R.layout.login_form;
            this.mContentLayoutId = R.id.login_form_content;
            this.withHeader = true;
            this.withFooter = false;
            this.showNaviBar = false;

            this.userCountry = Main.localStorage.getInt("userAccountCountry", 0);
            this.userPhone = Main.localStorage.getString("userAccount", "");
            this.userPassword = "";

            this.mType = "P";
        } catch (Exception e) {
            FragmentActivity parent = this.getActivity();
            if (parent != null)
                Util.restartApp(parent);
        }
    }

    /**
     * Type "P" leads to "OrderFill" when AppInfo.buyAlbum is set and to "ImagePreview" otherwise.
     * Any other type leads to "ProductIntroduction" only when AppInfo.nextPage already names it,
     * and to "Setting" otherwise. For example, type "S" with AppInfo.nextPage "" gives "Setting".
     * type and AppInfo.nextPage must be non-null, because equals and length are called on them.
     */
    public void setType(String type) {
        this.mType = type;

        if (type.equals("P")) {
            if (AppInfo.buyAlbum) {
                nextPage = "OrderFill";
            } else {
                nextPage = "ImagePreview";
            }
        } else {
            if (AppInfo.nextPage.equals("ProductIntroduction")) {
                nextPage = "ProductIntroduction";
            } else {
                nextPage = "Setting";
            }
        }
        // Registration inherits the pending AppInfo.nextPage target when one exists, otherwise the
        // page just chosen, so that a user who registers instead of logging in ends up on the same
        // page.
        if(AppInfo.nextPage.length() == 0 ) {
            AppInfo.nextPageRegister = nextPage;
        } else {
            AppInfo.nextPageRegister = AppInfo.nextPage;
        }
    }

    /**
     * Leaves the login page without logging in and picks the target by priority: a failed token
     * goes to Setting, then the nextPage chosen by setType, then ChooseAlbum when buying an album,
     * otherwise Setting.
     */
    void goPrev() {
        // dismiss keyboard
        Util.dismissKeyboard();
        // Drops any pending target so a later login does not jump to a page meant for this
        // abandoned attempt.
        AppInfo.nextPage = "";
        if (AppInfo.tokenFailed == true) {
            Main.navigate("Setting", -1);
            // The flag is cleared after use so the Setting redirect happens only once per token
            // failure.
            AppInfo.tokenFailed = false;
        } else if (nextPage.equals("ImagePreview")) {
            // back to preview page
            Main.navigate("ImagePreview", -1);
        } else if (nextPage.equals("ProductIntroduction")) {
            Main.navigate("ProductIntroduction", -1);
        } else if (AppInfo.buyAlbum) {
            Main.navigate("ChooseAlbum", -1);
        } else {
            Main.navigate("Setting", -1);
        }
    }

    /**
     * Validates the form in order and stops at the first failure, showing an alert; performLogin
     * runs only when every check passes.
     */
    void loginCheck() {
        // dismiss keyboard
        Util.dismissKeyboard();

        // phone check
        CountryInfo.country country = CountryInfo.countries[this.userCountry];
        // For index 0 the condition reduces to rejecting anything other than ten characters
        // starting with "09". For example, "0912345678" passes, while "0812345678" and the
        // nine-character "912345678" are rejected. The country is looked up before this check, so
        // userCountry must be a valid index.
        if(userCountry == 0) {
            if((userPhone.length() == 10 && userPhone.substring(0, 2).equals("09") == false) || userPhone.length() != 10) {
                new Alert("alert")
                        .setMsgId(R.string.login_form_phoneErrorTWMsg)
                        .show();
                return;
            }
        } else if(userPhone.length() != country.telLen) {
            new Alert("alert")
                    .setMsg(getString(R.string.login_form_phoneErrorOtherMsg) + country.example)
                    .show();
            return;
        }

        // password length check
        if(userPassword.length() == 0) {
            new Alert("alert")
                    .setMsgId(R.string.login_form_passwordEmpty)
                    .show();
            return;
        }

        performLogin();
    }

    /**
     * Starts the spinner, which only the complete callback stops, and posts the converted account,
     * the password and type "0" to the member-token URL. A server reply goes to loginSuccess with
     * login type 0; timeouts and transport errors show separate alerts, and progress events are
     * ignored.
     */
    void performLogin() {
        // start loading spinner
        Main.mSpinner.start();

        String url = ServerURL.GET_MEMBER_TOKEN;
        Map<String, String> data = new HashMap<>(3);
        data.put("account", Util.phoneConvert(userPhone, userCountry));
        data.put("upass", userPassword);
        data.put("type", "0");
        Util.ajaxArgs args = new Util.ajaxArgs(url, data, null, 0);
        Util.ajax(args, new Util.ajaxCallback() {
            @Override
            public void success(String result) {
                loginSuccess(result, 0);
            }

            @Override
            public void timeout(int index) {
                showNetworkError(
                        R.string.login_form_loginNetworkErrorTitle,
                        R.string.login_form_loginNetworkTimeoutMsg
                );
            }

            @Override
            public void error(int index) {
                // show network error
                showNetworkError(
                        R.string.login_form_loginNetworkErrorTitle,
                        R.string.login_form_loginNetworkErrorMsg
                );
            }

            @Override
            public void complete() {
                // stop loading spinner
                Main.mSpinner.stop();
            }

            @Override
            public void onProgress(int progress) {
            }
        });
    }

    void showNetworkError (int titleId, int msgId) {
        // show network error
        new Alert("alert")
                .setTitleId(titleId)
                .setMsgId(msgId)
                .show();
    }

    /**
     * The isAdded guard drops replies that arrive after the page is detached, because getString
     * would throw at that point. The reply counts as a success only when "flag" exists and equals
     * 0; then "token" is read. On failure the server's "msg" is shown when present, otherwise a
     * generic failure text. A JSONException clears msg and token.
     */
    void loginSuccess (String result, int type) {
        if (! isAdded()) return;

        boolean success = false;
        String msg = "";
        String token = "";

        try {
            JSONObject response = new JSONObject(result);
            success = response.has("flag") && response.getInt("flag") == 0;
            if (success) {
                token = response.getString("token");
                success = true;
            } else {
                if (response.has("msg")) {
                    msg = response.getString("msg");
                } else {
                    success = false;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            msg = "";
            token = "";
        }

        // login success
        if (success) {
            // token update
            msg = getString(R.string.login_form_loginSuccessP);
            // All puts go through localStorageW and are committed together by the single apply
            // below. Login type 0 is written by the phone path and 1 by the Facebook path, and
            // renderContent reads it back.
            Main.localStorageW.putInt("userLoginType", type);
            Main.localStorageW.putBoolean("userLogin", true);
            if (type == 0) {
                Main.localStorageW.putString("userAccount", userPhone);
                // userPhone and userCountry are filled only when absent, so profile values saved
                // earlier are not overwritten by the login account.
                if (Main.localStorage.getString("userPhone", "").length() == 0)
                    Main.localStorageW.putString("userPhone", userPhone);
                Main.localStorageW.putInt("userAccountCountry", userCountry);
                if (Main.localStorage.getInt("userCountry", -1) == -1)
                    Main.localStorageW.putInt("userCountry", userCountry);
            }
            Main.localStorageW.putString("userToken", token);
            Main.localStorageW.apply();

            // After storing the token, refreshes the cart list and rebuilds the cart and order web
            // views so they pick up the new session.
            Main.getCartList(2);

            // cart and order
            CartWeb.initWebView(false);
            OrderListWeb.initWebView(false);
        } else {
            if (msg.length() == 0)
                msg = getString(R.string.login_form_loginFail);
            // A failed attempt marks the user as logged out, even if a previous session was
            // stored.
            Main.localStorageW.putBoolean("userLogin", false).apply();
        }
        showLoginResult("", msg, success);
    }

    /**
     * Only a successful result navigates when OK is pressed; a failure just closes the alert so
     * the user can retry. In album-buying mode nextPage is used as set by setType. Otherwise a
     * pending AppInfo.nextPage takes priority and is cleared, so it is used only once.
     */
    void showLoginResult (String title, String msg, final boolean isSuccess){
        new Alert("alert")
                .setTitleText(title)
                .setMsg(msg)
                .setLeftButton(R.string.alert_ok, new Alert.AlertJListener () {
                    @Override
                    public void onClick () {
                        if (isSuccess) {
                            if (AppInfo.buyAlbum) {
                                Main.navigate(nextPage,1);
                            } else {
                                if (AppInfo.nextPage.length() > 0) {
                                    nextPage = AppInfo.nextPage;
                                    AppInfo.nextPage = "";
                                }
                                Main.navigate(nextPage,-1);
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Builds the header, then the form. Tapping the empty content area hides the keyboard. Any
     * exception while rendering restarts the app instead of showing a half-built page.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        mView = super.onCreateView(inflater, container, savedInstanceState);
        try {
            // setup header
            renderHeader();

            // setup
            renderContent();

            // remove focus
            mView.findViewById(R.id.login_form_content).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.dismissKeyboard();
                }
            });
        } catch (Exception e) {
            FragmentActivity parent = this.getActivity();
            if (parent != null)
                Util.restartApp(parent);
        }
        return mView;
    }

    /**
     * The left button runs goPrev, the same as the back key; the right button hides the keyboard
     * and opens the QnA page.
     */
    void renderHeader () {
        // get view
        Header header = mView.findViewById(R.id.login_form_header);

        // header
        header.setPrevButton(R.string.login_form_headerPrev, new Header.HeaderListener() {
            @Override
            public void onClick () {
                // go back
                goPrev();
            }
        })
                .setTitle(R.string.login_form_headerTitle)
                .setNextButton(R.string.qna, new Header.HeaderListener() {
                    @Override
                    public void onClick () {
                        // dismiss keyboard
                        Util.dismissKeyboard();

                        Main.navigate("QnA",1);
                    }
                });
    }

    /**
     * Every size and offset is a fraction of DimensionInfo.layout page size, so the form scales
     * with the screen. For example, with pageWidth 750, PH_MARGIN is round(62.025) = 62, PICKER_W
     * is round(213.975) = 214 and INPUT_W is round(386.025) = 386. The variable row tracks the top
     * offset of each block as it is placed.
     */
    void renderContent () {
        // content
        FrameLayout content = mView.findViewById(R.id.login_form_content);

        // offsets
        int PH_MARGIN   = Math.round(DimensionInfo.layout.pageWidth * 0.0827f);
        int ROW_MARGIN  = Math.round(DimensionInfo.layout.pageHeight * 0.0727f);
        int X_PADDING   = Math.round(DimensionInfo.layout.pageWidth * 0.01867f);
        int ROW_HEIGHT  = Math.round(DimensionInfo.layout.pageHeight * 0.0493f);
        int PICKER_W    = Math.round(DimensionInfo.layout.pageWidth * 0.2853f);
        int INPUT_W     = Math.round(DimensionInfo.layout.pageWidth * 0.5147f);
        int BUTTON_W    = Math.round(DimensionInfo.layout.pageWidth * 0.6667f);

        int SPLIT_PH_MARGIN     = Math.round(DimensionInfo.layout.pageWidth * 0.048f);
        int SPLIT_ROW_MARGIN    = Math.round(DimensionInfo.layout.pageHeight * 0.0185f);
        int SPLIT_LINE_W        = Math.round(DimensionInfo.layout.pageWidth * 0.2667f);

        int FB_ICON_SIZE    = Math.round(DimensionInfo.layout.pageHeight * 0.0246f);
        int FB_ICON_PH      = Math.round(DimensionInfo.layout.pageWidth * 0.04267f);

        // country list
        ArrayList<String> countries = new ArrayList<>();
        // Labels are built in the order of CountryInfo.countries, for example "name(+code)", so a
        // picker index can be stored directly as userCountry.
        for (int i = 0; i < CountryInfo.countries.length; i++) {
            CountryInfo.country country = CountryInfo.countries[i];
            countries.add(String.format("%s(+%s)", country.name, country.countryCode));
        }

        int row;

        // country
        Picker countryList = content.findViewById(R.id.login_form_country_picker);
        countryList.setPickerStyle(DimensionInfo.font.pickerFontSmall, R.color.black, R.drawable.spinner_selector_dark);
        countryList.setPicker(countries, getString(R.string.login_form_countryPickerTitle), this.userCountry, PICKER_W, ROW_HEIGHT);
        countryList.setListener(new Picker.onItemSelectdListener(){
            @Override
            public void onItemSelected(int index) {
                userCountry = index;
            }
        });
        countryList.setPickerSize(PICKER_W, ROW_HEIGHT);
        countryList.setPickerMargins(PH_MARGIN, ROW_MARGIN, 0, 0);

        // phone
        TextInput phone = content.findViewById(R.id.login_form_phone_input);
        phone.setStyle(DimensionInfo.font.pickerFontSmall, "userPhone", R.drawable.edittext_selector_light);
        // The phone field uses the same top offset, ROW_MARGIN, as the country picker, so the two
        // share one row.
        phone.setFrame(0, ROW_MARGIN, PH_MARGIN, 0, INPUT_W, ROW_HEIGHT);
        phone.setText(this.userPhone, getString(R.string.login_form_phoneExample));
        phone.setLeftPadding(X_PADDING);
        phone.setIMENext();
        phone.setTextInputType(InputType.TYPE_CLASS_PHONE);
        // Each edit is copied into userPhone, which loginCheck and loginSuccess read.
        phone.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String userPhone) {
                LoginForm.this.userPhone = userPhone;
            }
        });

        // password
        row = ROW_MARGIN + ROW_HEIGHT + Math.round(DimensionInfo.layout.pageHeight * 0.0148f);
        TextInput password = content.findViewById(R.id.login_form_password_input);
        password.setStyle(DimensionInfo.font.pickerFontSmall, "userPassword", R.drawable.edittext_selector_light);
        password.setFrame_2(PH_MARGIN, row, DimensionInfo.layout.pageWidth - (PH_MARGIN * 2), ROW_HEIGHT);
        password.setText(this.userPassword, getString(R.string.login_form_passwordExample));
        password.setLeftPadding(X_PADDING);
        password.setSecureTextEntry(true);
        password.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String userPassword) {
                LoginForm.this.userPassword = userPassword;
            }
        });
        password.addSecurityToggle(getContext(), null);
        // The keyboard Done key on the password field submits the form, just like the login
        // button.
        password.setDoneListener(new TextInput.doneListener() {
            @Override
            public void onDonePressed() {
                loginCheck();
            }
        });

        // query password button
        row += ROW_HEIGHT;
        TextView queryPassword = content.findViewById(R.id.login_form_forget_password);
        queryPassword.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.forgetPasswordFont);
        Util.parseText(queryPassword, getString(R.string.login_form_queryPassword));
        Util.sizeToFit(queryPassword);
        Util.setMargin(queryPassword, 0, row + Math.round(DimensionInfo.layout.pageHeight * 0.0037f), PH_MARGIN, 0);
        queryPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start animation
                v.startAnimation(AnimationModel.ButtonClick());

                // dismiss keyboard
                Util.dismissKeyboard();

                Main.navigate("QueryAccount",1);
            }
        });

        // login button
        row += Math.round(DimensionInfo.layout.pageHeight * 0.0714f) - 15 + 10;
        FrameLayout btn = content.findViewById(R.id.login_form_login_wrapper);
        Util.setSize(btn, BUTTON_W + 30, ROW_HEIGHT + 30);
        Util.setMargin(btn, 0, row, 0, 0);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start animation
                v.startAnimation(AnimationModel.filterClick());

                // login check
                loginCheck();
            }
        });
        TextView lab = content.findViewById(R.id.login_form_login_text);
        lab.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.buttonFont);
        lab.setText(R.string.login_form_login);
        Util.sizeToFit(lab);
        Util.setMargin(lab, 0, -10, 0, 0);

        // register button
        row += ROW_HEIGHT + Math.round(DimensionInfo.layout.pageHeight * 0.0357f) - 15 + 10;
        btn = content.findViewById(R.id.login_form_register_wrapper);
        Util.setSize(btn, BUTTON_W + 30, ROW_HEIGHT + 30);
        Util.setMargin(btn, 0, row, 0, 0);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start animation
                v.startAnimation(AnimationModel.filterClick());

                // dismiss keyboard
                Util.dismissKeyboard();

                Main.navigate("Register",1);
            }
        });
        lab = content.findViewById(R.id.login_form_register_text);
        lab.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.buttonFont);
        lab.setText(R.string.login_form_register);
        Util.sizeToFit(lab);
        Util.setMargin(lab, 0, -10, 0, 0);

        // split
        row = Math.round(DimensionInfo.layout.pageHeight * 0.436f);
        FrameLayout split = content.findViewById(R.id.login_form_split_wrapper);
        split.getLayoutParams().width = DimensionInfo.layout.pageWidth - (SPLIT_PH_MARGIN * 2);
        Util.setMargin(split, 0, row, 0, 0);
        Util.setSize(content.findViewById(R.id.login_form_split_line_left), SPLIT_LINE_W, 1);
        lab = content.findViewById(R.id.login_form_split_text);
        lab.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.pickerFontSmall);
        lab.setText(R.string.login_form_other_method);
        Util.sizeToFit(lab);
        Util.setSize(content.findViewById(R.id.login_form_split_line_right), SPLIT_LINE_W, 1);

        // fb button
        row += SPLIT_ROW_MARGIN + Math.round(DimensionInfo.layout.pageHeight * 0.0369f) - 15 + 10;
        btn = content.findViewById(R.id.login_form_fb_wrapper);
        Util.setSize(btn, BUTTON_W + 30, ROW_HEIGHT + 30);
        Util.setMargin(btn, 0, row, 0, 0);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start animation
                v.startAnimation(AnimationModel.filterClick());

                // dismiss keyboard
                Util.dismissKeyboard();

                // The Facebook result uses signal 0 for success, which goes to loginSuccess with
                // login type 1; 1 means timeout, and any other value shows the general network
                // error. No spinner is started or stopped on this path.
                Util.loginFB(new Util.loginFBCallback() {
                    @Override
                    public void complete(int signal, String result) {
                        switch (signal) {
                            case 0:
                                // success
                                loginSuccess(result, 1);
                                break;
                            case 1:
                                // timeout
                                showNetworkError(
                                        R.string.login_form_loginNetworkErrorTitle,
                                        R.string.login_form_loginNetworkTimeoutMsg
                                );
                                break;
                            default:
                                // error
                                showNetworkError(
                                        R.string.login_form_loginNetworkErrorTitle,
                                        R.string.login_form_loginNetworkErrorMsg
                                );
                                break;
                        }
                    }
                });
            }
        });
        PicassoView fbIcon = content.findViewById(R.id.login_form_fb_icon);
        fbIcon.setSize(FB_ICON_SIZE, FB_ICON_SIZE);
        Util.setMargin(fbIcon, FB_ICON_PH, -10, 0, 0);
        lab = content.findViewById(R.id.login_form_fb_text);
        lab.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.pickerFontSmall);
        // The label offers to continue only when the stored session is logged in and was created
        // through login type 1.
        if(Main.localStorage.getBoolean("userLogin", false) == true  && Main.localStorage.getInt("userLoginType", 0) == 1) {
            lab.setText(R.string.login_form_fb_continue);
        } else {
            lab.setText(R.string.login_form_fb_login);
        }
        Util.sizeToFit(lab);
        Util.setMargin(lab, 0, -10, 0, 0);

        // terms and privacy
        TextView terms = content.findViewById(R.id.login_form_terms_and_privacy);
        // Setting LinkMovementMethod lets the link spans in the parsed terms text respond to taps.
        // The block is anchored by a bottom margin instead of the row offset.
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        terms.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.termsAndPrivacyFont);
        Util.parseText(terms, getString(R.string.login_form_terms_and_privacy));
        Util.sizeToFit(terms);
        Util.setMargin(terms, 0, 0, 0, Math.round(DimensionInfo.layout.pageHeight * 0.0443f));
    }

    /**
     * The system back key behaves exactly like the header's previous button.
     */
    @Override
    public void onBackPressed(){
        goPrev();
    }
}
