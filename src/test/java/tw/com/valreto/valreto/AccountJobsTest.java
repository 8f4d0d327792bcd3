/*
 * Robolectric tests that drive Main's account flows through its real views against the stub
 * server: phone and Facebook login, SMS registration, password reset and change, the account page,
 * logout, token renewal, sharing, and the Setting links. Each test launches Main, navigates, types
 * into input wrappers, clicks, waits on the looper, answers Alert dialogs, and then checks
 * Main.curPage, the localStorage prefs, the URLs the web views loaded, and what the server now
 * accepts. The static helpers call the server over raw HTTP for setup and checks. AppInfo, Main's
 * statics, the stub's data and answered are shared between tests, so each test resets or restores
 * what it changes.
 */
package tw.com.valreto.valreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;

import stubserver.StubServer;
import tw.com.valreto.valreto.components.Picker;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.JSInterfaceInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.views.order.OrderListWeb;
import tw.com.valreto.valreto.views.shopcart.CartWeb;

public class AccountJobsTest extends AppTestBase {
    /**
     * Random phone numbers and ids keep each run's new members from clashing with ones the server
     * already holds.
     */
    static final Random RND = new Random();
    /**
     * Set by launch; str and v read it, so each test must launch Main before calling them.
     */
    Main main;

    /** The state of a fresh start that these jobs read. */
    @Before
    public void freshStart() {
        // These are static and outlive a test. A leftover nextPage would send a later login
        // somewhere else.
        AppInfo.nextPage = "";
        AppInfo.buyAlbum = false;
        AppInfo.tokenFailed = false;
    }

    // ---- J28..J34

    @Test
    public void j28LogInWithPhoneAndPassword() throws Exception {
        openSetting();
        // With no user logged in, the Setting row shows the not-logged-in text; its row opens the
        // login form.
        clickText(R.string.setting_noLogin);
        assertEquals("LoginFormS", Main.curPage);
        type(R.id.login_form_phone_input, "0912345678");
        type(R.id.login_form_password_input, "demo1234");
        click(R.id.login_form_login_wrapper);
        // awaitAlert, not alertMsg, because this alert appears only after the server replies.
        assertEquals(str(R.string.login_form_loginSuccessP), awaitAlert());
        alertButton(0);
        assertEquals("Setting", Main.curPage);
        assertTrue(Main.localStorage.getBoolean("userLogin", false));
        // accountPage fetches the server's page with the stored token, proving that token is
        // valid.
        assertTrue(accountPage().contains("Account: 0912345678"));
    }

    @Test
    public void j29LogInWithFacebook() throws Exception {
        openSetting();
        clickText(R.string.setting_noLogin);
        // userLoginType becomes 1 for Facebook, whereas loggedInSetting stores 0 for a phone
        // login.
        facebook(R.id.login_form_fb_wrapper, "fb-local-token-1", "100000000000001");
        assertEquals(str(R.string.login_form_loginSuccessP), awaitAlert());
        alertButton(0);
        assertEquals("Setting", Main.curPage);
        assertEquals(1, Main.localStorage.getInt("userLoginType", 0));
        assertEquals("Demo FB User", Main.localStorage.getString("userNickName", ""));
        assertTrue(accountPage().contains("Account: 100000000000001"));
    }

    @Test
    public void j30RegisterWithSmsCode() throws Exception {
        // A fresh number, so the server treats it as unregistered.
        String phone = newPhone();
        openSetting();
        clickText(R.string.setting_noLogin);
        click(R.id.login_form_register_wrapper);
        type(R.id.register_phone_input, phone);
        click(R.id.register_send_phone_wrapper);
        // The code panel appears only after the server answers the send-code request.
        assertTrue(waitFor(() -> v(R.id.register_content_wrapper_send_code).isShown(), 300));
        type(R.id.register_code_input, StubServer.verificationCode(phone));
        click(R.id.register_submit_code_wrapper);
        assertTrue(waitFor(() -> v(R.id.register_content_wrapper_send_password).isShown(), 300));
        type(R.id.register_password_input, "abcd1234");
        type(R.id.register_password_input_d, "abcd1234");
        click(R.id.register_submit_password_wrapper);
        assertEquals(str(R.string.register_success), awaitAlert());
        alertButton(0);
        assertEquals("Setting", Main.curPage);
        assertTrue(accountPage().contains("Account: " + phone));
        // Registration reloads the cart web view with the new token at the end of its URL.
        assertTrue(shadowOf(CartWeb.webView).getLastLoadedUrl().endsWith(Main.localStorage.getString("userToken", "-")));
        // serverLogin returns the server's flag: these tests read 0 as accepted and 1 as rejected.
        assertEquals(0, serverLogin(phone, "abcd1234"));
    }

