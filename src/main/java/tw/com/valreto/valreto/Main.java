/*
 * Hosts the app's single activity: at creation it sets up local preferences, analytics, push,
 * sign-in and crash handling, then swaps fragments into one content container by page name.
 * Navigation state lives in static fields: current page, previous page, fragment manager,
 * navigation bar and spinner. Other screens therefore call the static navigate, getCartList and
 * Google sign-in helpers directly. initApp must open local preferences before onStart, onPause or
 * the crash handler writes to them. Logs build up in AppInfo.logInfo and are saved on pause and on
 * uncaught errors. On a later launch with a refreshed token they are either uploaded as a file or
 * extended with a start-up line.
 */
package tw.com.valreto.valreto;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.applinks.AppLinkData;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.squareup.picasso.PicassoTool;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.Header;
import tw.com.valreto.valreto.components.NaviBar;
import tw.com.valreto.valreto.components.PicassoView;
import tw.com.valreto.valreto.components.Spinner;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AnimationModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DeviceInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.OutlineInfo;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.models.QnAInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.views.order.OrderListWeb;
import tw.com.valreto.valreto.views.photo.ChooseAlbum;
import tw.com.valreto.valreto.views.photo.ChooseBorderColor;
import tw.com.valreto.valreto.views.photo.ChoosePhoto;
import tw.com.valreto.valreto.views.photo.ChooseProduct;
import tw.com.valreto.valreto.views.photo.ImagePreview;
import tw.com.valreto.valreto.views.photo.ImageProductWeb;
import tw.com.valreto.valreto.views.photo.LoginForm;
import tw.com.valreto.valreto.views.photo.Manual;
import tw.com.valreto.valreto.views.photo.OrderFill;
import tw.com.valreto.valreto.views.photo.PayCathayCreditCardWeb;
import tw.com.valreto.valreto.views.photo.ProductIntroduction;
import tw.com.valreto.valreto.views.photo.QnA;
import tw.com.valreto.valreto.views.photo.Rearrange;
import tw.com.valreto.valreto.views.settings.AppPrivacyWeb;
import tw.com.valreto.valreto.views.settings.AppTermWeb;
import tw.com.valreto.valreto.views.settings.ModifyPassword;
import tw.com.valreto.valreto.views.settings.PayRechargeWeb;
import tw.com.valreto.valreto.views.settings.QueryAccount;
import tw.com.valreto.valreto.views.settings.Register;
import tw.com.valreto.valreto.views.settings.Setting;
import tw.com.valreto.valreto.views.settings.UserInfoWeb;
import tw.com.valreto.valreto.views.shopcart.CartWeb;

/**
 * Once onCreate registers it, this activity is also the process-wide uncaught exception handler,
 * so a crash on any thread is logged, reported and ends the process here.
 */
public class Main extends AppCompatActivity implements Thread.UncaughtExceptionHandler {

	static {
		// Loads the bundled native library when the class is first initialised, before any
		// instance exists; if the library is missing, class loading fails.
		System.loadLibrary("native-lib");
	}

	// 全域變數
	public static Context mContext;
	/**
	 * Both are set at the start of onCreate and read by static helpers. mContext holds the
	 * application context, while mActivity serves wherever an activity is required, such as
	 * starting the sign-in screen or finishing the app.
	 */
	public static Activity mActivity;

	// 本機儲存參數
	public static SharedPreferences localStorage;
	/**
	 * Opened in initApp on the preferences file named NewSettings. The editor is shared, so a key
	 * put by one method is written by whichever apply or commit runs next.
	 */
	public static SharedPreferences.Editor localStorageW;

	// 覆蓋 NavigationBar, Spinner
	public static NaviBar mNaviBar;
	/**
	 * Created once in onCreate and placed in their own containers; after every page change
	 * navigate updates the bar and stops the spinner.
	 */
	public static Spinner mSpinner;

	// 處理上傳或下載檔案
	static int FILE_CHOOSER_RESULT_CODE = 10000;
	/**
	 * Pending WebView file-chooser callbacks; onActivityResult answers whichever is set once and
	 * then clears it. The single-Uri form gets data.getData(), and the array form is filled by
	 * onActivityResultAboveL. FILE_CHOOSER_RESULT_CODE must differ from RC_SIGN_IN, since
	 * onActivityResult branches on the request code.
	 */
	public static ValueCallback<Uri> mUploadMessage;
	public static ValueCallback<Uri[]> mUploadCallbackAboveL;

	// Firebase 分析
	public static FirebaseAnalytics mFirebaseAnalytics;

	// Facebook 相關
	public static CallbackManager mCallbackManager;

	// Google 登入
	public static GoogleSignInClient mGoogleSignInClient;
	/**
	 * Request code for the Google sign-in screen; onActivityResult passes a result with any other
	 * code to the Facebook callback manager instead.
	 */
	static int RC_SIGN_IN = 9999;

	// 頁面導引
	public static FragmentManager mNavigator;
	/**
	 * curPage is the fragment tag of the page on screen and the key for back handling. prevPage is
	 * the page before it, saved only when navigate is called with backNavi true.
	 */
	public static String curPage;
	public static String prevPage;
	/**
	 * Set to true at the start of navigate and back to false at its end.
	 */
	public static boolean pageTransition;

	// 例外錯誤
	static Thread.UncaughtExceptionHandler mDefaultUEH;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned first because the notification handler, initApp and the static helpers all read
		// these.
		mContext = this.getApplicationContext();
		mActivity = this;

		// 點選推訊時顯示圖片
		OneSignal.startInit(this)
				.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
				.setNotificationOpenedHandler(new CustomNotificationOpenedHandler())
				.init();

		// Facebook 相關
		mCallbackManager = CallbackManager.Factory.create();

		// The notification handler is registered before this layout exists; showImage copes by
		// retrying until the overlay view can be found.
		setContentView(R.layout.main);

