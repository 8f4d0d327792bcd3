/*
 * Drives the Main activity through the shell jobs (start, page navigation and back handling, log
 * and error-mail upload, push overlay, deep links, cart badge), then through rule and error paths.
 * Tests seed the "NewSettings" preferences before launch and read them back after, alongside
 * static fields on Main, AppInfo and ProductInfo. Helpers log in and fill carts by posting forms
 * to the shop server, and check its work directory for uploaded logs and mail files. Branch and
 * AppLinkData expose static hooks that feed the next launch, so they are cleared after each test.
 */
package tw.com.valreto.valreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.facebook.applinks.AppLinkData;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.views.order.OrderListWeb;
import tw.com.valreto.valreto.views.shopcart.CartWeb;

/** Jobs J1-J6 of JOBS.md (shell: start, navigation, logs, push overlay, deep links, cart badge). */
public class ShellJobsTest extends AppTestBase {

    /**
     * The hooks are static, so a value left by one test would otherwise reach the next test's
     * launch.
     */
    @After
    public void resetHooks() {
        Branch.nextParams = null;
        Branch.nextError = null;
        AppLinkData.deferredTargetUri = null;
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void j1StartSetsUpUserRecordAndRefreshesToken() throws Exception {
        // A fresh password-login token is stored as if left by an earlier run; start-up is
        // expected to swap it for a refreshed one.
        String token = memberToken();
        member(token).commit();
        Main main = launch();
        assertEquals("ChooseProduct", Main.curPage);
        assertNotNull(main.findViewById(R.id.main_footer_tab_choose));
        // Page sizes must be computed at start-up and portrait, so height exceeds width.
        assertTrue(DimensionInfo.layout.pageWidth > 0 && DimensionInfo.layout.pageHeight > DimensionInfo.layout.pageWidth);
        assertEquals(27, ProductInfo.products.size());
        String hostId = prefs().getString("hostId", "");
        // The host id is one to eight lowercase hex digits, e.g. "3fa2c" passes; the empty default
        // fails, so a missing id is caught.
        assertTrue(hostId.matches("[0-9a-f]{1,8}"));
        assertEquals(hostId, AppInfo.hostId);
        // The default equals the old token, so a missing key counts as not refreshed and the wait
        // keeps polling.
        assertTrue(waitFor(() -> !token.equals(prefs().getString("userToken", token))));
        assertTrue(prefs().getBoolean("userLogin", false));
        assertTrue(AppInfo.logInfo.contains("initialize"));
    }

    @Test
    public void j2NavigateEveryPageTabsAndBack() throws Exception {
        // Each listed page is opened, then back is pressed, checking the page is added and that
        // the activity does not finish.
        member(memberToken()).commit();
        Main main = launch();
        ProductInfo.setCurProduct(ProductInfo.getId(0));
        String[] pages = {"ProductIntroduction", "ChooseAlbum", "ChoosePhoto", "ChooseBorderColor", "Manual",
                "LoginFormS", "OrderFill", "PayCathayCreditCard", "QnAP",
                "ShopCart", "Cart", "OrderList", "Order", "Setting", "QueryAccount", "ModifyPassword", "Register",
                "AppTerm", "AppPrivacy", "PayRecharge", "UserInfo", "QnA", "ChooseProduct"};
        List<String> leave = Arrays.asList("ChooseProduct", "ShopCart", "OrderList", "Setting");
        for (String page : pages) {
            Main.navigate(page, 1);
            // With a predicate that never holds, waitFor only lets the given span pass and its
            // result is ignored.
            waitFor(() -> false, 5);
            assertTrue(page, Main.mNavigator.findFragmentByTag(page).isAdded());
            assertFalse(page + " restarted", main.isFinishing());
            String shown = Main.curPage;
            // A running spinner makes back do nothing (see
            // backStepsTheCartWebAndWaitsForTheSpinner), so it is stopped first.
            Main.mSpinner.forceStop();
            main.onBackPressed();
            waitFor(() -> false, 3);
            Alert alert = latestAlert();
            // On the four top-level pages back shows an alert; tapping the left button keeps the
            // user there. Any other page must show an alert or leave.
            if (leave.contains(shown)) {
                tap(alert, 0);
                assertEquals(shown, Main.curPage);
                assertFalse(page, main.isFinishing());
            } else {
                assertTrue(page + " back", alert != null || !shown.equals(Main.curPage));
            }
            // A leftover showing alert would be taken for the next page's alert by latestAlert.
            if (latestAlert() != null) latestAlert().dismiss();
            assertNotEquals(page, "BACK PRESSED NOT HANDLED YET", ShadowToast.getTextOfLatestToast());
        }
        // Tabs and tabPages are index-aligned; note the cart tab lands on "Cart", not "ShopCart".
        int[] tabs = {R.id.main_footer_tab_shopcart, R.id.main_footer_tab_order, R.id.main_footer_tab_settings, R.id.main_footer_tab_choose};
        String[] tabPages = {"Cart", "Order", "Setting", "ChooseProduct"};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            waitFor(() -> false, 5);
            assertEquals(tabPages[i], Main.curPage);
        }
        // These pages are only checked to open under their tag, without the back-press round.
        for (String page : new String[]{"ImageProduct", "LoginFormP", "ImagePreview", "Rearrange"}) {
            Main.navigate(page, 1);
            waitFor(() -> false, 3);
            assertEquals(page, Main.mNavigator.findFragmentByTag(page).getTag());
        }
    }