    @Test
    public void j31ResetForgottenPassword() throws Exception {
        String phone = registerOnServer("first1234");
        openSetting();
        clickText(R.string.setting_noLogin);
        click(R.id.login_form_forget_password);
        assertEquals("QueryAccount", Main.curPage);
        // An unregistered number first, to get the server's error alert; the real number follows.
        type(R.id.query_account_phone_input, newPhone());
        click(R.id.query_account_send_phone_wrapper);
        assertEquals("This phone number is not registered", awaitAlert());
        alertButton(0);
        type(R.id.query_account_phone_input, phone);
        click(R.id.query_account_send_phone_wrapper);
        assertTrue(waitFor(() -> v(R.id.query_account_content_wrapper_send_code).isShown(), 300));
        type(R.id.query_account_code_input, StubServer.verificationCode(phone));
        click(R.id.query_account_submit_code_wrapper);
        assertTrue(waitFor(() -> v(R.id.query_account_content_wrapper_send_password).isShown(), 300));
        type(R.id.query_account_password_input, "second5678");
        type(R.id.query_account_password_input_d, "second5678");
        click(R.id.query_account_submit_password_wrapper);
        assertEquals(str(R.string.modify_password_success), awaitAlert());
        alertButton(0);
        // After a reset the user is logged in and returned to the login page.
        assertEquals("LoginFormS", Main.curPage);
        assertTrue(Main.localStorage.getBoolean("userLogin", false));
        assertTrue(shadowOf(OrderListWeb.webView).getLastLoadedUrl().endsWith(Main.localStorage.getString("userToken", "-")));
        assertEquals(0, serverLogin(phone, "second5678"));
    }

    @Test
    public void j32ModifyPassword() throws Exception {
        String phone = registerOnServer("first1234");
        loggedInSetting(phone, "first1234");
        clickText(R.string.setting_accountInfo);
        ((JSInterfaceInfo.navigateToModifyPassword) shadowOf((WebView) v(R.id.user_info_content))
                .getJavascriptInterface("navigateToModifyPassword")).postMessage("");
        idle();
        assertEquals("ModifyPassword", Main.curPage);
        type(R.id.modify_password_password_input, "second5678");
        // Only the case of one letter differs, so the match check is case-sensitive. alertMsg
        // works here because this check happens on the device, with no server call.
        type(R.id.modify_password_password_input_d, "Second5678");
        click(R.id.modify_password_submit_password_wrapper);
        assertEquals(str(R.string.register_password_confirm_not_same), alertMsg());
        alertButton(0);
        type(R.id.modify_password_password_input_d, "second5678");
        click(R.id.modify_password_submit_password_wrapper);
        assertEquals(str(R.string.modify_password_success), awaitAlert());
        alertButton(0);
        assertEquals("UserInfo", Main.curPage);
        assertEquals(0, serverLogin(phone, "second5678"));
    }

    @Test
    public void j33AccountInfoPageAndLogOut() throws Exception {
        loggedInSetting("0912345678", "demo1234");
        clickText(R.string.setting_accountInfo);
        assertEquals("UserInfo", Main.curPage);
        String url = shadowOf((WebView) v(R.id.user_info_content)).getLastLoadedUrl();
        // The shadow WebView only records the URL it loads, so the page is fetched here with http
        // to read its text.
        assertTrue(http(url, null).contains("Account: 0912345678"));
        v(R.id.user_info_header).findViewById(R.id.headerPrev).performClick();
        idle();
        assertEquals("Setting", Main.curPage);
        clickText(R.string.setting_logout);
        // Button 1 of the logout Alert confirms the logout.
        alertButton(1);
        assertFalse(Main.localStorage.getBoolean("userLogin", true));
        assertTrue(find(main.getWindow().getDecorView(), str(R.string.setting_noLogin)) != null);
    }