		// 是否是劉海螢幕
		AppInfo.isNotch = Util.hasNotch(this);

		// On a notched screen above API level 27 the status bar stays visible; in every other case
		// the window goes fullscreen. For example, a notched device on API 27 is still made
		// fullscreen.
		if(AppInfo.isNotch && Build.VERSION.SDK_INT > 27) {
			// 假如有劉海，就不隱藏
		} else {
			// 隱藏狀態列
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN
			);
		}

		DeviceInfo.getDeviceInfo(this);    // 取得裝置資訊
		AppInfo.updateAppInfo(this);   // 取得 APP 資訊
		DimensionInfo.updateDimensionInfo();   // 取得 螢幕 及 字體 規格

		// Must run before anything reads AppInfo.hostId or localStorage. It opens preferences,
		// loads or creates the host id and starts the token refresh, and the Crashlytics call
		// below uses the host id it sets.
		initApp();

		OutlineInfo.initOutline();
		ProductInfo.initProducts();
		QnAInfo.initQA("");

		FirebaseCrashlytics.getInstance().setUserId(AppInfo.hostId);

		// 例外錯誤記錄
		if (mDefaultUEH == null) {
			// Saved only the first time, so when the activity is recreated the stored handler
			// stays the one found before this class registered itself.
			mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// Configure sign-in to request the user's ID, email address, and basic
		// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestEmail()
				.requestScopes(new Scope("https://www.googleapis.com/auth/photoslibrary.readonly"))
				.requestServerAuthCode(AppInfo.GooglePhotoClientID)
				.build();
		// Build a GoogleSignInClient with the options specified by gso.
		mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

		Util.deleteCorruptImage();


		// Reset so that the first navigate records no previous page and takes the unanimated path.
		curPage = null;
		prevPage = null;

		// NavigationBar, Spinner
		mNaviBar = new NaviBar();
		mSpinner = new Spinner();

		initWeb();

		// Until this is assigned, navigate returns without effect, so no page can be shown before
		// this point.
		mNavigator = getSupportFragmentManager();

		// Every fragment transaction in this class uses state-loss-tolerant commits, so they still
		// run after the activity's state has been saved.
		mNavigator.beginTransaction().replace(R.id.navibar, mNaviBar).commitAllowingStateLoss();
		mNavigator.beginTransaction().replace(R.id.spinner, mSpinner).commitAllowingStateLoss();

		// AppsFlyer
		if(AppInfo.useAppsFlyer) {
			AppsFlyerLib.getInstance().init(AppInfo.AppsFlyer_ID, null, getApplicationContext());
			AppsFlyerLib.getInstance().startTracking(this.getApplication());
		}

		// Shows the product list as the first page; direction 0 selects no slide animation.
		navigate("ChooseProduct", 0);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Branch init
		Branch branch = Branch.getInstance();
		// Branch reports the link parameters through this callback, and each key present
		// overwrites the matching AppInfo.BranchParams field. A "~campaign" value is also stored
		// under FBAdString. The deep-link and deferred app-link code below write that same key, so
		// whichever writes last is the value kept.
		branch.initSession(new Branch.BranchReferralInitListener(){
			@Override
			public void onInitFinished(JSONObject referringParams, BranchError error) {
				if (error == null) {
					// 讀取連結所帶的參數
					if(referringParams != null) {
						try {
							if(referringParams.has("sharerId")) {
								AppInfo.BranchParams.sharerId = referringParams.getString("sharerId");
							}
							if(referringParams.has("locale")) {
								AppInfo.BranchParams.locale = referringParams.getString("locale");
							}
							if(referringParams.has("~campaign")) {
								AppInfo.BranchParams.campaign = referringParams.getString("~campaign");
								localStorageW.putString("FBAdString", AppInfo.BranchParams.campaign).apply();

								Util.NewLog("Main", "FB: " + AppInfo.BranchParams.campaign);
							}
						} catch (JSONException e) {
							Util.NewLog("Main", "Parse Branch Error: " + e.getMessage());
						}
					}
				} else {
					Util.NewLog("Main", "Branch error: " + error.getMessage());
				}
			}
		}, this.getIntent().getData(), this);

		// FB 廣告
		if(this.getIntent().getDataString() != null) {
			String intentString = this.getIntent().getDataString();
			if (intentString.contains("valreto://open/")) {
				int q = intentString.indexOf("?");

				String fbAdString = (q != -1)? intentString.substring(0, q) : intentString;
				fbAdString = fbAdString.replace("valreto://open/", "");
				localStorageW.putString("FBAdString", fbAdString).apply();

				Util.NewLog("Main", "FB: " + fbAdString);
			}
		}

		// Facebook AppLinks 後台用
		AppLinkData.fetchDeferredAppLinkData(mContext,
				new AppLinkData.CompletionHandler() {
					@Override
					public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
						// 找回上次點擊的連結
						if(appLinkData != null && appLinkData.getTargetUri() != null) {
							String fbAdString = appLinkData.getTargetUri().toString().replace("valreto://open/", "");
							localStorageW.putString("FBAdString", fbAdString).apply();

							Util.NewLog("Main", "FBD: " + fbAdString);
						}
					}
				}
		);
	}

	// 點選推訊進 app 時，要確認是否有帶連結
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that the next onStart reads the link data of the intent
		// that just arrived, not the one that first created the activity.
		this.setIntent(intent);
	}

	@Override
	protected void onResume() {
        super.onResume();

		// FB 廣告
		AppEventsLogger.activateApp(getApplication());
    }

	@Override
	protected void onPause() {
		super.onPause();

		// Saves the in-memory log each time the activity pauses. updateLogInfo reads this key on
		// the next start, and the crash handler commits the same key synchronously.
		this.localStorageW.putString("logInfo", AppInfo.logInfo).apply();
	}

	// 初始化本機儲存與使用者資料
	void initApp() {
		// Opens the preferences that every other method in this class reads through localStorage
		// and writes through localStorageW.
		this.localStorage = mContext.getSharedPreferences("NewSettings", Context.MODE_PRIVATE);
		this.localStorageW = this.localStorage.edit();

		// Fetches app preferences only on the first run. The false flag is written by the apply
		// that follows the host id step, together with any new host id.
		if(this.localStorage.getBoolean("getAppPrefs", true)) {
			Util.getAppPrefs();
			this.localStorageW.putBoolean("getAppPrefs", false);
		}

		String userHostId = this.localStorage.getString("hostId", "");
		if (userHostId.length() == 0) {
			// new user
			AppInfo.newUser = true;
			// Creates a random identifier below 2^32, printed as unpadded lowercase hex. For a
			// random value of 0.5 the product is 2147483648, which gives "80000000". It is stored
			// under hostId and reused on every later launch.
			userHostId = Long.toHexString((long) Math.floor(Math.random() * Math.pow(2, 32)));
			this.localStorageW.putString("hostId", userHostId);
		}

		// 記錄手機使用者
		this.localStorageW.apply();
		// Sends the stored phone as a push tag on every launch; an empty string is sent when no
		// phone has been saved.
		OneSignal.sendTag("phone", this.localStorage.getString("userPhone", ""));

		AppInfo.hostId = userHostId;

		// The check uses userFirstName, but the name itself is read from userName. With no first
		// name, the name becomes "New User " followed by the host id.
		if(this.localStorage.getString("userFirstName", "").length() == 0) {
			AppInfo.userName = "New User " + this.localStorage.getString("hostId", "");
		} else {
			AppInfo.userName = this.localStorage.getString("userName", "");
		}

		// 移除不安全的密碼
		this.localStorageW.remove("userPassword");
		this.localStorageW.remove("userPassword1");
		// Both password removals above reach storage only with this apply.
		this.localStorageW.apply();

		if(this.localStorage.getBoolean("userLogin", false)) {
			// Migrates a logged-in user saved without userLoginType, which reads as the default
			// -1. The login type becomes 0, and the old userCountry and userPhone values are
			// copied into userAccountCountry and userAccount.
			if (this.localStorage.getInt("userLoginType", -1) == -1) {
				// 舊 user 資訊
				this.localStorageW.putInt("userLoginType", 0);
				this.localStorageW.putInt("userAccountCountry", this.localStorage.getInt("userCountry", -1));
				this.localStorageW.putString("userAccount", this.localStorage.getString("userPhone", ""));

				this.localStorageW.apply();
			}

			// A login with no stored token is downgraded to logged out. Otherwise the token is
			// refreshed, and on completion the stored log is loaded and either uploaded or
			// extended; this is the only path that reaches updateLogInfo.
			if (this.localStorage.getString("userToken", "").equals("")) {
				this.localStorageW.putBoolean("userLogin", false).apply();
			} else {
				Util.getUserToken(new Util.getUserTokenCallback() {
					@Override
					public void complete(String token) {
						Util.updateLog("Refresh Token");   // 取得 auth_token
						Main.this.updateLogInfo();   // 上傳 log
					}
				}, false);
			}
		}
	}

	// 預先載入 Web
	void initWeb() {
		// Creates the two WebViews whose static webView fields onBackPressed uses for history
		// navigation; if either is still null at that point, Back on its page does nothing.
		CartWeb.initWebView(true);
		OrderListWeb.initWebView(true);
	}