    @Test
    public void j3LogsReachTheServer() throws Exception {
        String token = memberToken();
        // A five-line log plus a pending corrupt-JPG flag; the log is expected to reach the
        // server, unlike the two-line log in rejectedTokenLogsOutAndShortLogStaysLocal.
        member(token).putString("logInfo", "a\nb\nc\nd\ne").putBoolean("CorruptJPG", true).commit();
        AppInfo.sendCorruptJPGMail = true;
        Main main = launch();
        Path logs = server.workDir().resolve("uploads/androidLogNew/" + AppInfo.hostId);
        assertTrue(waitFor(() -> files(logs, ".txt") > 0));
        assertTrue(waitFor(() -> !prefs().getBoolean("CorruptJPG", true)));
        assertTrue(waitFor(() -> mails("JPG Corrupt") > 0));
        // Main must install itself as the default uncaught-exception handler.
        assertEquals(main, Thread.getDefaultUncaughtExceptionHandler());
        // Mail files from earlier tests stay in the directory, so the check is against this
        // starting count.
        int before = mails("RuntimeError");
        main.sendErrorMail();
        main.uploadErrorLog(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(waitFor(() -> mails("RuntimeError") > before));
        assertTrue(waitFor(() -> files(logs, "ERROR-") > 0));
    }

    @Test
    public void j4PushNotificationShowsOverlay() throws Exception {
        Main main = launch();
        OSNotificationOpenResult r = new OSNotificationOpenResult();
        // In JSON "msg" holds a backslash and an n; the overlay must show a real newline, and
        // "ff0000" must become opaque red 0xffff0000.
        r.notification.payload.additionalData = new JSONObject()
                .put("url", "https://photos.local.example/img/garden/g1.jpg").put("msg", "Sale\\ntoday")
                .put("size", 1.5).put("color", "ff0000").put("video", "https://printstore.example/v.mp4");
        assertTrue(OneSignal.deliverNotificationOpened(r));
        View overlay = main.findViewById(R.id.pushOverlay);
        assertTrue(waitFor(() -> overlay.getAlpha() == 1));
        TextView text = main.findViewById(R.id.pushOverlayText);
        assertEquals("Sale\ntoday", text.getText().toString());
        assertEquals(0xffff0000, text.getCurrentTextColor());
        // Tapping the image opens the video URL and leaves the overlay no longer clickable.
        main.findViewById(R.id.pushOverlayImage).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals("https://printstore.example/v.mp4", video.getDataString());
        assertFalse(overlay.isClickable());
    }

    @Test
    public void j5DeepLinksStoredAsFBAdString() throws Exception {
        // The "~campaign" value becomes FBAdString and sharerId lands in AppInfo.BranchParams.
        Branch.nextParams = new JSONObject().put("sharerId", "u7").put("~campaign", "spring");
        launch();
        assertEquals("spring", prefs().getString("FBAdString", ""));
        assertEquals("u7", AppInfo.BranchParams.sharerId);

        Branch.nextParams = null;
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("valreto://open/ad42?utm=x"));
        Robolectric.buildActivity(Main.class, link).setup();
        waitFor(() -> false, 3);
        assertEquals("ad42", prefs().getString("FBAdString", ""));

        // With no Branch params, the deferred app-link URI read at launch sets FBAdString to
        // "fb9".
        AppLinkData.deferredTargetUri = Uri.parse("valreto://open/fb9");
        launch();
        assertEquals("fb9", prefs().getString("FBAdString", ""));
    }

