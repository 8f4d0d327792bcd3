/*
 * Lets the user set a new password for the account read from Util.getUserAccount(0).
 * renderContentSendPassword lays out an info text, two secure inputs and a submit button from
 * DimensionInfo ratios, and the inputs' listeners copy their text into userPassword and
 * userPasswordD. The confirm field's done key or the button runs checkPassword. That method checks
 * length, characters and match, then posts the account and new password to
 * ServerURL.MODIFY_PASSWORD. A reply with flag 0 stores the login state and returns to the
 * previous page; any other result shows an alert and stays on the page.
 */
package tw.com.valreto.valreto.views.settings;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.Header;
import tw.com.valreto.valreto.components.TextInput;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.valreToPage;

public class ModifyPassword extends valreToPage {
    View mView = null;

    /**
     * Computed once, when the page object is created, from DimensionInfo's page size. For a 750 by
     * 1334 page, leftPadding is round(62.025)=62, inputPadding 14, infoTopPadding 93,
     * elementHeight 66 and wrapperWidth 500.
     */
    int leftPadding = Math.round(DimensionInfo.layout.pageWidth * 0.0827f);
    int inputPadding = Math.round(DimensionInfo.layout.pageWidth * 0.01867f);
    int infoTopPadding = Math.round(DimensionInfo.layout.pageHeight * 0.07f);
    int elementHeight = Math.round(DimensionInfo.layout.pageHeight * 0.0493f);
    int wrapperWidth = Math.round(DimensionInfo.layout.pageWidth * 0.6667f);
    /**
     * Pixels of button shadow. The wrapper grows by shadowSize on every side, its top moves by
     * shadowOffset - shadowSize, and the label is lifted by shadowOffset.
     */
    int shadowSize = 15;
    int shadowOffset = 10;

    /**
     * Form state read by checkPassword. Both passwords start empty and are replaced on every text
     * change by the input listeners.
     */
    String userPhone;
    String userPassword;
    String userPasswordD;

