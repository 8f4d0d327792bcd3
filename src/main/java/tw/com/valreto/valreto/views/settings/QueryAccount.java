/*
 * Runs a three-step password reset screen: the user enters a phone number, then an SMS
 * verification code, then a new password twice. Three panels share one layout, and each render
 * method shows one panel and hides the other two, building that panel's views only the first time
 * it is shown. Input listeners copy typed text into fields, the check methods validate those
 * fields and post them to the server, and each success callback moves to the next panel. The code
 * step stores a token, the password step saves the user as logged in and refreshes the cart and
 * order views, and one countdown timer shared across steps controls when a new code may be
 * requested.
 */
package tw.com.valreto.valreto.views.settings;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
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
import tw.com.valreto.valreto.components.Picker;
import tw.com.valreto.valreto.components.TextInput;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.CountryInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.valreToPage;
import tw.com.valreto.valreto.views.order.OrderListWeb;
import tw.com.valreto.valreto.views.shopcart.CartWeb;

/**
 * A page with a header and no footer or navigation bar, whose step state lives entirely in
 * instance fields that listeners write and check methods read.
 */
public class QueryAccount extends valreToPage {

    /**
     * Panel containers; the render methods leave one VISIBLE and two INVISIBLE, and goPrev works
     * out the current step by asking which one is shown.
     */
    FrameLayout contentWrapperSendPhone;
    FrameLayout contentWrapperSendCode;
    FrameLayout contentWrapperSendPassword;
    TextView reSendText;

    /**
     * Suffix format built from the server's duration, for example " (%03d)" for 120 seconds, so
     * every tick has the same digit width.
     */
    String vCodeCountDownFormat = "";
    int vCodeCountDownValue = 0;
    /**
     * True only after the countdown has finished; the resend label ignores taps while this is
     * false.
     */
    boolean resendAvailable = false;
    /**
     * The single active countdown; it is cancelled before a replacement starts and before leaving
     * the page, so no old timer keeps writing the label.
     */
    CountDownTimer vCodeTimer;

    /**
     * Sizes are fractions of the page size rounded to pixels, and they are computed when the
     * object is built, so DimensionInfo must be filled by then; with a page width of 750,
     * leftPadding is round(62.025) = 62 and wrapperWidth is round(500.025) = 500.
     */
    int leftPadding = Math.round(DimensionInfo.layout.pageWidth * 0.0827F);
    int inputPadding = Math.round(DimensionInfo.layout.pageWidth * 0.01867F);
    int infoTopPadding = Math.round(DimensionInfo.layout.pageHeight * 0.07F);
    int elementHeight = Math.round(DimensionInfo.layout.pageHeight * 0.0493F);

    int wrapperWidth = Math.round(DimensionInfo.layout.pageWidth * 0.6667F);
    int wrapperTopPadding = Math.round(DimensionInfo.layout.pageHeight * 0.2783F);

    /**
     * Each submit wrapper is enlarged by shadowSize on every side and moved down by shadowOffset,
     * and its label is moved up by shadowOffset.
     */
    int shadowSize = 15;
    int shadowOffset = 10;
    View mView;

    /**
     * Index into CountryInfo.countries; 0 selects the special ten-digit rule in checkPhone.
     */
    int userCountry;
    /**
     * Set once a panel's views have been laid out, so showing that panel again does not rebuild
     * it.
     */
    boolean initSendPhone, initSendCode, initSendPassword;
    /**
     * Copies of the text inputs; userPasswordD is the confirmation entry that checkPassword
     * compares with userPassword.
     */
    String userPhone, vCode, userPassword, userPasswordD;

    public QueryAccount() {

        try {

            mPageLayoutId = R.layout.query_account;
            mContentLayoutId = R.id.query_account_content;
            withHeader = true;
            withFooter = false;
            showNaviBar = false;

            //params
            initSendPhone = false;
            initSendCode = false;
            initSendPassword = false;

            // Preselect the country last stored under userAccountCountry, which queryAccountDone
            // writes, with index 0 when nothing is stored.
            userCountry = Main.localStorage.getInt("userAccountCountry", 0);
            userPhone = "";
            vCode = "";
            userPassword = "";
            userPasswordD = "";

        } catch (Exception e) {
            // If setup throws, the app is restarted, but only when an activity is attached.
            FragmentActivity currentActivity = this.getActivity();
            if (currentActivity != null) {
                Util.restartApp(currentActivity);
            }
        }

    }