//----------------------------------
	// 紀錄 logs
	void updateLogInfo() {
		// The in-memory log is replaced by the stored one, or by an empty string when nothing was
		// stored. More than three lines counts as an earlier error. For "a\nb\nc\nd", split gives
		// 4 pieces and the log is uploaded, while "a\nb\nc" gives 3 and only a start-up line is
		// appended. split drops trailing empty pieces, so a final newline adds nothing.
		String storedLogInfo = this.localStorage.getString("logInfo", "");

		if(storedLogInfo.length() == 0) {
			AppInfo.logInfo = "";
		} else {
			AppInfo.logInfo = storedLogInfo;
		}

		// 錯誤訊息
		if(AppInfo.logInfo.split("\n").length > 3) {
			// 發生錯誤，立刻上傳
			this.uploadLog();
		} else {
			// 沒有錯誤，就記錄每次登入
			Util.updateLog("App v." + AppInfo.appVersion + "initialize");
		}
	}

	// 上傳 log
	void uploadLog() {
		// 取得現在時間
		Date date = new Date();
		// Builds a file name of the form YYYY-MM-DD-HH-mm-ss.txt from the current local time, with
		// each field zero-padded.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		String year = String.format("%04d", cal.get(Calendar.YEAR));
		String month = String.format("%02d", cal.get(Calendar.MONTH) +1);   // 月份從 0 開始
		String today = String.format("%02d", cal.get(Calendar.DATE));
		String hrs = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
		String min = String.format("%02d", cal.get(Calendar.MINUTE));
		String second = String.format("%02d", cal.get(Calendar.SECOND));

		String fileName = year + "-" + month + "-" + today + "-" + hrs + "-" + min + "-" + second + ".txt";
		// Writes the current log to that file and returns its directory; the upload below joins
		// that directory and the file name into the path it sends.
		String logPath = Util.writeLog(fileName);

		// The server receives the app index, a destination folder built from "androidLogNew\" and
		// the host id, and login fields. The file itself goes in the multipart field "file" with
		// an image/jpeg content type.
		Map<String, String> postData = new HashMap<>(4);
		postData.put("app_index", AppInfo.appIndex);
		postData.put("destDir", "androidLogNew\\" + this.localStorage.getString("hostId", ""));
		postData.put("login", "YOUR_UPLOAD_LOGIN");
		postData.put("pwd", "YOUR_UPLOAD_PASSWORD");

		Map<String, String> imageData = new HashMap<>(3);
		imageData.put("uri", logPath + "/" + fileName);
		imageData.put("type", "image/jpeg");
		imageData.put("field", "file");

		Util.ajax(new Util.ajaxArgs(ServerURL.UPLOAD_IMAGE_SERVER, postData, imageData, 1), new Util.ajaxCallback() {
			@Override
			public void success(String response) {
				// After a successful upload, a corrupt-image report is also sent if the CorruptJPG
				// flag is set, and the in-memory log restarts with a single start-up line.
				// Timeouts and HTTP errors leave the log as it was, and complete removes the local
				// log file.
				if(Main.this.localStorage.getBoolean("CorruptJPG", false)) {
					Util.sendJPGCorruptMail();
				}

				AppInfo.logInfo = "";
				Util.updateLog("App v." + AppInfo.appVersion + "initialize");
			}

			@Override
			public void timeout(int retry) {}

			@Override
			public void error(int httpCode) {}

			@Override
			public void onProgress(int progress) {}

			@Override
			public void complete() {
				Util.deleteLog();
			}
		});
	}