    @Test
    public void j6CartBadgeCountsServerCart() throws Exception {
        Main main = launch();
        TextView badge = main.findViewById(R.id.main_footer_tab_shopcart_badge);
        assertEquals(View.GONE, badge.getVisibility());
        String token = memberToken();
        // The count is read before adding, so items already in the member's cart are included:
        // e.g. 3 before gives an expected badge of 4.
        int count = cartCount(token) + 1;
        post("eco/add_to_cart.php", "variant_id=90102&qty=1&token=" + token);
        // Login flags are written through Main's own editor so the cart fetch below uses this
        // token.
        Main.localStorageW.putBoolean("userLogin", true).putString("userToken", token).commit();
        Main.getCartList(2);
        assertTrue(waitFor(() -> badge.getVisibility() == View.VISIBLE));
        assertEquals(String.valueOf(count), badge.getText().toString());
        // Once logged out, the badge is expected to hide at once, with no wait.
        Main.localStorageW.putBoolean("userLogin", false).commit();
        Main.getCartList(2);
        assertEquals(View.GONE, badge.getVisibility());
    }

    // ---------------------------------------------------------------- rules and error paths

    @Test
    public void rejectedTokenLogsOutAndShortLogStaysLocal() {
        // A malformed token must be rejected by the server, which logs the user out.
        member("not-a-token").putString("logInfo", "a\nb").commit();
        launch();
        assertTrue(waitFor(() -> !prefs().getBoolean("userLogin", true)));
        assertTrue(AppInfo.logInfo.startsWith("a\nb"));
        // files returns 0 for a missing directory too, so no upload directory also passes.
        assertEquals(0, files(server.workDir().resolve("uploads/androidLogNew/" + AppInfo.hostId), ".txt"));
    }

    @Test
    public void olderLoggedInRecordIsMigratedThenRefreshed() throws Exception {
        String token = memberToken();
        // An older record: phone and country but no account or login type; start-up must fill
        // those in from them.
        prefs().edit().putBoolean("getAppPrefs", false).putBoolean("userLogin", true).putString("userToken", token)
                .putString("userPhone", MEMBER).putInt("userCountry", 0).commit();
        launch();
        assertEquals(0, prefs().getInt("userLoginType", -1));
        assertEquals(MEMBER, prefs().getString("userAccount", ""));
        assertTrue(waitFor(() -> !token.equals(prefs().getString("userToken", token))));
        assertTrue(prefs().getBoolean("userLogin", false));
    }

