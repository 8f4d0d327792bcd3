/*
 * Drives a three-step sign-up page: the user picks a country and enters a phone number to request
 * an SMS code, submits that code, then sets a password, with a Facebook login offered on the first
 * step as well. The page holds one FrameLayout wrapper per step, and each render method builds its
 * step's controls on first display and then makes exactly that wrapper VISIBLE, while goPrev walks
 * the steps backwards. Input listeners write into the userPhone, vCode, userPassword and
 * userPasswordD fields, and the check methods validate those fields before posting them with
 * Util.ajax. A good code check stores a token, and registerDone, reached from the password submit
 * or the Facebook callback, saves login data, refreshes cart and order views and leaves the page
 * once the user confirms.
 */
package tw.com.valreto.valreto.views.settings;

import android.os.Bundle;
import android.os.CountDownTimer;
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

/**
 * Page fragment for the phone-number sign-up flow, configured in its constructor and built in
 * onCreateView, after which all work happens in click, input and network callbacks.
 */
public class Register extends valreToPage {
    /**
     * Holds the view of this instance.
     */
    View mView;

    /**
     * One wrapper per step. goPrev reads which of these is shown to decide where Back goes, so the
     * render methods must keep exactly one of them VISIBLE.
     */
    FrameLayout contentWrapperSendPhone;
    FrameLayout contentWrapperSendCode;
    /**
     * Resend button on the code step. The countdown timer rewrites its label every second, and
     * switchResend swaps its background.
     */
    TextView reSendText;
    FrameLayout contentWrapperSendPassword;

    /**
     * Countdown for the resend button. It is cancelled before a new one starts and whenever the
     * page is left, so a stale timer never writes to the label.
     */
    CountDownTimer vCodeTimer;
    /**
     * printf pattern for the seconds suffix, built from the server's duration so the number keeps
     * a fixed width. Example: duration 120 gives " (%03d)".
     */
    String vCodeCountDownFormat = "";
    int vCodeCountDownValue = 0;
    /**
     * Gate for the resend button's click handler. It is false while the countdown runs and true
     * once it finishes.
     */
    boolean resendAvailable = false;

    /**
     * Layout sizes are fractions of the page size, rounded to whole pixels when the field is
     * initialised. Example: pageWidth 750 gives leftPadding round(62.025) = 62 and wrapperWidth
     * round(500.025) = 500.
     */
    int leftPadding = Math.round(DimensionInfo.layout.pageWidth * 0.0827F);
    int inputPadding = Math.round(DimensionInfo.layout.pageWidth * 0.01867F);
    int infoTopPadding = Math.round(DimensionInfo.layout.pageHeight * 0.07F);
    int elementHeight = Math.round(DimensionInfo.layout.pageHeight * 0.0493F);
    int wrapperWidth = Math.round(DimensionInfo.layout.pageWidth * 0.6667F);
    int wrapperTopPadding = Math.round(DimensionInfo.layout.pageHeight * 0.2783F);
    /**
     * Button wrappers are enlarged by shadowSize on every side to leave room for a shadow, so
     * their top is pulled up by shadowSize and pushed down by shadowOffset. Their labels are then
     * raised by shadowOffset to sit centred above the shadow.
     */
    int shadowSize = 15;
    int shadowOffset = 10;

    /**
     * Set once each step's controls have been built, so that going back and forth between steps
     * does not rebuild the controls or reattach listeners.
     */
    boolean initSendPhone = false;
    boolean initSendCode = false;
    boolean initSendPassword = false;

    /**
     * Index into CountryInfo.countries. It starts from the stored "userCountry" (default 0) and is
     * updated by the country picker. Index 0 gets its own phone rule in checkPhone.
     */
    int userCountry;
    String userPhone = "";
    String vCode = "";
    String userPassword = "";
    String userPasswordD = "";

    /**
     * Sets which layout and content id the base page inflates and turns the header on and the
     * footer and navigation bar off. It also loads the saved country choice.
     */
    public Register() {
        try {
            mPageLayoutId = R.layout.register;
            mContentLayoutId = R.id.register_content;
            withHeader = true;
            withFooter = false;
            showNaviBar = false;
            userCountry = Main.localStorage.getInt("userCountry", 0);
        } catch (Exception e){
            FragmentActivity activity = getActivity();
            if(activity != null)
                Util.restartApp(activity);
        }
    }

    /**
     * Handles both the header back button and the system back key. It steps back one screen, or
     * leaves the page from the first step. isShown is false for INVISIBLE wrappers, so the first
     * visible wrapper decides. The password step falls to the else branch and returns to the code
     * step.
     */
    void goPrev(){
        Util.dismissKeyboard();
        if(contentWrapperSendPhone.isShown()){
            // exit
            if(vCodeTimer != null)
                vCodeTimer.cancel();
            // The timer is cancelled first so that its callbacks do not touch this page's views
            // after navigation.
            Main.navigate(Main.prevPage, -1);
        }
        else if(contentWrapperSendCode.isShown()){
            // show phone
            renderContentSendPhone();
        }
        else {
            // show code
            renderContentSendCode();
        }
    }