//-----------------------------------------------------------------
	@Override
	public void onBackPressed() {
		// Back is ignored while the spinner is showing, so a page change or request in progress
		// cannot be interrupted.
		if (this.mSpinner.shown) {
			return;
		}

		// Maps the current page to a back behaviour. Indexes 0 and 1 are the cart and order web
		// pages, 2 to 5 are top-level pages that ask before leaving, and -1 means any other page
		// handles Back itself.
		int naviIndex = -1;
		switch (curPage) {
			case "ChooseProduct":
				naviIndex = 2; break;
			case "Order":
				naviIndex = 1; break;
			case "Cart":
				naviIndex = 0; break;
			case "ShopCart":
				naviIndex = 3; break;
			case "OrderList":
				naviIndex = 4; break;
			case "Setting":
				naviIndex = 5; break;
		}

		switch (naviIndex) {
			case 0:
			case 1:
				// Cart steps back in the cart web view, Order in the order web view.
				WebView web = naviIndex == 0 ? CartWeb.webView : OrderListWeb.webView;
				// If the WebView has not been created yet, Back on these pages does nothing. When
				// the page has no history, the user returns to the product list, which slides in
				// from the right.
				if(web != null) {
					// WebView Back
					if (web.canGoBack()) {
						web.goBack();
					} else {
						// 如果網頁沒有 history，則回上一頁
						navigate("ChooseProduct", 1);
					}
				}
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				new Alert("confirm").setMsgId(R.string.main_leave_app)
						.setLeftButton(R.string.alert_cancel)
						.setRightButton(R.string.alert_ok, new Alert.AlertJListener() {
							@Override
							public void onClick() {
								// Uses commit rather than apply so the log is on disk before
								// System.exit ends the process.
								Main.this.localStorageW.putString("logInfo", AppInfo.logInfo).commit();

								Main.mActivity.finish();
								System.exit(0);
							}
						}).show();
				break;
			default:
				// Passes Back to the page fragment tagged with curPage. When none matches, the
				// fragment tagged "ImageProduct" receives it, and with neither present Back is
				// ignored.
				valreToPage mFragment = (valreToPage) mNavigator.findFragmentByTag(curPage);

				if(mFragment == null) {
					// WebView 做特例
					mFragment = (valreToPage) mNavigator.findFragmentByTag("ImageProduct");
				}

				if (mFragment != null) {
					mFragment.onBackPressed();
				}
		}
	}