    /**
     * Steps back one panel, from password to code or from code to phone; on the phone panel it
     * leaves the page, cancelling the timer first so the countdown stops.
     */
    void goPrev() {
        Util.dismissKeyboard();
        if (contentWrapperSendPhone.isShown()) {
            if (vCodeTimer != null) {
                vCodeTimer.cancel();
            }
            Main.navigate(Main.prevPage, -1);
        } else if (contentWrapperSendCode.isShown()) {
            renderContentSendPhone();
        } else {
            renderContentSendCode();
        }

    }

    /**
     * Validates the phone number for the chosen country and requests a code only when it passes;
     * the resend label also calls this.
     */
    void checkPhone() {

        Util.dismissKeyboard();

        // current is read only in the non-zero branch, for telLen and the example number.
        CountryInfo.country current = CountryInfo.countries[userCountry];

        //check phone
        if (userCountry == 0) { //台灣

            // Rejects the number unless it is exactly 10 characters and starts with 09: 0912345678
            // passes, 0812345678 fails on the prefix and 091234567 fails on the length. substring
            // is reached only when the length is 10, so short input cannot throw.
            if (userPhone.length() == 10 && !userPhone.substring(0, 2).equals("09") || userPhone.length() != 10) {
                Alert alert = new Alert("alert")
                        .setMsgId(R.string.login_form_phoneErrorTWMsg);
                alert.show();
                return;
            }


        } else {

            // Other countries only have the length checked against telLen, and the error message
            // includes that country's example number.
            if (userPhone.length() != current.telLen) {
                Alert alert = new Alert("alert")
                        .setMsg(getString(R.string.login_form_phoneErrorOtherMsg) + current.example);
                alert.show();
                return;
            }

        }

        getVerificationCode();

    }

    /**
     * Posts the converted phone number; on flag 0 it starts the resend countdown, switches to the
     * code panel and disables resend.
     */
    void getVerificationCode() {

        Main.mSpinner.start();
        Map<String, String> params = new HashMap<>(1);
        params.put("uphone", Util.phoneConvert(userPhone, userCountry));

        Util.ajax(new Util.ajaxArgs(ServerURL.GET_VERIFICATION_CODE, params, null, 0), new Util.ajaxCallback() {

            @Override
            public void onProgress(int percent) {

            }

            @Override
            public void timeout(int n) {

                showNetworkError(QueryAccount.this.getString(R.string.register_networkErrorTitle), QueryAccount.this.getString(R.string.register_networkTimeoutMsg));

            }

            @Override
            public void error(int n) {

                showNetworkError(QueryAccount.this.getString(R.string.register_networkErrorTitle), QueryAccount.this.getString(R.string.register_networkErrorMsg));

            }

            @Override
            public void success(String data) {


                try {

                    JSONObject json = new JSONObject(data);
                    if (json.has("flag") && json.getInt("flag") == 0) {

                        //count down
                        int tmpCountDownValue;
                        // The countdown length in seconds comes from duration and falls back to
                        // 120.
                        if (json.has("duration")) {
                            tmpCountDownValue = json.getInt("duration");
                        } else {
                            tmpCountDownValue = 120;
                        }

                        int tmpCountDownLength;
                        // The digit count sets the zero padding: a 45-second duration gives "
                        // (%02d)", so 9 seconds shows " (09)"; 120 gives " (%03d)", so 65 shows "
                        // (065)". Durations above 999 are padded to at least three digits.
                        if (tmpCountDownValue <= 9) {
                            tmpCountDownLength = 1;
                        } else if (tmpCountDownValue <= 99) {
                            tmpCountDownLength = 2;
                        } else {
                            tmpCountDownLength = 3;
                        }

                        vCodeCountDownFormat = " (%0" + String.format("%d", tmpCountDownLength) + "d)";
                        vCodeCountDownValue = tmpCountDownValue;

                        // Cancel any earlier timer, so a repeated request leaves only one
                        // countdown updating the label.
                        if (vCodeTimer != null) {
                            vCodeTimer.cancel();
                        }
                        // Ticks once a second for duration*1000 ms, and each tick puts the
                        // remaining whole seconds into the resend text through the padded suffix.
                        vCodeTimer = new CountDownTimer(vCodeCountDownValue * 1000, 1000) {

                            @Override
                            public void onTick(long millisUntilFinished) {

                                reSendText.setText(String.format(getString(R.string.register_re_send_code), String.format(vCodeCountDownFormat, millisUntilFinished / 1000)));

                            }

                            @Override
                            public void onFinish() {

                                // When time runs out, the suffix is cleared and resend is enabled
                                // again.
                                reSendText.setText(String.format(getString(R.string.register_re_send_code), ""));
                                switchResend(true);

                            }


                        }.start();

                        // renderContentSendCode also rewrites the info line with the converted
                        // number that was just used.
                        renderContentSendCode();

                        // Resend stays disabled until the timer's onFinish enables it.
                        switchResend(false);

                    } else if (json.has("msg")) {

                        // A server message is shown as it is when present; otherwise a generic
                        // network error is shown.
                        showNetworkError(QueryAccount.this.getString(R.string.register_networkErrorTitle), json.getString("msg"));

                    } else {

                        showNetworkError(QueryAccount.this.getString(R.string.register_networkErrorTitle), QueryAccount.this.getString(R.string.register_networkErrorMsg));

                    }


                } catch (JSONException e) {

                    // Malformed JSON, or a flag that is not an integer, ends up here.
                    showNetworkError(QueryAccount.this.getString(R.string.register_networkErrorTitle), QueryAccount.this.getString(R.string.register_networkErrorMsg));

                }


            }

            @Override
            public void complete() {
                // Stops the spinner that was started at the beginning of this method.
                Main.mSpinner.stop();

            }


        });

    }