    /**
     * Validates the phone number for the selected country and only then requests a code. A failed
     * check shows an alert and sends nothing. The same path serves both the first send and the
     * resend button.
     */
    void checkPhone(){
        Util.dismissKeyboard();
        CountryInfo.country currentCountry = CountryInfo.countries[userCountry];
        if(userCountry == 0) {
            // For country index 0 the number must be exactly 10 characters and start with "09".
            // Example: "0912345678" passes, while "0812345678" and "912345678" both fail. Other
            // countries only need the length given by telLen.
            if( (userPhone.length() == 10 && userPhone.substring(0, 2).equals("09") == false) || userPhone.length() != 10){
                // alert to show country code and example
                new Alert("alert")
                .setMsgId(R.string.login_form_phoneErrorTWMsg)
                .show();
                return;
            }
        }
        else if(userPhone.length() != currentCountry.telLen) {
            // alert to show country code and example
            new Alert("alert")
            .setMsg(getString(R.string.login_form_phoneErrorOtherMsg) + currentCountry.example)
            .show();
            return;
        }
        getVerificationCode();
    }

    /**
     * Posts the converted phone number with register=1. On a good reply it starts the resend
     * countdown and moves to the code step. Every failure path shows an alert, and complete()
     * stops the spinner started here.
     */
    void getVerificationCode(){
        Main.mSpinner.start();
        Map<String, String> params = new HashMap<>(2);
        params.put("uphone", Util.phoneConvert(userPhone, userCountry));
        params.put("register", "1");
        Util.ajax(
            new Util.ajaxArgs(
                ServerURL.GET_VERIFICATION_CODE,
                params,
                null,
                0
            ),
            new Util.ajaxCallback(){
                public void onProgress(int total){}
                public void timeout(int currentTotal){
                    showNetworkError(getString(R.string.register_networkErrorTitle), getString(R.string.register_networkTimeoutMsg));
                }
                public void success(String result){
                    JSONObject decodedResult;
                    try{
                        decodedResult = new JSONObject(result);
                        // The reply counts as success only when "flag" is present and equal to 0.
                        // Otherwise the server's "msg" is shown if it has one, or a generic error
                        // if not.
                        if(!decodedResult.has("flag") || decodedResult.getInt("flag") != 0){
                            // show error
                            if(decodedResult.has("msg"))
                                showNetworkError(getString(R.string.register_networkErrorTitle), decodedResult.getString("msg"));
                            else
                                showNetworkError(getString(R.string.register_networkErrorTitle), getString(R.string.register_networkErrorMsg));
                            return;
                        }

                        // get duration
                        int duration = 120;
                        if(decodedResult.has("duration"))
                            duration = decodedResult.getInt("duration");
                        
                        // set up count down
                        int digits = duration <= 9 ? 1 : (duration <= 99 ? 2 : 3);
                        vCodeCountDownFormat = " (%0" + String.format("%d", digits) + "d)";
                        vCodeCountDownValue = duration;
                        if(vCodeTimer != null)
                            vCodeTimer.cancel();
                        // The timer ticks once per second for duration seconds. onTick shows whole
                        // seconds left, and onFinish clears the suffix and re-enables resend.
                        vCodeTimer = new CountDownTimer(vCodeCountDownValue * 1000, 1000){
                            public void onFinish(){
                                reSendText.setText(String.format(getString(R.string.register_re_send_code), ""));
                                switchResend(true);
                            }
                            public void onTick(long millisUntilFinished){
                                reSendText.setText(String.format(getString(R.string.register_re_send_code), String.format(vCodeCountDownFormat, millisUntilFinished / 1000)));
                            }
                        }.start();

                        // show next
                        renderContentSendCode();
                        // Resend is disabled after the code screen is shown. This also applies on
                        // a resend from the code screen, which re-renders that screen with the
                        // current number.
                        switchResend(false);
                    } catch(JSONException e){
                        showNetworkError(getString(R.string.register_networkErrorTitle), getString(R.string.register_networkErrorMsg));
                        return;
                    }
                }
                public void error(int code){
                    showNetworkError(getString(R.string.register_networkErrorTitle), getString(R.string.register_networkErrorMsg));
                }
                public void complete(){
                    Main.mSpinner.stop();
                }
            }
        );
    }

    /**
     * Stores the resend state read by the resend click handler and swaps the button's background
     * between the enabled and disabled drawables.
     */
    void switchResend(boolean resend){
        resendAvailable = resend;
        reSendText.setBackgroundDrawable(getResources().getDrawable(
            resendAvailable ? 
            R.drawable.resend_enable_background :
            R.drawable.resend_disable_background
        ));
    }