//-----------------------------------------------------------------

	public static void navigate(String page, int direction) {
		// Shorthand that always records the current page as the previous one before moving.
		navigate(page, direction,true);
	}

	/**
	 * direction selects the animation: 1 slides the new page in from the right, and -1 slides it
	 * in from the left. -2 returns from payment by popping the back stack, and any other value
	 * switches without a slide. With backNavi false, prevPage is left unchanged, so later
	 * comparisons still use the page before the one being replaced.
	 */
	public static void navigate(String page, int direction, boolean backNavi) {
		// Until onCreate assigns the fragment manager, calls return at once and leave curPage and
		// the spinner untouched.
		if (mNavigator == null) { return; }
		boolean useFadeAnimate = true;

		Main.pageTransition = true;

		// save as previous
		if (backNavi) { prevPage = curPage; }
		curPage = page;

		boolean hidePage = false;
		FragmentTransaction mTransaction = mNavigator.beginTransaction();
		// Slides apply only when moving to a page different from the previous one. Going to
		// Setting or ChooseProduct when it matches the previous page sets hidePage, which skips
		// the fragment swap, bar update and cache clearing; only the spinner is stopped. For
		// example, navigating to Setting from Setting with backNavi true leaves the screen as it
		// is.
		if (Main.prevPage != null && curPage != null
				&& !curPage.equals(Main.prevPage)) {
			if (direction == 1) {
				// 往右一頁  →
				mTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
			} else if (direction == -1) {
				// 往左一頁  ←
				mTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		} else if (Main.prevPage != null && curPage != null
				&& (curPage.equals("Setting") || curPage.equals("ChooseProduct"))) {
			hidePage = true;
		}

		if (!hidePage) {
			// NavigationBar 分頁: 0 產品, 1 購物車, 2 訂單, 3 設定
			int naviIndex = 0;
			// Returning from payment pops the card-payment page that was added on top of
			// OrderFill. The page is then labelled "Payment" and navigation tab 1 is selected.
			if (direction == -2) {
				// 從付款頁返回
				curPage = "Payment";
				mNavigator.popBackStack();
				naviIndex = 1;
			} else {
				// Each page name creates a new fragment tagged with that name, so onBackPressed
				// can find it later. naviIndex picks the highlighted tab, and sub-pages set
				// useFadeAnimate to false. An unknown name commits nothing but still highlights
				// tab 0 with a fade.
				switch (curPage) {
					case "ImageProduct":
						naviIndex = 0;
						useFadeAnimate = false;

						mTransaction.replace(R.id.main_content, new ImageProductWeb(), curPage).commitAllowingStateLoss();
						break;
					case "ProductIntroduction":
						naviIndex = 0;
						useFadeAnimate = false;

						mTransaction.replace(R.id.main_content, new ProductIntroduction(), curPage).commitAllowingStateLoss();
						break;
					case "ChooseProduct":
						naviIndex = 0;

						mTransaction.replace(R.id.main_content, new ChooseProduct(), curPage).commitAllowingStateLoss();
						break;
					case "ChooseAlbum":
						naviIndex = 0;
						useFadeAnimate = false;

						mTransaction.replace(R.id.main_content, new ChooseAlbum(), curPage).commitAllowingStateLoss();
						break;
					case "ChoosePhoto":
						naviIndex = 0;
						useFadeAnimate = false;

						mTransaction.replace(R.id.main_content, new ChoosePhoto(), curPage).commitAllowingStateLoss();
						break;
					case "ChooseBorderColor":
						naviIndex = 0;
						useFadeAnimate = false;

						mTransaction.replace(R.id.main_content, new ChooseBorderColor(), curPage).commitAllowingStateLoss();
						break;
					case "Manual":
						naviIndex = 0;
						useFadeAnimate = false;

						mTransaction.replace(R.id.main_content, new Manual(), curPage).commitAllowingStateLoss();
						break;
					case "ImagePreview":
						naviIndex = 0;
						useFadeAnimate = false;

						mTransaction.replace(R.id.main_content, new ImagePreview(), curPage).commitAllowingStateLoss();
						break;
					case "Rearrange":
						naviIndex = 0;
						useFadeAnimate = false;

						mTransaction.replace(R.id.main_content, new Rearrange(), curPage).commitAllowingStateLoss();
						break;
					case "LoginFormP":
						naviIndex = 0;
						useFadeAnimate = false;

						LoginForm lfP = new LoginForm();
						lfP.setType("P");
						mTransaction.replace(R.id.main_content, lfP, curPage).commitAllowingStateLoss();
						break;
					case "LoginFormS":
						naviIndex = 0;
						useFadeAnimate = false;

						LoginForm lfS = new LoginForm();
						lfS.setType("S");
						mTransaction.replace(R.id.main_content, lfS, curPage).commitAllowingStateLoss();
						break;
					case "OrderFill":
						naviIndex = 0;
						useFadeAnimate = false;

						mTransaction.replace(R.id.main_content, new OrderFill(), curPage).commitAllowingStateLoss();
						break;
					case "PayCathayCreditCard":
						naviIndex = 0;
						useFadeAnimate = false;

						// Added on the back stack over OrderFill, so direction -2 pops back to it.
						mTransaction.addToBackStack(null).add(R.id.main_content, new PayCathayCreditCardWeb(), curPage).commitAllowingStateLoss();
						break;
					case "QnAP":
						naviIndex = 1;
						useFadeAnimate = false;

						// QnAP is layered on top of the current page and put on the back stack,
						// with slide animations for both adding and popping, and it selects tab 1.
						mTransaction.addToBackStack(null).setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right, R.anim.slide_in_left, R.anim.slide_out_right)
								.add(R.id.main_content, new QnA(), curPage).commitAllowingStateLoss();
						break;
					// ShopCart and Cart use the same web fragment but different tags, so
					// onBackPressed treats them differently. Cart steps back through WebView
					// history, while ShopCart asks before leaving the app.
					case "ShopCart":
						naviIndex = 1;

						mTransaction.replace(R.id.main_content, new CartWeb(), curPage).commitAllowingStateLoss();
						break;
					case "Cart":
						naviIndex = 1;

						mTransaction.replace(R.id.main_content, new CartWeb(), curPage).commitAllowingStateLoss();
						break;
					// OrderList and Order follow the same split: Order steps back through the
					// order WebView's history, while OrderList asks before leaving the app.
					case "OrderList":
						naviIndex = 2;

						mTransaction.replace(R.id.main_content, new OrderListWeb(), curPage).commitAllowingStateLoss();
						break;
					case "Order":
						naviIndex = 2;
						mTransaction.replace(R.id.main_content, new OrderListWeb(), curPage).commitAllowingStateLoss();
						break;
					case "Setting":
						naviIndex = 3;

						mTransaction.replace(R.id.main_content, new Setting(), curPage).commitAllowingStateLoss();
						break;
					case "QueryAccount":
						naviIndex = 3;
						useFadeAnimate = false;

						mTransaction.replace(R.id.main_content, new QueryAccount(), curPage).commitAllowingStateLoss();
						break;
					case "ModifyPassword":
						naviIndex = 3;
						useFadeAnimate = false;

						mTransaction.replace(R.id.main_content, new ModifyPassword(), curPage).commitAllowingStateLoss();
						break;
					case "Register":
						naviIndex = 3;
						useFadeAnimate = false;

						mTransaction.replace(R.id.main_content, new Register(), curPage).commitAllowingStateLoss();
						break;
					case "AppTerm":
						naviIndex = 3;
						useFadeAnimate = false;

						mTransaction.replace(R.id.main_content, new AppTermWeb(), curPage).commitAllowingStateLoss();
						break;
					case "AppPrivacy":
						naviIndex = 3;
						useFadeAnimate = false;

						mTransaction.replace(R.id.main_content, new AppPrivacyWeb(), curPage).commitAllowingStateLoss();
						break;
					case "PayRecharge":
						naviIndex = 3;
						useFadeAnimate = false;

						mTransaction.replace(R.id.main_content, new PayRechargeWeb(), curPage).commitAllowingStateLoss();
						break;
					case "UserInfo":
						naviIndex = 0;
						useFadeAnimate = false;

						mTransaction.replace(R.id.main_content, new UserInfoWeb(), curPage).commitAllowingStateLoss();
						break;
					case "QnA":
						naviIndex = 0;
						useFadeAnimate = false;

						mTransaction.replace(R.id.main_content, new QnA(), curPage).commitAllowingStateLoss();
						break;
				}
			}

			// Each navigation that is not skipped is logged under the requested name, which
			// differs from curPage when direction is -2.
			Util.updateLog("Navigate to " + page);
			Log.e("snake", "Navigate to " + page);

			// 設定 NavigationBar Style
			mNaviBar.updateNaviBar(naviIndex, useFadeAnimate);

			// 記憶體管理, 關閉多餘的 Picasso Cache
			PicassoTool.clearCache(PicassoView.mPicasso);
			// Together with the cache clear above, requests a garbage collection after each page
			// swap to release memory held by images from the previous page.
			System.gc();
		}

		// Runs on every call that gets past the fragment-manager check, including skipped swaps,
		// so the spinner is stopped after each such navigation.
		Main.mSpinner.stop();
		Main.pageTransition = false;
	}

	// 例外錯誤
	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		// Appends the stack trace to the log, then saves it with commit so it is written before
		// the process exits.
		Util.updateLog(Log.getStackTraceString(throwable));
		// 存檔
		this.localStorageW.putString("logInfo", AppInfo.logInfo).commit();

		// 發送錯誤郵件
		this.sendErrorMail();

		// 發送錯誤訊息
		this.uploadErrorLog(thread, throwable);

		// Forwards to the handler saved in onCreate, unless its class name contains "Main", which
		// keeps an instance of this class from being called again. The process then exits either
		// way.
		if (mDefaultUEH != null) {
			if (!mDefaultUEH.getClass().getName().contains("Main")) {
				mDefaultUEH.uncaughtException(thread, throwable);
			}
		}

		System.exit(0);
	}

	// 發送錯誤郵件
	void sendErrorMail() {
		// Posts a report to the log-mail service. The title holds the app version, host id, device
		// model and system version. The body holds the stored phone, the user name and the log,
		// with newlines turned into <br> for HTML. Every callback ignores the outcome.
		Map<String, String> postData = new HashMap<>(3);
		postData.put("mail", "crash-report@mail.example");
		postData.put("title", "RuntimeError, DROID_"
				+ AppInfo.appVersion + " by "
				+ this.localStorage.getString("hostId", "")
				+ " @ " + DeviceInfo.model
				+ ", Ver-" + DeviceInfo.systemVersion);
		postData.put("body", "User phone: " + this.localStorage.getString("userPhone", "")
				+ "<br> UserName: <br>" + this.localStorage.getString("userName", "")
				+ AppInfo.logInfo.replace("\n", "<br>"));

		Util.ajax(new Util.ajaxArgs(ServerURL.SEND_LOG, postData, null, 0), new Util.ajaxCallback() {
			@Override
			public void success(String response) {

			}

			@Override
			public void timeout(int retry) {

			}

			@Override
			public void error(int httpCode) {

			}

			@Override
			public void onProgress(int progress) {

			}

			@Override
			public void complete() {

			}
		});
	}

	// 錯誤訊息
	void uploadErrorLog(Thread thread, Throwable throwable) {
		// 取得現在時間
		Date date = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		String year = String.format("%04d", cal.get(Calendar.YEAR));
		String month = String.format("%02d", cal.get(Calendar.MONTH) +1);   // 月份從 0 開始
		String today = String.format("%02d", cal.get(Calendar.DATE));
		String hrs = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
		String min = String.format("%02d", cal.get(Calendar.MINUTE));
		String second = String.format("%02d", cal.get(Calendar.SECOND));

		// Same upload as uploadLog, except that the file name starts with "ERROR-". On success the
		// saved log key is removed so the next launch does not upload it again, and complete
		// deletes the local file.
		String fileName = "ERROR-" + year + "-" + month + "-" + today + "-" + hrs + "-" + min + "-" + second + ".txt";
		String logPath = Util.writeLog(fileName);

		Map<String, String> postData = new HashMap<>(4);
		postData.put("app_index", AppInfo.appIndex);
		postData.put("destDir", "androidLogNew\\" + this.localStorage.getString("hostId", ""));
		postData.put("login", "YOUR_UPLOAD_LOGIN");
		postData.put("pwd", "YOUR_UPLOAD_PASSWORD");

		Map<String, String> imageData = new HashMap<>(3);
		imageData.put("uri", logPath + "/" + fileName);
		imageData.put("type", "image/jpeg");
		imageData.put("field", "file");

		Util.ajax(new Util.ajaxArgs(ServerURL.UPLOAD_IMAGE_SERVER, postData, imageData, 1), new Util.ajaxCallback() {
			@Override
			public void success(String response) {
				// 發送後刪除
				Main.this.localStorageW.remove("logInfo").apply();
			}

			@Override
			public void timeout(int retry) {

			}

			@Override
			public void error(int httpCode) {

			}

			@Override
			public void onProgress(int progress) {

			}

			@Override
			public void complete() {
				Util.deleteLog();
			}
		});
	}