    /**
     * Records whether resend is allowed and swaps the label background to match; the label's click
     * handler reads resendAvailable.
     */
    void switchResend(boolean to) {

        resendAvailable = to;
        reSendText.setBackgroundDrawable(getResources().getDrawable(
                (resendAvailable) ? R.drawable.resend_enable_background : R.drawable.resend_disable_background
        ));

    }

    /**
     * Only checks that some code was typed, then sends the phone number and code to be validated.
     */
    void checkCode() {
        Util.dismissKeyboard();

        //check code
        if (vCode.length() == 0) {

            Alert alert = new Alert("alert")
                    .setMsgId(R.string.register_wrong_code);
            alert.show();
            return;
        }

        Main.mSpinner.start();
        Map<String, String> params = new HashMap<>(2);
        params.put("uphone", Util.phoneConvert(userPhone, userCountry));
        params.put("vcode", vCode);

        Util.ajax(new Util.ajaxArgs(ServerURL.VALIDATE_VERIFICATION_CODE, params, null, 0), new Util.ajaxCallback() {

            @Override
            public void onProgress(int percent) {

            }

            @Override
            public void timeout(int n) {

                showNetworkError(QueryAccount.this.getString(R.string.register_networkErrorTitle), QueryAccount.this.getString(R.string.register_networkTimeoutMsg));

            }

            @Override
            public void error(int n) {

                showNetworkError(QueryAccount.this.getString(R.string.register_networkErrorTitle), QueryAccount.this.getString(R.string.register_networkErrorMsg));

            }

            @Override
            public void success(String data) {

                try {

                    JSONObject json = new JSONObject(data);
                    // Success needs both flag 0 and token_info; a flag of 0 without token_info
                    // falls through to the msg or generic branch.
                    if (json.has("flag") && json.has("token_info") && json.getInt("flag") == 0) {

                        //flag 0
                        JSONObject token_info = json.getJSONObject("token_info");

                        String tmpToken = token_info.getString("token");
                        // The token is saved under userToken right away, before the password step
                        // starts.
                        Main.localStorageW.putString("userToken", tmpToken).apply();


                        renderContentSendPassword();

                    } else if (json.has("msg")) {

                        showNetworkError(QueryAccount.this.getString(R.string.register_networkErrorTitle), json.getString("msg"));

                    } else {

                        showNetworkError(QueryAccount.this.getString(R.string.register_networkErrorTitle), QueryAccount.this.getString(R.string.register_networkErrorMsg));

                    }


                } catch (JSONException e) {

                    showNetworkError(QueryAccount.this.getString(R.string.register_networkErrorTitle), QueryAccount.this.getString(R.string.register_networkErrorMsg));

                }


            }

            @Override
            public void complete() {

                Main.mSpinner.stop();

            }


        });

    }