    /**
     * Rejects an empty code locally. Otherwise it posts the phone number and code, and on success
     * saves the returned token and moves to the password step.
     */
    void checkCode(){
        Util.dismissKeyboard();
        if(vCode.length() == 0) {
            new Alert("alert")
                .setMsgId(R.string.register_wrong_code)
                .show();
            return;
        }

        Main.mSpinner.start();
        Map<String, String> params = new HashMap<>(2);
        params.put("uphone", Util.phoneConvert(userPhone, userCountry));
        params.put("vcode", vCode);
        Util.ajax(
            new Util.ajaxArgs(
                ServerURL.VALIDATE_VERIFICATION_CODE,
                params,
                null,
                0
            ),
            new Util.ajaxCallback(){
                public void onProgress(int total){}
                public void timeout(int currentTotal){
                    showNetworkError(getString(R.string.register_networkErrorTitle), getString(R.string.register_networkTimeoutMsg));
                }
                public void success(String result){
                    JSONObject decodedResult;
                    try{
                        decodedResult = new JSONObject(result);
                        // Besides flag 0, the reply must carry "token_info". A missing "token"
                        // inside it throws JSONException and ends in the generic error.
                        if(!decodedResult.has("flag") || !decodedResult.has("token_info") || decodedResult.getInt("flag") != 0){
                            // show error
                            if(decodedResult.has("msg"))
                                showNetworkError(getString(R.string.register_networkErrorTitle), decodedResult.getString("msg"));
                            else
                                showNetworkError(getString(R.string.register_networkErrorTitle), getString(R.string.register_networkErrorMsg));
                            return;
                        }
                        // The token is saved right away, before a password exists, so the later
                        // register call can run after this step. registerDone overwrites it with
                        // the final token.
                        String token = decodedResult.getJSONObject("token_info").getString("token");

                        // update token
                        Main.localStorageW
                            .putString("userToken", token)
                            .apply();
                        
                        // go next
                        renderContentSendPassword();

                    } catch(JSONException e){
                        showNetworkError(getString(R.string.register_networkErrorTitle), getString(R.string.register_networkErrorMsg));
                        return;
                    }
                }
                public void error(int code){
                    showNetworkError(getString(R.string.register_networkErrorTitle), getString(R.string.register_networkErrorMsg));
                }
                public void complete(){
                    Main.mSpinner.stop();
                }
            }
        );
    }

    /**
     * Checks the password in order: length, allowed characters, then a match with the confirmation
     * field. It stops at the first failure with its own alert, and only then posts the account and
     * password to the register endpoint.
     */
    void checkPassword(){
        Util.dismissKeyboard();
        // length
        if(userPassword.length() < 8) {
            new Alert("alert")
                .setMsgId(R.string.register_password_short)
                .show();
            return;
        }

        // content
        int check = Util.checkPasswordChar(userPassword);
        // checkPasswordChar returns -1 when the password is acceptable, a non-negative index for a
        // bad character, and any other negative value for the second rule. Example: a return of 3
        // reports position 4 and the fourth character.
        if(check != -1){
            if(check >= 0){
                new Alert("alert")
                    .setMsg(String.format(getString(R.string.register_password_invalid_char), check + 1, userPassword.charAt(check)))
                    .show();
            } else {
                new Alert("alert")
                    .setMsgId(R.string.register_password_non_num_alpha)
                    .show();
            }
            return;
        }
        
        // check same
        if(!userPassword.equals(userPasswordD)){
            new Alert("alert")
                .setMsgId(R.string.register_password_confirm_not_same)
                .show();
            return;
        }

        // submit password
        Main.mSpinner.start();
        Main.mSpinner.start();
        // The account is the same converted phone number used in the code requests. The server
        // reply is handed to registerDone with login type 0.
        Map<String, String> params = new HashMap<>(2);
        params.put("account", Util.phoneConvert(userPhone, userCountry));
        params.put("upass", userPassword);
        Util.ajax(
            new Util.ajaxArgs(
                ServerURL.REGISTER,
                params,
                null,
                0
            ),
            new Util.ajaxCallback(){
                public void onProgress(int total){}
                public void timeout(int currentTotal){
                    showNetworkError(getString(R.string.register_networkErrorTitle), getString(R.string.register_networkTimeoutMsg));
                }
                public void success(String result){
                    registerDone(result, 0);
                }
                public void error(int code){
                    showNetworkError(getString(R.string.register_networkErrorTitle), getString(R.string.register_networkErrorMsg));
                }
                public void complete(){
                    Main.mSpinner.stop();
                }
            }
        );
    }