//-----------------------------------------------------------------

	// 檔案上傳, Google 登入, Facebook 登入
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("snake", "onActivityResult " + requestCode);
		Util.updateLog("onActivityResult " + requestCode);

		// 檔案上傳
		if(requestCode == FILE_CHOOSER_RESULT_CODE) {
			if( null == mUploadMessage && null == mUploadCallbackAboveL ) return;
			// A file-chooser result with no pending callback is ignored. A cancelled or empty
			// result yields null, which tells the WebView that no file was chosen.
			Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
			if( mUploadCallbackAboveL != null ) {
				onActivityResultAboveL(requestCode, resultCode, data);
			} else if( mUploadMessage != null ) {
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
			}
		} else {
			// 取消尚未完成的檔案選擇
			if (mUploadMessage != null) {
				// Any other result answers a still-pending file request with null, so the waiting
				// WebView callback is not left unanswered.
				mUploadMessage.onReceiveValue(null);
				mUploadMessage = null;
			} else if (mUploadCallbackAboveL != null) {
				mUploadCallbackAboveL.onReceiveValue(null);
				mUploadCallbackAboveL = null;
			}
		}

		// Google 登入
		if (requestCode == RC_SIGN_IN) {
			// The Task returned from this call is always completed, no need to attach a listener.
			Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
			// Any failure, including a cancelled sign-in, ends in the catch below, because
			// getResult throws ApiException in that case.
			try {
				GoogleSignInAccount account = task.getResult(ApiException.class);

				if(account.getEmail() != null) {
					String gEmail = account.getEmail();
					// The email is saved only when it is non-empty and differs from the one
					// already stored.
					if (!this.localStorage.getString("GOOGLE_EMAIL", "").equals(gEmail) && gEmail.length() > 0) {
						this.localStorageW.putString("GOOGLE_EMAIL", gEmail)
								.apply();

						Util.NewLog("Google Info", gEmail);
					}
				}

				// Exchanges the one-time server auth code for an access token at Google's OAuth
				// token endpoint. The access_token from the JSON reply becomes
				// AppInfo.GoogleAuthToken, and a reply without one leaves the old token in place.
				// getAuthTokenInProcess is cleared on success, timeout, HTTP error and caught
				// exception alike.
				Map<String, String> params = new HashMap<>(5);
				params.put("code", account.getServerAuthCode());
				params.put("client_id", AppInfo.GooglePhotoClientID);
				params.put("client_secret", AppInfo.GooglePhotoClientSecret);
				params.put("redirect_uri", "");
				params.put("grant_type", "authorization_code");

				Util.ajax(new Util.ajaxArgs("https://www.googleapis.com/oauth2/v4/token", params, null, 0), new Util.ajaxCallback() {
					@Override
					public void success(String response) {
						try {
							AppInfo.GoogleAuthToken = new JSONObject(response).getString("access_token");
						} catch (JSONException ignored) {

						}

						AppInfo.getAuthTokenInProcess = false;
					}

					@Override
					public void timeout(int retry) {
						AppInfo.getAuthTokenInProcess = false;
					}

					@Override
					public void error(int httpCode) {
						AppInfo.getAuthTokenInProcess = false;
					}

					@Override
					public void onProgress(int progress) {

					}

					@Override
					public void complete() {}
				});
			} catch (Exception ex) {
				Util.updateLog(ex.toString());
				AppInfo.getAuthTokenInProcess = false;
			}
		} else {
			// Facebook 登入
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Builds the Uri array for the newer file-chooser callback. Multiple selections arrive as clip
	 * data, one Uri per item, but a data string, when present, replaces that array with a single
	 * Uri. Picking three images with no data string gives three Uris, and a cancelled result gives
	 * null. The callback is cleared afterwards so it is answered only once.
	 */
	private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
		if( requestCode != FILE_CHOOSER_RESULT_CODE || mUploadCallbackAboveL == null )
			return;

		Uri[] results = null;
		if( resultCode == Activity.RESULT_OK ) {
			if( intent != null ) {
				String dataString = intent.getDataString();
				ClipData clipData = intent.getClipData();
				if( clipData != null ) {
					results = new Uri[clipData.getItemCount()];
					for( int i = 0; i < clipData.getItemCount(); i++ ) {
						ClipData.Item item = clipData.getItemAt( i );
						results[i] = item.getUri();
					}
				}
				if( dataString != null )
					results = new Uri[]{Uri.parse( dataString )};
			}
		}
		mUploadCallbackAboveL.onReceiveValue( results );
		mUploadCallbackAboveL = null;
	}