    public ModifyPassword(){
        try {
            mPageLayoutId = R.layout.modify_password;
            mContentLayoutId = R.id.modify_password_content;
            withHeader = true;
            withFooter = false;
            showNaviBar = false;

            //User data
            userPhone = Util.getUserAccount(0);
            userPassword = "";
            userPasswordD = "";
        }catch(Exception e){
            FragmentActivity activity = getActivity();
            if(activity != null) Util.restartApp(activity);
        }
    }
    void goPrev(){
        Util.dismissKeyboard();
        Main.navigate(Main.prevPage, -1);
    }
    /**
     * Checks stop at the first failure, so only one alert shows: length under 8 (an empty field
     * gives 0), then characters, then whether the two fields match.
     */
    void checkPassword(){
        Util.dismissKeyboard();
        //Check password length
        if( userPassword.length() < 8 ){
            new Alert("alert").setMsgId(R.string.register_password_short).show();
            return;
        }
        //Check password chars
        int invalidCharPos = Util.checkPasswordChar(userPassword);
        // -1 means every character passed. A value of 0 or more is used as the index of the bad
        // character and shown 1-based, so 3 is reported as position 4 with the character at index
        // 3. Any other negative value gets the register_password_non_num_alpha message.
        if( invalidCharPos != -1 ){
            if( invalidCharPos >= 0 ) {
                new Alert("alert")
                        .setMsg(
                                String.format(
                                        getString(R.string.register_password_invalid_char),
                                        invalidCharPos + 1,
                                        userPassword.charAt(invalidCharPos)
                                )
                        )
                        .show();
            }
            else new Alert("alert").setMsgId(R.string.register_password_non_num_alpha).show();
            return;
        }
        //Check password confirm
        if(!userPassword.equals(userPasswordD)){
            new Alert("alert").setMsgId(R.string.register_password_confirm_not_same).show();
            return;
        }
        Main.mSpinner.start();

        Main.mSpinner.start();
        Map<String,String> ajaxData = new HashMap<>(2);
        ajaxData.put("account",userPhone);
        ajaxData.put("new_upass",userPassword);

        Util.ajaxArgs ajaxArgs = new Util.ajaxArgs(ServerURL.MODIFY_PASSWORD, ajaxData, null, 0);
        Util.ajax(ajaxArgs, new Util.ajaxCallback() {
            @Override
            public void success(String data) {
                try {
                    JSONObject result = new JSONObject(data);
                    // Success needs a flag equal to 0. A missing flag, another value, a
                    // non-integer flag or unparsable JSON all end in an alert, using the server's
                    // msg text when present.
                    if(result.has("flag") && result.getInt("flag") == 0){
                        modifyPasswordDone();
                    }else{
                        if(result.has("msg")) showNetworkError(getString(R.string.register_networkErrorTitle), result.getString("msg"));
                        else showNetworkError(getString(R.string.register_networkErrorTitle), getString(R.string.register_networkErrorMsg));
                    }
                }catch(JSONException err){
                    showNetworkError(getString(R.string.register_networkErrorTitle), getString(R.string.register_networkErrorMsg));
                }
            }
            @Override
            public void onProgress(int percentage) {

            }
            @Override
            public void complete() {
                // Stops the spinner started in checkPassword; success, timeout and error only show
                // messages.
                Main.mSpinner.stop();
            }
            @Override
            public void timeout(int timeout) {
                showNetworkError(getString(R.string.register_networkErrorTitle), getString(R.string.register_networkTimeoutMsg));
            }
            @Override
            public void error(int code) {
                showNetworkError(getString(R.string.register_networkErrorTitle), getString(R.string.register_networkErrorMsg));
            }
        });
    }
    /**
     * Runs only after the server accepts the change. Both values are written by the single apply
     * call that follows.
     */
    void modifyPasswordDone(){
        //Save new states
        Main.localStorageW.putInt("userLoginType", 0);
        Main.localStorageW.putBoolean("userLogin", true);
        Main.localStorageW.apply();
        //Notify and go back
        new Alert("alert").setMsgId(R.string.modify_password_success)
                .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                    @Override
                    public void onClick() {
                        // Util.dismissKeyboard is not called here because checkPassword already
                        // closed the keyboard.
                        Main.navigate(Main.prevPage, -1);
                    }
                })
                .show();
    }
    void showNetworkError(String titleMsg, String bodyMsg){
        new Alert("alert").setTitleText(titleMsg).setMsg(bodyMsg).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        mView = super.onCreateView(inflater, container, savedInstanceState);
        try{
            renderHeader();
            renderContentSendPassword();
        }catch(Exception e){
            FragmentActivity activity = getActivity();
            if(activity != null) Util.restartApp(activity);
        }
        return mView;
    }
    void renderHeader(){
        Header header = (Header)mView.findViewById(R.id.modify_password_header);
        header.setPrevButton(R.string.modify_password_headerPrev, new Header.HeaderListener() {
            @Override
            public void onClick() {
                goPrev();
            }
        })
                .setTitle(R.string.modify_password_headerTitle);
    }
    void renderContentSendPassword(){
        //Content description
        TextView info = (TextView)mView.findViewById(R.id.modify_password_send_password_info);
        Util.sizeToFitHeight(info, DimensionInfo.layout.pageWidth - leftPadding*2);
        Util.setMargin(info, leftPadding, infoTopPadding,0,0);
        info.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.buttonFont);
        Util.parseText(info, getString(R.string.register_send_password_info));
        // The first input sits below the info text: infoTopPadding plus the measured text height
        // plus 1.48% of the page height. The layout therefore follows however many lines the text
        // wraps to.
        final int passwordInputTop = infoTopPadding + Util.getTextViewHeight(info, DimensionInfo.layout.pageWidth - leftPadding*2) + Math.round(DimensionInfo.layout.pageHeight * 0.0148f);
        //User password input
        final TextInput passwordInput = (TextInput)mView.findViewById(R.id.modify_password_password_input);
        passwordInput.setStyle(DimensionInfo.font.pickerFontSmall, "userPassword", R.drawable.edittext_selector_light);
        passwordInput.setFrame(leftPadding, passwordInputTop, 0, 0, DimensionInfo.layout.pageWidth - leftPadding * 2, elementHeight);
        passwordInput.setText(userPassword, getString(R.string.login_form_passwordExample));
        passwordInput.setLeftPadding(inputPadding);
        passwordInput.setSecureTextEntry(true);
        passwordInput.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String text) {
                userPassword = text;
            }
        });
        // The first field has no done listener; only the confirm field's done action calls
        // checkPassword.
        passwordInput.setIMENext();
        //User password input confirm
        final int passwordInputDTop = passwordInputTop + elementHeight + Math.round(DimensionInfo.layout.pageHeight * 0.0222f);
        final TextInput passwordInputD = (TextInput)mView.findViewById(R.id.modify_password_password_input_d);
        passwordInputD.setStyle(DimensionInfo.font.pickerFontSmall, "userPasswordD", R.drawable.edittext_selector_light);
        passwordInputD.setFrame(leftPadding, passwordInputDTop, 0, 0, DimensionInfo.layout.pageWidth - leftPadding * 2, elementHeight);
        passwordInputD.setText(userPasswordD, getString(R.string.register_password_confirm));
        passwordInputD.setLeftPadding(inputPadding);
        passwordInputD.setSecureTextEntry(true);
        passwordInputD.setListener(new TextInput.textChangeListener() {
            @Override
            public void onTextChanged(String text) {
                userPasswordD = text;
            }
        });
        passwordInputD.setDoneListener(new TextInput.doneListener() {
            @Override
            public void onDonePressed() {
                checkPassword();
            }
        });
        //Security toggle
        passwordInput.addSecurityToggle(getContext(), new TextInput.toggleSecurityListener() {
            @Override
            public void onSecurityToggled() {
                passwordInputD.toggleSecureTextEntry();
            }
        });
        //Submit button
        int submitBtnWrapperTop = passwordInputDTop + elementHeight + Math.round(DimensionInfo.layout.pageHeight * 0.0468f) - shadowSize + shadowOffset;
        final FrameLayout btnWrapper = (FrameLayout) mView.findViewById(R.id.modify_password_submit_password_wrapper);
        Util.setSize(btnWrapper, wrapperWidth + shadowSize * 2, elementHeight + shadowSize * 2);
        Util.setMargin(btnWrapper, 0, submitBtnWrapperTop, 0, 0);
        btnWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click animation starts and checkPassword runs at once, without waiting for
                // the animation to finish.
                v.startAnimation(AnimationModel.filterClick());
                checkPassword();
            }
        });
        TextView submitButton = (TextView) mView.findViewById(R.id.modify_password_submit_password_text);
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.buttonFont);
        submitButton.setText(R.string.register_submit_password);
        Util.sizeToFit(submitButton);
        // The negative margin lifts the label by shadowOffset, matching the downward shift built
        // into the wrapper's top.
        Util.setMargin(submitButton, 0, -shadowOffset, 0, 0);
    }

    @Override
    public void onBackPressed(){
        this.goPrev();
    }
}