    @Test
    public void j34ShareTheApp() throws Exception {
        // These caps make startup show a share prompt. The finally block sets them back to null,
        // so later launches don't show it.
        StubServer.setData("caps", "app_msg", "Tell your friends");
        StubServer.setData("caps", "app_msg_share", "Share");
        StubServer.setData("caps", "share_list", Arrays.asList("facebook", "android.gm"));
        StubServer.setData("caps", "app_msg_share_hold", true);
        StubServer.setData("caps", "app_msg_share_img", "https://photos.local.example/img/garden/g1.jpg");
        // Cleared so the assertion below sees only this test's share.
        ShareDialog.lastShown = null;
        try {
            for (String[] app : new String[][]{{"com.facebook.katana", "Facebook"}, {"com.google.android.gm", "Gmail"}}) {
                ResolveInfo ri = new ResolveInfo();
                ri.activityInfo = new ActivityInfo();
                ri.activityInfo.packageName = app[0];
                ri.activityInfo.name = app[0] + ".ShareActivity";
                ri.activityInfo.applicationInfo = new ApplicationInfo();
                ri.activityInfo.applicationInfo.packageName = app[0];
                ri.activityInfo.applicationInfo.nonLocalizedLabel = app[1];
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                        .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), ri);
            }
            // Makes the next launch fetch caps again with the values set above.
            AppInfo.renewAppCaps = true;
            main = launch();
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 300);
            assertEquals("Tell your friends", alertMsg());
            alertButton(1);
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            // Three rows, going by the clicks below: item 0 shares the link through the Facebook
            // dialog, item 1 sends the image to the mail app, and item 2 copies the link.
            assertEquals(3, chooser.getListView().getAdapter().getCount());
            shadowOf(chooser).clickOnItem(0);
            assertEquals("https://shop.example/app", ShareDialog.lastShown.getContentUrl().toString());
            // The share prompt comes back after each choice, so it is answered again before each
            // next item.
            assertEquals("Tell your friends", alertMsg());
            alertButton(1);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
            ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
            assertTrue(clip.getPrimaryClip().getItemAt(0).getText().toString().endsWith("https://shop.example/app"));
            // Android gives every app that targets 24 or later this rule: no file:// Uri may leave it.
            StrictMode.enableDeathOnFileUriExposure();
            alertButton(1);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
            assertTrue(waitFor(() -> app.peekNextStartedActivity() != null, 300));
            Intent sent = app.getNextStartedActivity();
            Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("content://tw.com.valreto.valreto.fileprovider", stream.getScheme() + "://" + stream.getAuthority());
            assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            // The receiving app must be able to read the stream through the granted permission.
            assertTrue(main.getContentResolver().openInputStream(stream).read() >= 0);
        } finally {
            // Restored so later tests aren't killed by the death-on-exposure rule.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
            StubServer.setData("caps", "app_msg", null);
            StubServer.setData("caps", "app_msg_share", null);
            StubServer.setData("caps", "share_list", null);
            StubServer.setData("caps", "app_msg_share_hold", null);
            StubServer.setData("caps", "app_msg_share_img", null);
        }
    }

    // ---- rules and error paths

    @Test
    public void loginChecksPhoneFormatPerCountryAndPassword() {
        openSetting();
        clickText(R.string.setting_noLogin);
        // This fails the Taiwan rule because the number does not start with "09".
        type(R.id.login_form_phone_input, "0812345678");
        type(R.id.login_form_password_input, "demo1234");
        click(R.id.login_form_login_wrapper);
        assertEquals(str(R.string.login_form_phoneErrorTWMsg), alertMsg());
        alertButton(0);
        // Index 2 is Hong Kong, where telLen is 8. "5123456" has 7 digits, so the message ends
        // with that country's example number.
        pick(R.id.login_form_country_picker, 2);
        type(R.id.login_form_phone_input, "5123456");
        click(R.id.login_form_login_wrapper);
        assertEquals(str(R.string.login_form_phoneErrorOtherMsg) + "51234567", alertMsg());
        alertButton(0);
        pick(R.id.login_form_country_picker, 0);
        type(R.id.login_form_phone_input, "0912345678");
        // An empty password is refused before any server call.
        type(R.id.login_form_password_input, "");
        click(R.id.login_form_login_wrapper);
        assertEquals(str(R.string.login_form_passwordEmpty), alertMsg());
        alertButton(0);
        type(R.id.login_form_password_input, "wrong9999");
        click(R.id.login_form_login_wrapper);
        // A wrong password is refused by the server, so its text is awaited.
        assertEquals("Wrong account or password", awaitAlert());
        alertButton(0);
        assertEquals("LoginFormS", Main.curPage);
        assertFalse(Main.localStorage.getBoolean("userLogin", true));
    }

    @Test
    public void loginReturnsToThePageThatAskedForIt() {
        main = launch();
        // Cart needs a login, so navigating there while logged out lands on the login form.
        Main.navigate("Cart", 0);
        idle();
        assertEquals("LoginFormS", Main.curPage);
        type(R.id.login_form_phone_input, "0912345678");
        type(R.id.login_form_password_input, "demo1234");
        click(R.id.login_form_login_wrapper);
        assertEquals(str(R.string.login_form_loginSuccessP), awaitAlert());
        alertButton(0);
        assertEquals("Cart", Main.curPage);
        // The return target is consumed once used.
        assertEquals("", AppInfo.nextPage);
        assertTrue(shadowOf(CartWeb.webView).getLastLoadedUrl().endsWith(Main.localStorage.getString("userToken", "-")));
    }

    @Test
    public void registerRejectsTakenPhoneWrongCodeAndWeakPasswords() throws Exception {
        String phone = newPhone();
        openSetting();
        clickText(R.string.setting_noLogin);
        click(R.id.login_form_register_wrapper);
        // The demo number used by the login tests is already a member.
        type(R.id.register_phone_input, "0912345678");
        click(R.id.register_send_phone_wrapper);
        assertTrue(awaitAlert().contains("already registered"));
        alertButton(0);
        type(R.id.register_phone_input, phone);
        click(R.id.register_send_phone_wrapper);
        assertTrue(waitFor(() -> v(R.id.register_content_wrapper_send_code).isShown(), 300));
        // With no code typed, the app refuses it locally.
        click(R.id.register_submit_code_wrapper);
        assertEquals(str(R.string.register_wrong_code), alertMsg());
        alertButton(0);
        String code = StubServer.verificationCode(phone);
        // A wrong code that differs from the real one: 111111 when the real code happens to be
        // 000000.
        type(R.id.register_code_input, code.equals("000000") ? "111111" : "000000");
        click(R.id.register_submit_code_wrapper);
        assertEquals("Wrong verification code", awaitAlert());
        alertButton(0);
        type(R.id.register_code_input, code);
        click(R.id.register_submit_code_wrapper);
        assertTrue(waitFor(() -> v(R.id.register_content_wrapper_send_password).isShown(), 300));
        // "abc123" has 6 characters and is too short, while the accepted "abcd1234" has 8.
        // "abcdefgh" has no digit. In "abcd 1234" the space is character 5, counting from 1.
        String[][] weak = {
                {"abc123", str(R.string.register_password_short)},
                {"abcdefgh", str(R.string.register_password_non_num_alpha)},
                {"abcd 1234", String.format(str(R.string.register_password_invalid_char), 5, ' ')}};
        for (String[] w : weak) {
            type(R.id.register_password_input, w[0]);
            type(R.id.register_password_input_d, w[0]);
            click(R.id.register_submit_password_wrapper);
            assertEquals(w[1], alertMsg());
            alertButton(0);
        }
        type(R.id.register_password_input, "abcd1234");
        type(R.id.register_password_input_d, "abcd1235");
        click(R.id.register_submit_password_wrapper);
        assertEquals(str(R.string.register_password_confirm_not_same), alertMsg());
        alertButton(0);
        // Back from the password step returns to the code step.
        v(R.id.register_header).findViewById(R.id.headerPrev).performClick();
        idle();
        assertTrue(v(R.id.register_content_wrapper_send_code).isShown());
        // Flag 1 shows that none of the refused steps created a member.
        assertEquals(1, serverLogin(phone, "abcd1234"));
    }

    @Test
    public void facebookRegistersNewUserAfterRefusingUnknownToken() throws Exception {
        // "1000" plus 11 zero-padded digits makes a 15-digit id, the same length as
        // 100000000000001. Integer.MAX_VALUE has 10 digits, so there is always at least one
        // leading zero.
        String id = "1000" + String.format("%011d", (long) RND.nextInt(Integer.MAX_VALUE));
        StubServer.addFacebookUser(id, "fb-token-" + id, "New Fan", "fan@mail.example");
        openSetting();
        clickText(R.string.setting_noLogin);
        click(R.id.login_form_register_wrapper);
        // The server knows no member for this token, so the login fails and the app stays logged
        // out.
        facebook(R.id.register_fb_wrapper, "fb-unknown-token", id);
        assertEquals(str(R.string.login_form_fb_login_fail), awaitAlert());
        alertButton(0);
        assertFalse(Main.localStorage.getBoolean("userLogin", false));
        facebook(R.id.register_fb_wrapper, "fb-token-" + id, id);
        assertEquals(str(R.string.register_fb_success), awaitAlert());
        alertButton(0);
        assertEquals("Setting", Main.curPage);
        assertEquals(id, Main.localStorage.getString("userAccount1", ""));
        assertTrue(accountPage().contains("Nickname: New Fan"));
    }

    @Test
    public void expiredTokenIsRenewedOrAsksToLogIn() throws Exception {
        loggedInSetting("0912345678", "demo1234");
        String old = Main.localStorage.getString("userToken", "");
        // After expiry the server's account page asks for login instead of showing the account.
        StubServer.expireToken(old);
        assertTrue(accountPage().contains("Please log in"));
        main = launch();
        // A new launch renews the token in the background, so the test waits until the stored
        // token changes.
        assertTrue(waitFor(() -> !old.equals(Main.localStorage.getString("userToken", old)), 300));
        assertTrue(accountPage().contains("Account: 0912345678"));
        // An account the server can't renew makes refreshToken's retry fail, so the user is logged
        // out and sent to the login form with Setting as the return page.
        Main.localStorageW.putString("userAccount", "0900000000").apply();
        Util.refreshToken(new JSONObject("{\"flag\":1,\"msg\":\"invalid_return\"}"), () -> { }, "Setting");
        assertEquals(str(R.string.alert_login_first), awaitAlert());
        alertButton(0);
        assertEquals("LoginFormP", Main.curPage);
        assertEquals("Setting", AppInfo.nextPage);
        assertFalse(Main.localStorage.getBoolean("userLogin", true));
    }

    @Test
    public void settingHubLinksVersionAndLogoutWhenLoggedOut() {
        openSetting();
        // The version row is formatted from AppInfo.appVersion and the stored hostId.
        assertTrue(find(main.getWindow().getDecorView(),
                String.format(str(R.string.setting_version), AppInfo.appVersion, Main.localStorage.getString("hostId", ""))) != null);
        clickText(R.string.setting_logout);
        // Logging out while logged out only shows an error.
        assertEquals(str(R.string.setting_logoutErrorMsg), alertMsg());
        alertButton(0);
        int[] rows = {R.string.setting_facebookFans, R.string.setting_mailTo, R.string.setting_visitUs};
        String[] links = {"https://www.facebook.com/examplepage", "mailto:contact@mail.example", "https://www.shop.example"};
        // getNextStartedActivity takes intents off the queue, so each pass sees only the intent
        // started by its own row.
        for (int k = 0; k < rows.length; k++) {
            clickText(rows[k]);
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            assertEquals(links[k], i.getDataString());
        }
        clickText(R.string.setting_FAQ);
        assertEquals("QnA", Main.curPage);
    }

    // ---- helpers

    void openSetting() {
        main = launch();
        Main.navigate("Setting", 0);
        idle();
    }

    /**
     * Clears the current token and primes the LoginManager test double with the token to return.
     * Clicking starts the login activity for a result, and delivering RESULT_OK makes the app's
     * callback read nextAccessToken.
     */
    void facebook(int button, String token, String id) {
        AccessToken.setCurrentAccessToken(null);
        LoginManager.nextError = null;
        LoginManager.nextAccessToken = new AccessToken(token, id, Arrays.asList("public_profile", "email"), null);
        click(button);
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent());
    }

    /** Launches Main logged in (prefs as LoginForm stores them) and opens Setting. */
    void loggedInSetting(String phone, String pass) throws Exception {
        // The token comes straight from the server. The prefs are written after launch and before
        // navigate, so the Setting page built by navigate sees a logged-in user.
        JSONObject r = new JSONObject(http(ServerURL.GET_MEMBER_TOKEN, form("account", phone, "upass", pass, "type", "0")));
        main = launch();
        Main.localStorageW.putBoolean("userLogin", true).putInt("userLoginType", 0).putString("userAccount", phone)
                .putInt("userAccountCountry", 0).putString("userToken", r.getString("token")).apply();
        Main.navigate("Setting", 0);
        idle();
    }

    static int serverLogin(String phone, String pass) throws Exception {
        return new JSONObject(http(ServerURL.GET_MEMBER_TOKEN, form("account", phone, "upass", pass, "type", "0"))).getInt("flag");
    }

    /** A new member made through the server's own SMS registration. */
    static String registerOnServer(String pass) throws Exception {
        // Runs the same three server steps the app uses: request a code with register=1, validate
        // it to get token_info.token, then register with that token.
        String phone = newPhone();
        http(ServerURL.GET_VERIFICATION_CODE, form("uphone", phone, "register", "1"));
        String token = new JSONObject(http(ServerURL.VALIDATE_VERIFICATION_CODE, form("uphone", phone, "vcode", StubServer.verificationCode(phone))))
                .getJSONObject("token_info").getString("token");
        http(ServerURL.REGISTER, form("account", phone, "upass", pass, "token", token));
        return phone;
    }

    static void idle() {
        // Advances the paused main looper by 300 ms, running posted tasks and any delayed ones due
        // by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    String str(int id) {
        return main.getString(id);
    }

    View v(int id) {
        return main.findViewById(id);
    }

    /**
     * Each input id is a wrapper view, and the EditText inside it is R.id.textInput.
     */
    void type(int id, String text) {
        ((EditText) v(id).findViewById(R.id.textInput)).setText(text);
    }

    void click(int id) {
        v(id).performClick();
        idle();
    }

    /**
     * idle() lets the Picker's selection listener run before the test goes on.
     */
    void pick(int id, int index) {
        ((Picker) v(id)).mPicker.setSelection(index);
        idle();
    }

    /** Clicks the row (the parent) of the text shown with this string. */
    void clickText(int strId) {
        // find returns null when the text isn't shown, so the next line then throws.
        View t = find(main.getWindow().getDecorView(), str(strId));
        ((View) t.getParent()).performClick();
        idle();
    }

    static View find(View root, String text) {
        // Depth-first search in child order; the first matching TextView wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View f = find(((ViewGroup) root).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The last Alert whose button was clicked. */
    static Dialog answered;

    /** Waits for a new Alert after a request and returns its message. */
    String awaitAlert() {
        // Requires a dialog other than the last answered one, so an old alert that is still the
        // latest isn't read as the server's reply. The result of waitFor is ignored; if no new
        // alert comes, the message check that follows fails.
        waitFor(() -> ShadowDialog.getLatestDialog() != answered && ShadowDialog.getLatestDialog().isShowing(), 300);
        return alertMsg();
    }

    static String alertMsg() {
        // Reads the message view of the app's own alert layout.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_msg)).getText().toString();
    }

    static void alertButton(int i) {
        // Recorded before the click, because the click may open the next dialog.
        answered = ShadowDialog.getLatestDialog();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.alert_button_wrapper)).getChildAt(i).performClick();
        idle();
    }

    static String newPhone() {
        // "09" plus 8 zero-padded digits gives 10 digits, which meets the Taiwan rule. Example: 42
        // becomes 0900000042.
        return String.format("09%08d", RND.nextInt(100000000));
    }

    /** The server's account page for the stored token. */
    static String accountPage() throws Exception {
        // The page shows the member's data for a valid token, and otherwise asks for login.
        return http(ServerURL.USER_INFO_WEB + "?token=" + Main.localStorage.getString("userToken", ""), null);
    }

    /** GET (form null) or form POST through the app's host mapping. */
    static String http(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            // setDoOutput makes HttpURLConnection send a POST; without it the request is a GET.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream o = c.getOutputStream()) { o.write(form.getBytes(StandardCharsets.UTF_8)); }
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Reads the whole body, and the resources are closed by try-with-resources.
            in.transferTo(b);
            return b.toString("UTF-8");
        }
    }

    static String form(String... kv) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Takes alternating keys and values; only the values are URL-encoded. Example: form("a",
        // "1", "b", "x y") gives "a=1&b=x+y". An odd number of arguments throws
        // ArrayIndexOutOfBoundsException at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) sb.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        return sb.toString();
    }
}