//-----------------------------------------------------------------

	/*
	GooglePhotos 沒有類似 Facebook.login() 的功能
	先用 Google Sign-In 去模擬登入, 再取得 Token, 使用完可以 logout
	*/

	// 取得 serverAuthCode, Google 登入
  	public static void googleSignIn() {
		// The chosen account comes back to onActivityResult under RC_SIGN_IN, which exchanges its
		// server auth code for a token.
		Intent signInIntent = mGoogleSignInClient.getSignInIntent();
		mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	// 登出，強制讓使用者選要用哪個 email
	// 此時 photo access_token 也會過期喔
	public static void googleSignOut() {
		Main.mSpinner.start();

		// Revokes the app's access instead of only signing out. The spinner covers the screen
		// until the revoke completes, whether it succeeds or fails.
		mGoogleSignInClient.revokeAccess()
				.addOnCompleteListener(Main.mActivity, new OnCompleteListener<Void>() {
					@Override
					public void onComplete(Task<Void> task) {
						Main.mSpinner.stop();
					}
				});
	}

//-----------------------------------------------------------------

	// When user click notification, show image on the main screen
	private class CustomNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
		@Override
		public void notificationOpened(final OSNotificationOpenResult result) {
			OSNotificationAction.ActionType actionType = result.action.type;
			final JSONObject data = result.notification.payload.additionalData;
			if (data != null) {
				// Notifications without a "url" entry in their extra data are ignored; msg, size,
				// color and video are optional.
				final String imageURL = data.optString("url", null);
				if (imageURL != null) {
					// 將字面上的 "\n" 轉成換行
					final String msg = data.optString("msg", "").replace("\\n", "\n");

					// A zero footer font means dimensions are not set yet, so they are computed
					// here before the text size is scaled.
					if (DimensionInfo.font.footerFont == 0) {
						DimensionInfo.updateDimensionInfo();
					}

					// The text size is the footer font scaled by "size": with a 40 px footer font
					// and a size of 1.5, the message is drawn at 60 px. The color is a hex string
					// without "#", white by default, and parseColor throws on a value it cannot
					// read.
					final int msgSize = Math.round((float) DimensionInfo.font.footerFont * (float) data.optDouble("size", 1));
					final int msgColor = Color.parseColor("#" + data.optString("color", "ffffff"));
					final String videoURL = data.optString("video", "");

					// showImage is deferred by 250 ms after the notification is opened.
					Util.setTimeout(new Util.timeoutCallback() {
						@Override
						public void runCallback() {
							showImage(imageURL, msg, msgSize, msgColor, videoURL);
						}
					}, 250);
				}
			}
		}
	}

	/**
	 * Waits for AppInfo.infoShown by rechecking every 100 ms, then waits for the overlay view by
	 * rechecking every 250 ms. Both loops repeat until their condition holds, and once ready the
	 * overlay is filled after a further 200 ms.
	 */
	void showImage(final String imageURL, final String msg, final int size, final int color, final String videoURL) {
		if (!AppInfo.infoShown) {
			Util.setTimeout(new Util.timeoutCallback() {
				@Override
				public void runCallback() {
					Main.this.showImage(imageURL, msg, size, color, videoURL);
				}
			}, 100);
		} else {
			final FrameLayout overlay = Main.this.findViewById(R.id.pushOverlay);
			if (overlay != null) {
				Util.setTimeout(new Util.timeoutCallback() {
					@Override
					public void runCallback() {
						final PicassoView largeView = overlay.findViewById(R.id.pushOverlayImage);
						// The image is a square as wide as the page, and the caption takes half of
						// the remaining height. For a 1080 by 1920 page, the caption box is 1080
						// wide and 420 high.
						largeView.setSize(DimensionInfo.layout.pageWidth, DimensionInfo.layout.pageWidth);
						largeView.setSource(imageURL);

						TextView title = overlay.findViewById(R.id.pushOverlayText);
						FrameLayout.LayoutParams etLayout = (FrameLayout.LayoutParams) title.getLayoutParams();
						etLayout.width = DimensionInfo.layout.pageWidth;
						etLayout.height = (DimensionInfo.layout.pageHeight - DimensionInfo.layout.pageWidth) / 2;
						title.setHeight((DimensionInfo.layout.pageHeight - DimensionInfo.layout.pageWidth) / 2);
						title.setText(msg);
						title.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
						title.setTextColor(color);
						title.setLayoutParams(etLayout);

						// Clearing any running animation and restoring full opacity makes the
						// overlay visible again after an earlier hide. Tapping the overlay hides
						// it and also disables tapping on the image.
						overlay.clearAnimation();
						overlay.setClickable(true);
						overlay.setAlpha(1);
						overlay.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								v.setClickable(false);
								v.startAnimation(AnimationModel.OverlayHide());
								largeView.setOnClickListener(null);
								largeView.setClickable(false);
							}
						});

						// With a video URL, a play icon one third of the page width is shown at
						// 75% opacity. Tapping the image then hides the overlay, animates the icon
						// and opens the video link, after which the image's tap is removed.
						if (videoURL.length() > 0) {
							final PicassoView playIconView = overlay.findViewById(R.id.pushOverlayVideoIcon);
							playIconView.setSize(DimensionInfo.layout.pageWidth / 3, DimensionInfo.layout.pageWidth / 3);
							playIconView.setSource("/android_asset/misc/video_play.png");
							playIconView.setAlpha(0.75f);

							largeView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									overlay.setClickable(false);
									overlay.startAnimation(AnimationModel.OverlayHide());
									playIconView.startAnimation(AnimationModel.filterClick());

									v.setOnClickListener(null);
									v.setClickable(false);

									Util.openLink(videoURL);
								}
							});
						}
					}
				}, 200);
			} else {
				Util.setTimeout(new Util.timeoutCallback() {
					@Override
					public void runCallback() {
						showImage(imageURL, msg, size, color, videoURL);
					}
				}, 250);
			}
		}
	}