    /**
     * The local checks run in order: length of at least 8, allowed characters, then a matching
     * confirmation; the first failure shows an alert and stops.
     */
    void checkPassword() {
        Util.dismissKeyboard();

        if (userPassword.length() < 8) {

            Alert alert = new Alert("alert")
                    .setMsgId(R.string.register_password_short);
            alert.show();

            return;

        }

        // A result of -1 counts as acceptable, zero or more is treated as the index of a rejected
        // character, and any other negative value shows the letters-and-digits message.
        int checkIdx = Util.checkPasswordChar(userPassword);
        if (checkIdx != -1) {

            if (checkIdx >= 0) {

                // The position is shown one-based: index 3 is reported as position 4 together with
                // the character at index 3.
                Alert alert = new Alert("alert")
                        .setMsg(String.format(getString(R.string.register_password_invalid_char), (checkIdx + 1), userPassword.charAt(checkIdx)));
                alert.show();
            } else {
                Alert alert = new Alert("alert")
                        .setMsgId(R.string.register_password_non_num_alpha);
                alert.show();

            }


            return;

        }

        if (!userPassword.equals(userPasswordD)) {
            Alert alert = new Alert("alert")
                    .setMsgId(R.string.register_password_confirm_not_same);
            alert.show();

            return;
        }

        Main.mSpinner.start();

        Main.mSpinner.start();
        Map<String, String> params = new HashMap<>(2);
        params.put("account", Util.phoneConvert(userPhone, userCountry));
        params.put("new_upass", userPassword);

        // Flag 0 ends the flow through queryAccountDone; every other outcome uses the same error
        // handling as the earlier steps.
        Util.ajax(new Util.ajaxArgs(ServerURL.MODIFY_PASSWORD, params, null, 0), new Util.ajaxCallback() {

            @Override
            public void onProgress(int percent) {

            }

            @Override
            public void timeout(int n) {

                showNetworkError(QueryAccount.this.getString(R.string.register_networkErrorTitle), QueryAccount.this.getString(R.string.register_networkTimeoutMsg));

            }

            @Override
            public void error(int n) {

                showNetworkError(QueryAccount.this.getString(R.string.register_networkErrorTitle), QueryAccount.this.getString(R.string.register_networkErrorMsg));

            }

            @Override
            public void success(String data) {

                try {

                    JSONObject json = new JSONObject(data);
                    if (json.has("flag") && json.getInt("flag") == 0) {

                        queryAccountDone();

                    } else if (json.has("msg")) {

                        showNetworkError(QueryAccount.this.getString(R.string.register_networkErrorTitle), json.getString("msg"));

                    } else {

                        showNetworkError(QueryAccount.this.getString(R.string.register_networkErrorTitle), QueryAccount.this.getString(R.string.register_networkErrorMsg));

                    }


                } catch (JSONException e) {

                    showNetworkError(QueryAccount.this.getString(R.string.register_networkErrorTitle), QueryAccount.this.getString(R.string.register_networkErrorMsg));

                }


            }

            @Override
            public void complete() {

                Main.mSpinner.stop();

            }


        });
    }