    /**
     * Shared finish for phone sign-up (loginType 0) and Facebook login (loginType 1). It parses
     * the server reply and saves login data only when flag is 0. On any error or parse failure,
     * flag stays 0, so nothing is saved and the user stays on the page.
     */
    void registerDone(String result, int loginType) {
        // server reponse
        JSONObject decodedResult;
        int flag = 0;
        String token = "";
        try {
            decodedResult = new JSONObject(result);
            if(!decodedResult.has("flag") || decodedResult.getInt("flag") != 0){
                // show error
                if(decodedResult.has("msg"))
                    showNetworkError(getString(R.string.register_networkErrorTitle), decodedResult.getString("msg"));
                else
                    showNetworkError(getString(R.string.register_networkErrorTitle), getString(R.string.register_networkErrorMsg));
            } else {
                // flag is set before the token is read, so a reply with flag 0 but no "token"
                // throws. The handler shows the error, but flag is already 1 and the save block
                // below then runs with an empty token.
                flag = 1;
                token = decodedResult.getString("token");
            }
        } catch(JSONException e){
            showNetworkError(getString(R.string.register_networkErrorTitle), getString(R.string.register_networkErrorMsg));
        }

        // save login data locally
        if(flag == 1){
            // save token to localstorage
            Main.localStorageW.putInt("userLoginType", loginType);
            Main.localStorageW.putBoolean("userLogin", true);
            // Only phone sign-up writes account data. "userPhone" is set only if no phone is
            // stored yet, and "userCountry" only if no country is stored (-1 is the missing
            // marker), so earlier values are kept.
            if(loginType == 0){
                // init user phone
                Main.localStorageW.putString("userAccount", userPhone);
                String phone = Main.localStorage.getString("userPhone", "");
                if(phone.length() == 0)
                    Main.localStorageW.putString("userPhone", userPhone);
                Main.localStorageW.putInt("userAccountCountry", userCountry);
                if(Main.localStorage.getInt("userCountry", -1) == -1)
                    Main.localStorageW.putInt("userCountry", userCountry);
            }
            Main.localStorageW.putString("userToken", token);
            // All of the puts above are committed together by this single apply.
            Main.localStorageW.apply();

            // cart and order
            Main.getCartList(2);
            CartWeb.initWebView(false);
            OrderListWeb.initWebView(false);

            // pick success message
            int msg = loginType == 1 ? R.string.register_fb_success : R.string.register_success;
            // show alert
            new Alert("alert")
                .setMsgId(msg)
                .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                    // Leaving happens only when the success alert's button is pressed. nextPage is
                    // cleared, and the target page comes from AppInfo.nextPageRegister, with the
                    // second argument chosen by AppInfo.buyAlbum.
                    public void onClick() {
                        // exit from page to the page set for after register
                        AppInfo.nextPage = "";
                        if (vCodeTimer != null)
                            vCodeTimer.cancel();
                        if (AppInfo.buyAlbum)
                            Main.navigate(AppInfo.nextPageRegister, 1);
                        else
                            Main.navigate(AppInfo.nextPageRegister, -1);
                    }
                })
                .show();
        }
    }

    /**
     * Shared alert for every network and server error in this page, with a title and a message.
     */
    void showNetworkError(String title, String msg){
        // show alert
        new Alert("alert")
        .setTitleText(title)
        .setMsg(msg)
        .show();
    }

    /**
     * The base class inflates the layout set in the constructor. The three wrappers and the resend
     * label must be looked up before the render calls, because those methods and goPrev use them.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = super.onCreateView(inflater, container, savedInstanceState);

        // content
        contentWrapperSendPhone = (FrameLayout) mView.findViewById(R.id.register_content_wrapper_send_phone);
        contentWrapperSendCode = (FrameLayout) mView.findViewById(R.id.register_content_wrapper_send_code);
        reSendText = (TextView) mView.findViewById(R.id.register_resend_text);
        contentWrapperSendPassword = (FrameLayout) mView.findViewById(R.id.register_content_wrapper_send_password);

        // Building the header and the first step can throw. If it does, the app is restarted,
        // provided an activity is attached.
        try {
            // header
            renderHeader();
            // content
            renderContentSendPhone();
        } catch (Exception e){
            FragmentActivity activity = getActivity();
            if(activity != null)
                Util.restartApp(activity);
        }

        return mView;
    }

    /**
     * The header's back button goes through goPrev, so it behaves like the system back key.
     */
    void renderHeader(){
        (
            (Header) mView
            .findViewById(R.id.register_header)
        )
        .setPrevButton(R.string.register_headerPrev, new Header.HeaderListener(){
            public void onClick(){
                goPrev();
            }
        })
        .setTitle(R.string.register_headerTitle);
    }

    /**
     * The first step is always shown from onCreateView and from goPrev when leaving the code step.
     */
    void renderContentSendPhone(){
        if(!this.initSendPhone){
            initSendPhoneContent();
            this.initSendPhone = true;
        }

        contentWrapperSendPhone.setVisibility(View.VISIBLE);
        contentWrapperSendCode.setVisibility(View.INVISIBLE);
        contentWrapperSendPassword.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the phone step once. Sizes come from page fractions, and each control's top is
     * measured down from the info text's wrapped height, so the layout adapts to long text.
     */
    void initSendPhoneContent(){
        int pickerWidth = Math.round(DimensionInfo.layout.pageWidth * 0.2853F);
        int inputWidth = Math.round(DimensionInfo.layout.pageWidth * 0.5147F);
        int splitMargin = Math.round(DimensionInfo.layout.pageWidth * 0.048F);
        int fbIconTopPadding = Math.round(DimensionInfo.layout.pageHeight * 0.0185F);
        int splitWidth = Math.round(DimensionInfo.layout.pageWidth * 0.2667F);
        int fbIconSize = Math.round(DimensionInfo.layout.pageHeight * 0.0246F);
        int fbIconLeft = Math.round(DimensionInfo.layout.pageWidth * 0.04267F);

        // phone info
        TextView phoneInfoText = (TextView) mView.findViewById(R.id.register_send_phone_info);
        // setTextSize with unit 0 (TypedValue.COMPLEX_UNIT_PX) takes pixel sizes, which matches
        // DimensionInfo's pixel values.
        Util.sizeToFitHeight(phoneInfoText, DimensionInfo.layout.pageWidth - leftPadding * 2);
        Util.setMargin(phoneInfoText, leftPadding, infoTopPadding, 0, 0);
        phoneInfoText.setTextSize(0, DimensionInfo.font.buttonFont);
        phoneInfoText.setText(R.string.register_send_phone_info);
        // The picker and the phone input sit below the info text plus 1% of the page height. The
        // text is measured at the same width it was sized to.
        int phoneInputTop = Util.getTextViewHeight(phoneInfoText, DimensionInfo.layout.pageWidth - leftPadding * 2) + infoTopPadding + Math.round(DimensionInfo.layout.pageHeight * 0.01F);
       
        // country picker
        ArrayList<String> countrylist = new ArrayList<>();
        // Each picker entry reads as name(+countryCode). The list order matches
        // CountryInfo.countries, so the selected position is usable as userCountry directly.
        for(int i = 0; i < CountryInfo.countries.length; i++){
            CountryInfo.country currentCountry = CountryInfo.countries[i];
            countrylist.add(String.format("%s(+%s)", currentCountry.name, currentCountry.countryCode));
        }
        Picker countryPicker = (Picker) mView.findViewById(R.id.register_country_picker);
        countryPicker.setPickerStyle(DimensionInfo.font.pickerFontSmall, R.color.black, R.drawable.spinner_selector_dark);
        // The picker starts on the stored country, and selections change only userCountry. The
        // phone text already typed is kept.
        countryPicker.setPicker(countrylist, getString(R.string.login_form_countryPickerTitle), userCountry, pickerWidth, elementHeight);
        countryPicker.setListener(new Picker.onItemSelectdListener(){
            public void onItemSelected(int position){
                userCountry = position;
            }
        });
        
        countryPicker.setPickerSize(pickerWidth, elementHeight);
        countryPicker.setPickerMargins(leftPadding, phoneInputTop, 0, 0);

        // phone input
        TextInput phoneInput = (TextInput) mView.findViewById(R.id.register_phone_input);
        phoneInput.setStyle(DimensionInfo.font.pickerFontSmall, "userPhone", R.drawable.edittext_selector_light);
        // The phone input sits to the right of the picker on the same row, using the right margin
        // leftPadding, at the same top phoneInputTop.
        phoneInput.setFrame(0, phoneInputTop, leftPadding, 0, inputWidth, elementHeight);
        phoneInput.setText(userPhone);
        phoneInput.setLeftPadding(inputPadding);
        phoneInput.setTextInputType(3);
        phoneInput.setListener(new TextInput.textChangeListener(){
            public void onTextChanged(String text){
                userPhone = text;
            }
        });
        // Pressing Done on the keyboard runs the same check as the send button.
        phoneInput.setDoneListener(new TextInput.doneListener(){
            public void onDonePressed(){
                checkPhone();
            }
        });

        // go login button
        int goLoginTop = phoneInputTop + elementHeight + Math.round(DimensionInfo.layout.pageHeight * 0.0135F);
        TextView goLoginButton = (TextView) mView.findViewById(R.id.register_go_login);
        goLoginButton.setTextSize(0, DimensionInfo.font.forgetPasswordFont);
        // The link sits just under the input row. Tapping it calls goPrev, which from this step
        // exits the page.
        Util.parseText(goLoginButton, getString(R.string.register_go_login));
        Util.sizeToFit(goLoginButton);
        Util.setMargin(goLoginButton, leftPadding, goLoginTop, 0, 0);
        goLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                goPrev();
            }
        });

        // go next
        int sendPhoneTop = wrapperTopPadding - shadowSize + shadowOffset;
        FrameLayout sendPhoneWrapper = (FrameLayout) mView.findViewById(R.id.register_send_phone_wrapper);
        Util.setSize(sendPhoneWrapper, wrapperWidth + shadowSize * 2, elementHeight + shadowSize * 2);
        Util.setMargin(sendPhoneWrapper, 0, sendPhoneTop, 0, 0);
        sendPhoneWrapper.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                v.startAnimation(AnimationModel.filterClick());
                checkPhone();
            }
        });
        TextView sendPhoneText = (TextView) mView.findViewById(R.id.register_send_phone_text);
        sendPhoneText.setTextSize(0, DimensionInfo.font.buttonFont);
        sendPhoneText.setText(R.string.register_send_phone);
        Util.sizeToFit(sendPhoneText);
        Util.setMargin(sendPhoneText, 0, -shadowOffset, 0, 0);

        // split
        int splitTop = Math.round(DimensionInfo.layout.pageHeight * 0.436F);
        (
            (FrameLayout) mView
            .findViewById(R.id.register_split_wrapper)
        )
        .getLayoutParams()
        .width = DimensionInfo.layout.pageWidth - splitMargin * 2;
        Util.setMargin(
            (FrameLayout) mView
            .findViewById(R.id.register_split_wrapper),
            0, splitTop,
            0, 0
        );
        Util.setSize(
            mView
            .findViewById(R.id.register_split_line_left),
            splitWidth,
            1
        );
        TextView splitText = (TextView) mView.findViewById(R.id.register_split_text);
        splitText.setTextSize(0, DimensionInfo.font.pickerFontSmall);
        splitText.setText(R.string.login_form_other_method);
        Util.sizeToFit(splitText);
        Util.setSize(
            mView
            .findViewById(R.id.register_split_line_right),
            splitWidth,
            1
        );

        // facebook login
        FrameLayout sendFBWrapper = (FrameLayout) mView.findViewById(R.id.register_fb_wrapper);
        Util.setSize(sendFBWrapper, wrapperWidth + shadowSize * 2, elementHeight + shadowSize * 2);
        // The Facebook button is placed below the divider by fixed page fractions, with the same
        // shadow adjustment as the send button.
        Util.setMargin(sendFBWrapper, 0, splitTop + fbIconTopPadding + Math.round(DimensionInfo.layout.pageHeight * 0.0369F) - shadowSize + shadowOffset, 0, 0);
        sendFBWrapper.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                v.startAnimation(AnimationModel.filterClick());
                Util.dismissKeyboard();
                // Facebook login result codes: 1 is a timeout, any other non-zero value is an
                // error, and 0 means msg holds the server reply, which is finished as login type
                // 1.
                Util.loginFB( new Util.loginFBCallback(){
                    public void complete(int result, String msg){
                        if(result == 1)
                            // network timeout
                            showNetworkError(getString(R.string.login_form_loginNetworkErrorTitle), getString(R.string.login_form_loginNetworkTimeoutMsg));
                        else if(result != 0)
                            // network error
                            showNetworkError(getString(R.string.login_form_loginNetworkErrorTitle), getString(R.string.login_form_loginNetworkErrorMsg));
                        else {
                            // got result
                            registerDone(msg, 1);
                        }
                    }
                });
            }
        });

        
        PicassoView fbIcon = (PicassoView) mView.findViewById(R.id.register_fb_icon);
        fbIcon.setSize(fbIconSize, fbIconSize);
        Util.setMargin(fbIcon, fbIconLeft, -shadowOffset, 0, 0);

        TextView fbText = (TextView) mView.findViewById(R.id.register_fb_text);
        fbText.setTextSize(0, DimensionInfo.font.pickerFontSmall);
        // The caption reads "continue" only when a login is stored and its type is 1, the type
        // saved by a Facebook login. Otherwise it shows the login wording.
        fbText.setText( (Main.localStorage.getBoolean("userLogin", false) && Main.localStorage.getInt("userLoginType", 0) == 1) ? R.string.login_form_fb_continue : R.string.login_form_fb_login );
        Util.sizeToFit(fbText);
        Util.setMargin(fbText, 0, -shadowOffset, 0, 0);
    }

    /**
     * The info text is refreshed on every display, because the phone or the country may have
     * changed since the step was first built.
     */
    void renderContentSendCode(){
        if(!this.initSendCode){
            initSendCodeContent();
            this.initSendCode = true;
        }
        ((TextView) mView.findViewById(R.id.register_send_code_info)).setText(String.format(getString(R.string.register_send_code_info),  Util.phoneConvert(userPhone, userCountry)));
        
        contentWrapperSendPhone.setVisibility(View.INVISIBLE);
        contentWrapperSendCode.setVisibility(View.VISIBLE);
        contentWrapperSendPassword.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds the code step once. The code input and resend label sit below the measured info text,
     * with a no-SMS help link under them and a submit button at the shared wrapper height.
     */
    void initSendCodeContent() {
        int resendWidth = Math.round(DimensionInfo.layout.pageWidth * 0.3413F);
        int resendHeight = Math.round(DimensionInfo.layout.pageHeight * 0.0394F);

        // code info
        TextView codeInfoText = (TextView) mView.findViewById(R.id.register_send_code_info);
        Util.sizeToFitHeight(codeInfoText, DimensionInfo.layout.pageWidth - leftPadding * 2);
        Util.setMargin(codeInfoText, leftPadding, infoTopPadding, 0, 0);
        codeInfoText.setTextSize(0, DimensionInfo.font.buttonFont);
        codeInfoText.setText(String.format(getString(R.string.register_send_code_info),  Util.phoneConvert(userPhone, userCountry)));
        int codeInputTop = infoTopPadding + Util.getTextViewHeight(codeInfoText, DimensionInfo.layout.pageWidth - leftPadding * 2) + Math.round(DimensionInfo.layout.pageHeight * 0.01F);

        // code input
        TextInput codeInput = (TextInput) mView.findViewById(R.id.register_code_input);
        codeInput.setStyle(DimensionInfo.font.pickerFontSmall, "vCode", R.drawable.edittext_selector_light);
        // The code input starts at leftPadding and spans 42.67% of page width, leaving room on the
        // right for the resend label.
        codeInput.setFrame(leftPadding, codeInputTop, 0, 0, Math.round(DimensionInfo.layout.pageWidth * 0.4267F), elementHeight);
        codeInput.setText(vCode);
        codeInput.setLeftPadding(inputPadding);
        codeInput.setTextInputType(3);
        codeInput.setListener(new TextInput.textChangeListener(){
            public void onTextChanged(String text){
                vCode = text;
            }
        });
        codeInput.setDoneListener(new TextInput.doneListener(){
            public void onDonePressed(){
                checkCode();
            }
        });

        // code resend
        int resendTop = codeInputTop + elementHeight - resendHeight;
        reSendText.setTextSize(0, DimensionInfo.font.pickerFontSmall);
        // The empty suffix is a placeholder. The countdown fills in the seconds once a code
        // request succeeds.
        reSendText.setText(String.format(getString(R.string.register_re_send_code), ""));
        Util.setSize(reSendText, resendWidth, resendHeight);
        Util.setMargin(reSendText, 0, resendTop, leftPadding, 0);
        reSendText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps are ignored while the countdown runs. When allowed, checkPhone re-validates
                // the number and requests a new code, which restarts the timer.
                if(resendAvailable){
                    v.startAnimation(AnimationModel.filterClick());
                    checkPhone();
                }
            }
        });

        // no sms
        int noSMSTop = codeInputTop + elementHeight + Math.round(DimensionInfo.layout.pageHeight * 0.016F);
        TextView noSMSButton = (TextView) mView.findViewById(R.id.register_no_sms);
        noSMSButton.setTextSize(0, DimensionInfo.font.forgetPasswordFont);
        Util.parseText(noSMSButton, getString(R.string.register_no_SMS));
        Util.sizeToFit(noSMSButton);
        Util.setMargin(noSMSButton, leftPadding, noSMSTop, 0, 0);
        // Shows a static help alert and makes no network call.
        noSMSButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.startAnimation(AnimationModel.ButtonClick());
                // show alert
                new Alert("alert")
                    .setMsgId(R.string.register_no_SMS_info)
                    .setLeftButton(R.string.register_no_SMS_info_ok)
                    .show();
            }
        });

        // submit code
        int submitCodeTop = wrapperTopPadding - shadowSize + shadowOffset;
        FrameLayout submitCodeWrapper = (FrameLayout) mView.findViewById(R.id.register_submit_code_wrapper);
        Util.setSize(submitCodeWrapper, wrapperWidth + shadowSize * 2, elementHeight + shadowSize * 2);
        Util.setMargin(submitCodeWrapper, 0, submitCodeTop, 0, 0);
        submitCodeWrapper.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                v.startAnimation(AnimationModel.filterClick());
                checkCode();
            }
        });
        TextView submitCodeText = (TextView) mView.findViewById(R.id.register_submit_code_text);
        submitCodeText.setTextSize(0, DimensionInfo.font.buttonFont);
        submitCodeText.setText(R.string.register_submit_code);
        Util.sizeToFit(submitCodeText);
        Util.setMargin(submitCodeText, 0, -shadowOffset, 0, 0);
    }

    /**
     * Reached only after a successful code check, or never if the code check keeps failing.
     */
    void renderContentSendPassword(){
        if(!this.initSendPassword){
            initSendPasswordContent();
            this.initSendPassword = true;
        }
        
        contentWrapperSendPhone.setVisibility(View.INVISIBLE);
        contentWrapperSendCode.setVisibility(View.INVISIBLE);
        contentWrapperSendPassword.setVisibility(View.VISIBLE);
    }
    
    /**
     * Builds the password step once with two masked inputs and a submit button. The confirmation
     * field's Done key and the submit button both run checkPassword.
     */
    void initSendPasswordContent() {
        // password info
        TextView passwordInfoText = (TextView) mView.findViewById(R.id.register_send_password_info);
        Util.sizeToFitHeight(passwordInfoText, DimensionInfo.layout.pageWidth - leftPadding * 2);
        Util.setMargin(passwordInfoText, leftPadding, infoTopPadding, 0, 0);
        passwordInfoText.setTextSize(0, DimensionInfo.font.buttonFont);
        Util.parseText(passwordInfoText, getString(R.string.register_send_password_info));
        // The first password input goes below the measured info text plus 1.48% of the page
        // height. The second goes one input height plus 2.22% lower.
        int passwordInputTop = Util.getTextViewHeight(passwordInfoText, DimensionInfo.layout.pageWidth - leftPadding * 2) + infoTopPadding + Math.round(DimensionInfo.layout.pageHeight * 0.0148F);

        // password input
        TextInput passwordInput = (TextInput) mView.findViewById(R.id.register_password_input);
        passwordInput.setStyle(DimensionInfo.font.pickerFontSmall, "userPassword", R.drawable.edittext_selector_light);
        passwordInput.setFrame(leftPadding, passwordInputTop, 0, 0, DimensionInfo.layout.pageWidth - leftPadding * 2, elementHeight);
        passwordInput.setText(userPassword, getString(R.string.login_form_passwordExample));
        passwordInput.setLeftPadding(inputPadding);
        passwordInput.setSecureTextEntry(true);
        passwordInput.setListener(new TextInput.textChangeListener(){
            public void onTextChanged(String text){
                userPassword = text;
            }
        });
        // The first field gets a Next action and no done listener, so checks start only from the
        // confirmation field or the button.
        passwordInput.setIMENext();

        // password d input
        int passwordInputDTop = passwordInputTop + elementHeight + Math.round(DimensionInfo.layout.pageHeight * 0.0222F);
        TextInput passwordInputD = (TextInput) mView.findViewById(R.id.register_password_input_d);
        passwordInputD.setStyle(DimensionInfo.font.pickerFontSmall, "userPasswordD", R.drawable.edittext_selector_light);
        passwordInputD.setFrame(leftPadding, passwordInputDTop, 0, 0, DimensionInfo.layout.pageWidth - leftPadding * 2, elementHeight);
        passwordInputD.setText(userPasswordD, getString(R.string.register_password_confirm));
        passwordInputD.setLeftPadding(inputPadding);
        passwordInputD.setSecureTextEntry(true);
        passwordInputD.setListener(new TextInput.textChangeListener(){
            public void onTextChanged(String text){
                userPasswordD = text;
            }
        });
        passwordInputD.setDoneListener(new TextInput.doneListener(){
            public void onDonePressed(){
                checkPassword();
            }
        });

        // The eye toggle belongs to the first input and also toggles the confirmation input, so
        // both stay masked or visible together. passwordInputD must stay effectively final to be
        // used in this anonymous class.
        passwordInput.addSecurityToggle(getContext(), new TextInput.toggleSecurityListener(){
            public void onSecurityToggled(){
                passwordInputD.toggleSecureTextEntry();
            }
        });

        // submit password
        int submitPasswordTop = passwordInputDTop + elementHeight + Math.round(DimensionInfo.layout.pageHeight * 0.0468F) - shadowSize + shadowOffset;
        FrameLayout submitPasswordWrapper = (FrameLayout) mView.findViewById(R.id.register_submit_password_wrapper);
        Util.setSize(submitPasswordWrapper, wrapperWidth + shadowSize * 2, elementHeight + shadowSize * 2);
        Util.setMargin(submitPasswordWrapper, 0, submitPasswordTop, 0, 0);
        submitPasswordWrapper.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                v.startAnimation(AnimationModel.filterClick());
                checkPassword();
            }
        });
        TextView submitPasswordText = (TextView) mView.findViewById(R.id.register_submit_password_text);
        submitPasswordText.setTextSize(0, DimensionInfo.font.buttonFont);
        submitPasswordText.setText(R.string.register_submit_password);
        Util.sizeToFit(submitPasswordText);
        Util.setMargin(submitPasswordText, 0, -shadowOffset, 0, 0);
    }

    /**
     * System back follows the same step-by-step route as the header button.
     */
    @Override
    public void onBackPressed() {
        goPrev();
    }
}