//-----------------------------------------------------------------

	// 取得所購物車數量, 更新 cart 數量
	public static void getCartList(final int needIgnore) {
		// Without a login, the badge count is reset to 0 on the navigation bar and, when the
		// product introduction view exists, on its header; no request is sent.
		if(!localStorage.getBoolean("userLogin", false)) {
			// 沒有登入, 則不需要
			Main.mNaviBar.updateBadgeCount(0);
			if(ProductIntroduction.mView != null) {
				Header mHeader = ProductIntroduction.mView.findViewById(R.id.product_introduction_header);
				mHeader.updateBadgeCount(0);
			}
		} else {
			// needIgnore is sent as the request's "type" field, together with the stored token.
			// The count is read from data.count, and the badges show 0 when data or count is
			// missing. A reply that is not JSON, a timeout or an HTTP error leaves the badges
			// unchanged.
			Map<String, String> postData = new HashMap<>(4);
			postData.put("app", "0");
			postData.put("ver_no", "DROID_#_" + AppInfo.appVersion);
			postData.put("type", String.valueOf(needIgnore));
			postData.put("token", localStorage.getString("userToken", ""));

			Util.ajax(new Util.ajaxArgs(ServerURL.GET_CART_LIST, postData, null, 0), new Util.ajaxCallback() {
				@Override
				public void success(String response) {
					try {
						Log.e("snake", "getCart");
						JSONObject json = new JSONObject(response);

						int cnt = 0;
						try {
							// 讀不到 data.count 時數量維持 0
							json = json.getJSONObject("data");

							cnt = json.getInt("count");
						} catch (JSONException ignored) {
							ignored.printStackTrace();
						}

						Main.mNaviBar.updateBadgeCount(cnt);
						if(ProductIntroduction.mView != null) {
							Header mHeader = ProductIntroduction.mView.findViewById(R.id.product_introduction_header);
							mHeader.updateBadgeCount(cnt);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void timeout(int retry) {

				}

				@Override
				public void error(int httpCode) {

				}

				@Override
				public void onProgress(int progress) {}

				@Override
				public void complete() {}
			});
		}
	}
}