    /**
     * Saves the user as logged in with this phone number, writes userPhone and userCountry only
     * when they are absent, refreshes the cart and order web views, and leaves the page once the
     * success alert is confirmed.
     */
    void queryAccountDone() {

        Main.localStorageW.putInt("userLoginType", 0);
        Main.localStorageW.putBoolean("userLogin", true);
        Main.localStorageW.putString("userAccount", userPhone);

        // An empty stored userPhone counts as absent, and so does a stored userCountry of -1.
        if (Main.localStorage.getString("userPhone", "").length() == 0) {
            Main.localStorageW.putString("userPhone", userPhone);
        }

        // This key is always overwritten, and the constructor reads it to preselect the country
        // next time.
        Main.localStorageW.putInt("userAccountCountry", userCountry);
        if (Main.localStorage.getInt("userCountry", -1) == -1) {
            Main.localStorageW.putInt("userCountry", userCountry);
        }

        // One apply commits all of the puts above together.
        Main.localStorageW.apply();

        // cart and order
        Main.getCartList(2);
        CartWeb.initWebView(false);
        OrderListWeb.initWebView(false);

        Alert alert = new Alert("alert")
                .setMsgId(R.string.modify_password_success).setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        // Cancel before navigating away so the countdown stops updating the label.
                        if (vCodeTimer != null) {
                            vCodeTimer.cancel();
                        }
                        Main.navigate(Main.prevPage, -1);

                    }
                });
        alert.show();

    }

    /**
     * Shared alert for server and network failures, showing a title and a message.
     */
    void showNetworkError(String t, String m) {

        Alert alert = new Alert("alert")
                .setTitleText(t)
                .setMsg(m);
        alert.show();

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The wrappers and the resend label must be looked up before renderContentSendPhone runs,
        // because it sets the wrappers' visibility.
        mView = super.onCreateView(inflater, container, savedInstanceState);

        contentWrapperSendPhone = (FrameLayout) mView.findViewById(R.id.query_account_content_wrapper_send_phone);
        contentWrapperSendCode = (FrameLayout) mView.findViewById(R.id.query_account_content_wrapper_send_code);
        // This is the same view as the resendText local in initSendCodeContent; the timer and
        // switchResend use this field.
        reSendText = (TextView) mView.findViewById(R.id.query_account_resend_text);
        contentWrapperSendPassword = (FrameLayout) mView.findViewById(R.id.query_account_content_wrapper_send_password);

        try {

            // A failure in either render step restarts the app when an activity is attached.
            renderHeader();
            //content
            renderContentSendPhone();


        } catch (Exception e) {
            FragmentActivity currentActivity = this.getActivity();
            if (currentActivity != null) {
                Util.restartApp(currentActivity);
            }
        }

        return mView;
    }

    void renderHeader() {
        //header
        Header ele = (Header) mView.findViewById(R.id.query_account_header);
        // The header back button uses the same step-back path as the system back key.
        ele.setPrevButton(R.string.query_account_headerPrev, new Header.HeaderListener() {
            @Override
            public void onClick() {
                goPrev();
            }
        }).setTitle(R.string.query_account_headerTitle);

    }


    /**
     * Builds the phone panel once, then shows it and hides the other two.
     */
    void renderContentSendPhone() {

        if (!initSendPhone) {

            initSendPhoneContent();

            initSendPhone = true;
        }

        contentWrapperSendPhone.setVisibility(View.VISIBLE);
        contentWrapperSendCode.setVisibility(View.INVISIBLE);
        contentWrapperSendPassword.setVisibility(View.INVISIBLE);

    }

    /**
     * Lays out the info text, then a row holding the country picker and phone input, then the send
     * button; the picker and the input share one top offset.
     */
    void initSendPhoneContent() {

        int pickerWidth = Math.round(DimensionInfo.layout.pageWidth * 0.2853F);
        int textInputWidth = Math.round(DimensionInfo.layout.pageWidth * 0.5147F);

        TextView sendPhoneInfo = (TextView) mView.findViewById(R.id.query_account_send_phone_info);
        Util.sizeToFitHeight(sendPhoneInfo, DimensionInfo.layout.pageWidth - leftPadding * 2);
        Util.setMargin(sendPhoneInfo, leftPadding, infoTopPadding, 0, 0);
        sendPhoneInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.buttonFont);
        sendPhoneInfo.setText(R.string.register_send_phone_info);

        // The row's top is the info top, plus the measured info height, plus 1% of the page
        // height, so longer info text pushes the row down.
        int countryPickerTopPadding = infoTopPadding + Util.getTextViewHeight(sendPhoneInfo, DimensionInfo.layout.pageWidth - leftPadding * 2) + Math.round(DimensionInfo.layout.pageHeight * 0.01F);

        //set countries
        ArrayList<String> list = new ArrayList<>();
        CountryInfo.country current;
        // Entries are added in array order, so the picker's selected index is the same index
        // checkPhone uses to look up the country.
        for (int i = 0; i < CountryInfo.countries.length; i++) {
            current = CountryInfo.countries[i];
            list.add(String.format("%s(+%s)", current.name, current.countryCode));
        }


        Picker countryPicker = (Picker) mView.findViewById(R.id.query_account_country_picker);
        countryPicker.setPickerStyle(DimensionInfo.font.pickerFontSmall, R.color.black, R.drawable.spinner_selector_dark);
        countryPicker.setPicker(list, getString(R.string.login_form_countryPickerTitle), userCountry, pickerWidth, elementHeight);
        countryPicker.setListener(new Picker.onItemSelectdListener() {
            @Override
            public void onItemSelected(int val) {
                QueryAccount.this.userCountry = val;
            }
        });
        countryPicker.setPickerSize(pickerWidth, elementHeight);
        countryPicker.setPickerMargins(leftPadding, countryPickerTopPadding, 0, 0);


        TextInput phoneInput = (TextInput) mView.findViewById(R.id.query_account_phone_input);
        phoneInput.setStyle(DimensionInfo.font.pickerFontSmall, "userPhone", R.drawable.edittext_selector_light);
        phoneInput.setFrame(0, countryPickerTopPadding, leftPadding, 0, textInputWidth, elementHeight);
        phoneInput.setText(userPhone);
        phoneInput.setLeftPadding(inputPadding);
        phoneInput.setTextInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String text) {

                QueryAccount.this.userPhone = text;
            }
        });
        phoneInput.setDoneListener(new TextInput.doneListener() {
            @Override
            public void onDonePressed() {
                checkPhone();

            }
        });

        // Button top is wrapperTopPadding - shadowSize + shadowOffset, so 300, 15 and 10 give 295;
        // the size adds shadowSize on both sides, so a 500 by 40 face becomes 530 by 70.
        int tmpShadowOffset = wrapperTopPadding - shadowSize + this.shadowOffset;
        FrameLayout sendPhoneWrapper = (FrameLayout) mView.findViewById(R.id.query_account_send_phone_wrapper);
        Util.setSize(sendPhoneWrapper, wrapperWidth + shadowSize * 2, elementHeight + shadowSize * 2);
        Util.setMargin(sendPhoneWrapper, 0, tmpShadowOffset, 0, 0);
        // A tap plays the click animation and runs the same check as the keyboard's done key.
        sendPhoneWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.startAnimation(AnimationModel.filterClick());

                checkPhone();

            }
        });

        TextView submitText = (TextView) mView.findViewById(R.id.query_account_send_phone_text);
        submitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.buttonFont);
        submitText.setText(R.string.register_send_phone);
        Util.sizeToFit(submitText);
        Util.setMargin(submitText, 0, -shadowOffset, 0, 0);


    }

    /**
     * Builds the code panel once, but the info line is rewritten every time the panel is shown,
     * because the phone number or country may have changed since the first build.
     */
    void renderContentSendCode() {

        if (!initSendCode) {

            initSendCodeContent();

            initSendCode = true;
        }
        ((TextView) mView.findViewById(R.id.query_account_send_code_info)).setText(String.format(getString(R.string.register_send_code_info), Util.phoneConvert(userPhone, userCountry)));

        contentWrapperSendPhone.setVisibility(View.INVISIBLE);
        contentWrapperSendCode.setVisibility(View.VISIBLE);
        contentWrapperSendPassword.setVisibility(View.INVISIBLE);

    }


    void initSendCodeContent() {

        int resendWidth = Math.round(DimensionInfo.layout.pageWidth * 0.3413F);
        int resendHeight = Math.round(DimensionInfo.layout.pageHeight * 0.0394F);

        TextView sendCodeInfo = (TextView) mView.findViewById(R.id.query_account_send_code_info);
        Util.sizeToFitHeight(sendCodeInfo, DimensionInfo.layout.pageWidth - leftPadding * 2);
        Util.setMargin(sendCodeInfo, leftPadding, infoTopPadding, 0, 0);
        sendCodeInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.buttonFont);
        sendCodeInfo.setText(String.format(getString(R.string.register_send_code_info), Util.phoneConvert(userPhone, userCountry)));

        // The code input starts below the measured info text plus 1% of the page height.
        int tmpTopPadding = infoTopPadding + Util.getTextViewHeight(sendCodeInfo, DimensionInfo.layout.pageWidth - leftPadding * 2);


        tmpTopPadding += Math.round(DimensionInfo.layout.pageHeight * 0.01F);
        TextInput codeInput = (TextInput) mView.findViewById(R.id.query_account_code_input);
        codeInput.setStyle(DimensionInfo.font.pickerFontSmall, "vCode", R.drawable.edittext_selector_light);
        codeInput.setFrame(leftPadding, tmpTopPadding, 0, 0, Math.round(DimensionInfo.layout.pageWidth * 0.4267F), elementHeight);
        codeInput.setText(vCode);
        codeInput.setLeftPadding(inputPadding);
        codeInput.setTextInputType(InputType.TYPE_CLASS_PHONE);
        codeInput.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String text) {

                QueryAccount.this.vCode = text;
            }
        });
        codeInput.setDoneListener(new TextInput.doneListener() {
            @Override
            public void onDonePressed() {
                checkCode();

            }
        });

        // Moving down by elementHeight and then up by resendHeight puts the label's bottom edge
        // level with the input's bottom edge; an input at top 200 with height 40 and a label
        // height of 30 places the label at 210.
        tmpTopPadding += elementHeight;

        tmpTopPadding -= resendHeight;

        TextView resendText = (TextView) mView.findViewById(R.id.query_account_resend_text);
        resendText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.pickerFontSmall);
        resendText.setText(String.format(getString(R.string.register_re_send_code), ""));
        Util.setSize(resendText, resendWidth, resendHeight);
        Util.setMargin(resendText, 0, tmpTopPadding, leftPadding, 0);

        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Taps are ignored until the countdown ends; an accepted tap repeats the phone
                // check, which requests a new code and restarts the timer.
                if (resendAvailable) {

                    view.startAnimation(AnimationModel.filterClick());

                    checkPhone();

                }

            }
        });

        tmpTopPadding += resendHeight;

        // The no-SMS link sits below the resend label with a gap of 1.6% of the page height.
        tmpTopPadding += Math.round(DimensionInfo.layout.pageHeight * 0.0160F);

        TextView noSms = (TextView) mView.findViewById(R.id.query_account_no_sms);
        noSms.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.forgetPasswordFont);
        Util.parseText(noSms, this.getString(R.string.register_no_SMS));
        Util.sizeToFit(noSms);
        Util.setMargin(noSms, leftPadding, tmpTopPadding, 0, 0);

        // Only shows an explanatory alert; the step does not change.
        noSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.startAnimation(AnimationModel.ButtonClick());

                Alert alert = new Alert("alert")
                        .setMsgId(R.string.register_no_SMS_info).setLeftButton(R.string.register_no_SMS_info_ok);
                alert.show();


            }
        });


        // The submit button ignores the stacked offsets above and uses the same fixed top as the
        // phone panel's button.
        tmpTopPadding = wrapperTopPadding - shadowSize + this.shadowOffset;
        FrameLayout submitWrapper = (FrameLayout) mView.findViewById(R.id.query_account_submit_code_wrapper);
        Util.setSize(submitWrapper, wrapperWidth + shadowSize * 2, elementHeight + shadowSize * 2);
        Util.setMargin(submitWrapper, 0, tmpTopPadding, 0, 0);
        submitWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.startAnimation(AnimationModel.filterClick());

                checkCode();

            }
        });

        TextView submitText = (TextView) mView.findViewById(R.id.query_account_submit_code_text);
        submitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.buttonFont);
        submitText.setText(R.string.register_submit_code);
        Util.sizeToFit(submitText);
        Util.setMargin(submitText, 0, -shadowOffset, 0, 0);


    }

    /**
     * Builds the password panel once, then shows it and hides the other two.
     */
    void renderContentSendPassword() {

        if (!initSendPassword) {

            initSendPasswordContent();

            initSendPassword = true;
        }

        contentWrapperSendPhone.setVisibility(View.INVISIBLE);
        contentWrapperSendCode.setVisibility(View.INVISIBLE);
        contentWrapperSendPassword.setVisibility(View.VISIBLE);

    }


    /**
     * Stacks the info text, password field, confirmation field and submit button, each top worked
     * out from the previous bottom plus a gap that is a fraction of the page height.
     */
    void initSendPasswordContent() {

        //content send password
        TextView sendPasswordInfo = (TextView) mView.findViewById(R.id.query_account_send_password_info);
        Util.sizeToFitHeight(sendPasswordInfo, DimensionInfo.layout.pageWidth - leftPadding * 2);
        Util.setMargin(sendPasswordInfo, leftPadding, infoTopPadding, 0, 0);
        sendPasswordInfo.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.buttonFont);
        Util.parseText(sendPasswordInfo, this.getString(R.string.register_send_password_info));

        int tmpTopPadding = infoTopPadding + Util.getTextViewHeight(sendPasswordInfo, DimensionInfo.layout.pageWidth - leftPadding * 2);
        tmpTopPadding += Math.round(DimensionInfo.layout.pageHeight * 0.0148F);

        TextInput passwordInput = (TextInput) mView.findViewById(R.id.query_account_password_input);
        passwordInput.setStyle(DimensionInfo.font.pickerFontSmall, "userPassword", R.drawable.edittext_selector_light);
        passwordInput.setFrame(leftPadding, tmpTopPadding, 0, 0, DimensionInfo.layout.pageWidth - leftPadding * 2, elementHeight);
        passwordInput.setText(userPassword, this.getString(R.string.login_form_passwordExample));
        passwordInput.setLeftPadding(inputPadding);
        passwordInput.setSecureTextEntry(true);
        passwordInput.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String text) {

                QueryAccount.this.userPassword = text;
            }
        });
        // The password field's keyboard action moves to the next field, and only the confirmation
        // field's done key submits.
        passwordInput.setIMENext();

        tmpTopPadding += elementHeight;

        tmpTopPadding += Math.round(DimensionInfo.layout.pageHeight * 0.0222F);

        TextInput passwordInputD = (TextInput) mView.findViewById(R.id.query_account_password_input_d);
        passwordInputD.setStyle(DimensionInfo.font.pickerFontSmall, "userPasswordD", R.drawable.edittext_selector_light);
        passwordInputD.setFrame(leftPadding, tmpTopPadding, 0, 0, DimensionInfo.layout.pageWidth - leftPadding * 2, elementHeight);
        passwordInputD.setText(userPasswordD, getString(R.string.register_password_confirm));
        passwordInputD.setLeftPadding(inputPadding);
        passwordInputD.setSecureTextEntry(true);
        passwordInputD.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String text) {

                QueryAccount.this.userPasswordD = text;

            }
        });
        passwordInputD.setDoneListener(new TextInput.doneListener() {
            @Override
            public void onDonePressed() {
                checkPassword();

            }
        });

        // The visibility toggle is attached to the first field, and it also flips secure entry on
        // the confirmation field.
        passwordInput.addSecurityToggle(getContext(), new TextInput.toggleSecurityListener() {
            @Override
            public void onSecurityToggled() {

                passwordInputD.toggleSecureTextEntry();
            }
        });

        tmpTopPadding += elementHeight;

        tmpTopPadding += Math.round(DimensionInfo.layout.pageHeight * 0.0468F);

        // The same shadow adjustment as the other buttons, applied to a top that follows the
        // confirmation field.
        tmpTopPadding = tmpTopPadding - shadowSize + this.shadowOffset;
        FrameLayout submitWrapper = (FrameLayout) mView.findViewById(R.id.query_account_submit_password_wrapper);
        Util.setSize(submitWrapper, wrapperWidth + shadowSize * 2, elementHeight + shadowSize * 2);
        Util.setMargin(submitWrapper, 0, tmpTopPadding, 0, 0);
        submitWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                view.startAnimation(AnimationModel.filterClick());

                checkPassword();

            }
        });

        TextView submitText = (TextView) mView.findViewById(R.id.query_account_submit_password_text);
        submitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.buttonFont);
        submitText.setText(R.string.register_submit_password);
        Util.sizeToFit(submitText);
        Util.setMargin(submitText, 0, -shadowOffset, 0, 0);

    }


    /**
     * The system back key uses the same step-back path as the header button.
     */
    @Override
    public void onBackPressed() {

        goPrev();

    }

}