    @Test
    public void backStepsTheCartWebAndWaitsForTheSpinner() throws Exception {
        member(memberToken()).commit();
        Main main = launch();
        Main.navigate("ShopCart", 1);
        waitFor(() -> false, 5);
        Main.mSpinner.forceStop();
        // Reporting a back history makes back step the cart WebView once instead of leaving; the
        // order-list WebView must not be touched.
        shadowOf(CartWeb.webView).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(CartWeb.webView).getGoBackInvocations());
        assertEquals(0, shadowOf(OrderListWeb.webView).getGoBackInvocations());
        Main.navigate("ProductIntroduction", 1);
        // With the spinner running, back is ignored and the page stays.
        Main.mSpinner.forceStart(R.string.spinner_reLogin);
        main.onBackPressed();
        assertEquals("ProductIntroduction", Main.curPage);
    }

    @Test
    public void pushAndLinksWithoutDataChangeNothing() throws Exception {
        // A failed Branch session must leave a stored FBAdString as it was.
        Branch.nextError = new BranchError("offline");
        prefs().edit().putString("FBAdString", "ad7").commit();
        Main main = launch();
        assertEquals("ad7", prefs().getString("FBAdString", ""));
        OSNotificationOpenResult r = new OSNotificationOpenResult();
        // A push with no image URL must not show the overlay, checked after a full ten-span wait.
        r.notification.payload.additionalData = new JSONObject().put("msg", "no image");
        OneSignal.deliverNotificationOpened(r);
        waitFor(() -> false, 10);
        assertEquals(0f, main.findViewById(R.id.pushOverlay).getAlpha(), 0f);
    }

    // ---------------------------------------------------------------- helpers

    /** The member the shell and catalogue tests shop as (its cart is theirs alone). */
    static final String MEMBER = "0922000111";

    /**
     * The same preferences file the app reads at start-up.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("NewSettings", Context.MODE_PRIVATE);
    }

    /** A logged-in member's prefs, as a former start of the app left them. */
    static SharedPreferences.Editor member(String token) {
        // Login type 0 with account and token, and getAppPrefs false, mark the record as already
        // set up.
        return prefs().edit().putBoolean("getAppPrefs", false).putBoolean("userLogin", true)
                .putString("userToken", token).putString("userAccount", MEMBER).putInt("userLoginType", 0);
    }

    /** Posts a form to the shop server, as the web pages would. */
    static JSONObject post(String path, String form) throws Exception {
        // Writing a body makes HttpURLConnection send a POST; the reply must be JSON or a
        // JSONException is thrown.
        HttpURLConnection c = (HttpURLConnection) new URL("https://printstore.example/" + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes("UTF-8"));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    static int cartCount(String token) throws Exception {
        // Reads the server's count from the reply's data object.
        return post("eco/get_cart_list.php", "token=" + token).getJSONObject("data").getInt("count");
    }

    /** A member token issued by a password login. */
    static String memberToken() throws Exception {
        // The account and password must match a member known to the shop server; the reply carries
        // the token.
        return post("token/login_api.php", "account=" + MEMBER + "&upass=demo1234").getString("token");
    }

    static Alert latestAlert() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only an Alert that is still showing counts; a dismissed or other dialog gives null.
        return d instanceof Alert && d.isShowing() ? (Alert) d : null;
    }

    /** Taps an alert button: 0 left, 2 right. */
    static void tap(Alert alert, int button) {
        // Buttons carry their index as an Integer tag; the pause lets the click's effects settle.
        alert.getWindow().getDecorView().findViewWithTag(button).performClick();
        waitFor(() -> false, 3);
    }

    static long files(Path dir, String part) {
        // Files.list throws on a missing directory, which is caught and counted as 0; names are
        // matched by substring.
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.getFileName().toString().contains(part)).count();
        } catch (Exception e) {
            return 0;
        }
    }

    static int mails(String part) {
        // Each mail file is read as UTF-8 and matched on its text; an unreadable file counts as a
        // non-match and a missing mail directory as 0.
        try (Stream<Path> s = Files.list(server.workDir().resolve("mail"))) {
            return (int) s.filter(p -> {
                try {
                    return new String(Files.readAllBytes(p), "UTF-8").contains(part);
                } catch (Exception e) {
                    return false;
                }
            }).count();
        } catch (Exception e) {
            return 0;
        }
    }
}
