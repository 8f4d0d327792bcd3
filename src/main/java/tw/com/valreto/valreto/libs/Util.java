/*
 * Gathers the app's static helpers around a few shared flows. Outgoing HTTP goes through ajax and
 * its AsyncTask ajaxAsync, which report back to an ajaxCallback on the main thread: first success,
 * timeout or error, then complete. Photos come from the media store or a cloud source (getAlbum,
 * getImage, getImageSync) and pass to resizeImage, which downloads remote sources, checks JPEG
 * integrity and writes a resized copy and one thumbnail into a per-product image folder. The
 * Google, Facebook and Instagram login helpers share the AppInfo.getAuthTokenInProcess flag, which
 * their callbacks reset to false, and store tokens and accounts in AppInfo fields and
 * Main.localStorage. Diagnostic text builds up in AppInfo.logInfo through updateLog and is written
 * to a file or mailed later. Corrupt JPEG copies queue in AppInfo.corruptJPGList until
 * uploadCorruptJPG sends them one by one; the remaining helpers parse a small tag markup into
 * spans, size views, show snackbars and report analytics events.
 */
package tw.com.valreto.valreto.libs;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import com.appsflyer.AppsFlyerLib;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.models.AlbumModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.CountryInfo;
import tw.com.valreto.valreto.models.DeviceInfo;
import tw.com.valreto.valreto.models.DimensionInfo;
import tw.com.valreto.valreto.models.DistrictInfo;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.valreToPage;
import tw.com.valreto.valreto.views.photo.ChoosePhoto;

/**
 * Static helpers shared by the app's pages: ajax, files and logs, login, sharing, analytics and UI.
 * Util holds the background task that loads one page of photos, and the argument type passed to
 * it.
 */
public class Util {

	/**
	 * Callback run once by setTimeout after the delay, on the thread whose Looper backed the
	 * Handler that setTimeout created.
	 */
	public interface timeoutCallback {
		void runCallback();
	}

	/**
	 * Holds the Picasso Target built in socialShare in a static field. Picasso keeps only a weak
	 * reference to a Target, so without this strong reference the target could be collected before
	 * onBitmapLoaded or onBitmapFailed runs, and the share would then never start. Each new share
	 * overwrites the previous target.
	 */
	public static Target loadTarget;

	/**
	 * Reads one media-store image at a zero-based position in the newest-first list of an album,
	 * or of all images when thisAlbumId is null. It returns a Photo with the image path, a
	 * thumbnail path, the size and two EXIF orientation codes: orientation for the full image and
	 * rotation for the thumbnail file. All queries and file reads run on the calling thread. The
	 * Photo is marked valid only when a positive width was found, so a position past the end or a
	 * null cursor gives empty paths, zero size and an invalid Photo.
	 */
	public static AlbumModel.Photo getImageSync(String thisAlbumId, int uriIndex, int position) {
		// Column order matters: getString(1) and getLong(0) below read DATA and _ID by position,
		// while WIDTH and HEIGHT are looked up by name.
		String[] photoProjections = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT };
		Uri[] photoUris = { MediaStore.Images.Media.EXTERNAL_CONTENT_URI };
		// Both codes start as ORIENTATION_NORMAL (1), the EXIF code for an upright image. The
		// standard EXIF orientations run from 1 to 8, and 0 means undefined.
		int sourceWidth = 0, sourceHeight = 0, rotation = ExifInterface.ORIENTATION_NORMAL, orientation = ExifInterface.ORIENTATION_NORMAL;
		BitmapFactory.Options options = null;
		String photoPath = "", thumbnailPath = "";

		options = new BitmapFactory.Options();
		// With inJustDecodeBounds set, BitmapFactory fills only outWidth and outHeight and
		// allocates no pixels. It is used only as a fallback when the media store reports no size.
		options.inJustDecodeBounds = true;
		Cursor cursor;

		Context mContext = Main.mContext;
		Uri photoUri = photoUris[uriIndex];
		// Without an album id the whole external image collection is read; with one, the query
		// filters on BUCKET_ID. Both queries sort by DATE_ADDED descending, so position 0 is the
		// most recently added image.
		if (thisAlbumId == null) {
			cursor = mContext.getContentResolver().query(photoUri, photoProjections, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		} else {
			cursor = mContext.getContentResolver().query(photoUri, photoProjections, MediaStore.Images.ImageColumns.BUCKET_ID + " = " + thisAlbumId, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		}
		if (cursor != null) {
			// Moving past the last row leaves the cursor after the last row. The isAfterLast test
			// then turns an out-of-range position, such as 10 in an album of 10 images, into an
			// empty invalid Photo instead of a failed read.
			cursor.moveToPosition(position);
			if (cursor.getCount() > 0 && !cursor.isAfterLast()) {
				photoPath = cursor.getString(1);
				sourceWidth = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
				sourceHeight = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));

				if (sourceWidth==0 || sourceHeight==0) {
					// the media store has no size yet, so read it from the file header
					try {
						File f = new File(photoPath);
						FileInputStream in = new FileInputStream(f);
						BitmapFactory.decodeFileDescriptor(in.getFD(), null, options);
						sourceWidth = options.outWidth;
						sourceHeight = options.outHeight;

						in.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// The image's _ID selects its mini thumbnail. A missing thumbnail leaves
				// thumbnailPath empty, and that case is handled once the orientation is known.
				long photId = cursor.getLong(0);
				Cursor thumbcursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(mContext.getContentResolver(), photId, MediaStore.Images.Thumbnails.MINI_KIND, null);
				if (thumbcursor != null) {
					if (thumbcursor.getCount() > 0) {
						thumbcursor.moveToFirst();
						thumbnailPath = thumbcursor.getString(thumbcursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
					}
					thumbcursor.close();
				}
				try {
					// JPEG paths, matched by substring in any letter case, are read with the
					// metadata-extractor library unless AppInfo.noMetaReader is set. Other files
					// use the platform ExifInterface, and so does the JPEG case when the library
					// throws anything other than ImageProcessingException.
					if (!AppInfo.noMetaReader && (photoPath.toLowerCase().contains(".jpg") || photoPath.toLowerCase().contains(".jpeg"))) {
						final File imageFile = new File(photoPath);
						Metadata metadata = null;
						try {
							metadata = ImageMetadataReader.readMetadata(imageFile);
							ExifIFD0Directory dir = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
							if (dir != null) {
								try {
									// A missing IFD0 directory or an unreadable tag leaves 0 here,
									// and the range check below turns 0 into ORIENTATION_NORMAL.
									orientation = dir.getInt(ExifIFD0Directory.TAG_ORIENTATION);
								} catch (MetadataException e) {
									e.printStackTrace();
									orientation = 0;
								}
							} else {
								orientation = 0;
							}
						} catch (ImageProcessingException e) {
							e.printStackTrace();
							orientation = 0;
						} catch (Exception e) {
							// ExifInterface returns ORIENTATION_NORMAL when the file has no
							// orientation tag.
							final ExifInterface exif = new ExifInterface(photoPath);
							orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						}
					} else {
						final ExifInterface exif = new ExifInterface(photoPath);
						orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					}
				} catch (IOException e) {
					// An IOException from ExifInterface resets only the orientation; the paths and
					// size read so far are kept.
					e.printStackTrace();
					orientation = ExifInterface.ORIENTATION_NORMAL;
				} catch (Exception e) {
					photoPath = "";
					thumbnailPath = "";
					sourceWidth = 0;
					sourceHeight = 0;
				}
				// Codes outside the EXIF range 1 to 8 are treated as upright.
				if (orientation == 0 || orientation >= 9) {
					orientation = ExifInterface.ORIENTATION_NORMAL;
				}
				if (thumbnailPath.length() == 0) {
					// without a thumbnail only the mirrored orientations are kept as rotation
					if (orientation==ExifInterface.ORIENTATION_FLIP_HORIZONTAL || orientation==ExifInterface.ORIENTATION_FLIP_VERTICAL || orientation==ExifInterface.ORIENTATION_TRANSPOSE || orientation==ExifInterface.ORIENTATION_TRANSVERSE) {
						rotation = orientation;
						// With no media-store thumbnail, the full image itself serves as the
						// thumbnail, so rotation describes that same file.
						thumbnailPath = photoPath;
					} else {
						rotation = ExifInterface.ORIENTATION_NORMAL;
						thumbnailPath = photoPath;
					}
				} else {
					// When a separate thumbnail file exists, its own EXIF tag is read. The four
					// pure rotations (1, 3, 6, 8) collapse to NORMAL, so only the mirrored codes
					// 2, 4, 5 and 7 survive as the rotation. For example, a thumbnail tagged 6
					// (ROTATE_90) gives rotation 1, while one tagged 2 (FLIP_HORIZONTAL) keeps 2.
					try {
						final ExifInterface exif = new ExifInterface(thumbnailPath);
						rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						if (rotation==ExifInterface.ORIENTATION_NORMAL || rotation==ExifInterface.ORIENTATION_ROTATE_180 || rotation==ExifInterface.ORIENTATION_ROTATE_90 || rotation==ExifInterface.ORIENTATION_ROTATE_270) {
							rotation = ExifInterface.ORIENTATION_NORMAL;
						}
					} catch (IOException e) {
						e.printStackTrace();
						rotation = ExifInterface.ORIENTATION_NORMAL;
					}
				}
				// A thumbnail code of 0 or above 8 inherits the full image's orientation; for
				// example, rotation 0 with orientation 6 becomes 6.
				if (rotation == 0 || rotation >= 9) {
					rotation = orientation;
				}
			}
			cursor.close();
		}
		// The last argument is the validity flag, which is true only when a positive width was
		// found.
		return new AlbumModel.Photo(photoPath, thumbnailPath, sourceWidth, sourceHeight, orientation, rotation, sourceWidth>0);
	}

	/**
	 * Removes the upload folder under AppInfo.appPath and everything inside it, which includes the
	 * log files that writeLog creates. The in-memory AppInfo.logInfo is not cleared.
	 */
	public static void deleteLog() {
		File f = new File(AppInfo.appPath + "/upload");
		deleteRecursive(f);
	}

	/**
	 * Runs cb once after interval milliseconds. new Handler() binds to the Looper of the calling
	 * thread, so it must be called on a thread that has one, normally the main thread, and the
	 * callback also runs there. A pending call cannot be cancelled, because the Handler is not
	 * kept.
	 */
	public static void setTimeout(final timeoutCallback cb, int interval) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				cb.runCallback();
			}
		}, interval);
	}

	/**
	 * When AppInfo.cloudAlbumLog is on, posts a report to ServerURL.SEND_LOG. The title carries
	 * the app version, stored host id, device model and system version; the body carries the
	 * stored phone, the user name and msg. Every callback is empty, so failures go unnoticed. Like
	 * every ajax call, ajaxAsync also adds the stored user token to these parameters.
	 */
	public static void sendFBErrorMail(String msg) {
		if (AppInfo.cloudAlbumLog) {
			Map<String, String> postParams = new HashMap<String, String>(3);

			postParams.put("mail", "log@mail.example");
			postParams.put("title", "FB photo parse error, DROID_" + AppInfo.appVersion + " by " + Main.localStorage.getString("hostId", "") + " @ " + DeviceInfo.model + ", Ver-" + DeviceInfo.systemVersion);
			postParams.put("body", "User phone: " + Main.localStorage.getString("userPhone", "") + " UserName: " + Main.localStorage.getString("userName", "")+" Content: "+msg);
			ajax(new ajaxArgs(ServerURL.SEND_LOG, postParams, null, 0), new ajaxCallback() {
				@Override
				public void success(String response) {
				}

				@Override
				public void error(int status_code) {
				}

				@Override
				public void timeout(int status_code) {
				}

				@Override
				public void onProgress(int count) {

				}

				@Override
				public void complete() {
				}
			});
		}
	}


	/**
	 * Runs one HTTP request described by args on a background AsyncTask and reports to cb on the
	 * main thread. Exactly one of these fires: success (state 0) with the body text; timeout
	 * (state 1), which covers any non-200 HTTP status and carries that status; or error (any other
	 * state, such as an exception), with the status or -1. complete then follows in every case.
	 * onProgress receives upload percentages for a file part. Chained callers such as
	 * uploadCorruptJPG rely on complete arriving last.
	 */
	public static void ajax(ajaxArgs args, final ajaxCallback cb) {
		// THREAD_POOL_EXECUTOR lets requests run in parallel. From API 11 on, plain execute queues
		// every AsyncTask on one serial executor, so a slow upload would hold back all other
		// requests. Below API 11, execute is the only choice.
		if (Build.VERSION.SDK_INT >= 11) {
			ajaxAsync asyncTask = new ajaxAsync(new ajaxAsync.AsyncResponse() {
				@Override
				public void processFinish(ajaxResponse response) {
					if (response.state == 0)
						cb.success(response.response);
					else if (response.state == 1)
						cb.timeout(response.code);
					else
						cb.error(response.code);
					cb.complete();
				}

				@Override
				public void processOnProgress(int count) {
					cb.onProgress(count);
				}
			});
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, args);
		} else {
			ajaxAsync asyncTask = new ajaxAsync(new ajaxAsync.AsyncResponse() {
				@Override
				public void processFinish(ajaxResponse response) {
					if (response.state == 0)
						cb.success(response.response);
					else if (response.state == 1)
						cb.timeout(response.code);
					else
						cb.error(response.code);
					cb.complete();
				}

				@Override
				public void processOnProgress(int count) {
					cb.onProgress(count);
				}
			});
			asyncTask.execute(args);
		}
	}

	/**
	 * Writes the whole in-memory log AppInfo.logInfo to appPath/upload/filename, replacing any
	 * earlier file of that name. It returns the upload folder path so a caller can send the
	 * folder's contents, or null when the folder cannot be made or the write fails. The in-memory
	 * log is left untouched, so a later write repeats the earlier lines.
	 */
	public static String writeLog(String filename) {
		File dir = new File(AppInfo.appPath + "/upload");
		boolean doSave = true;
		// doSave stays true when the folder already exists; otherwise it takes the result of
		// mkdirs.
		if (!dir.exists()) {
			doSave = dir.mkdirs();
		}

		if (doSave) {
			File file = new File(dir, filename);
			try {
				file.createNewFile();
				FileOutputStream fOut = new FileOutputStream(file);
				// OutputStreamWriter uses the platform default charset, which on Android is UTF-8.
				OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
				myOutWriter.append(AppInfo.logInfo);

				myOutWriter.close();

				fOut.flush();
				fOut.close();
				return AppInfo.appPath + "/upload";
			} catch (IOException e) {
				Log.e("Exception", "File write failed: " + e.toString());
			}
		}
		return null;
	}

	/**
	 * Opens link with ACTION_VIEW from the application context, which is why
	 * FLAG_ACTIVITY_NEW_TASK is needed. A link equal to the support mailto address first gets a
	 * fixed subject and body appended as query parameters, plus the stored user phone after a
	 * label when one is stored. If no installed app can handle the link, a short snackbar appears
	 * on the focused view; with no focused view, nothing is shown.
	 */
	public static void openLink(String link) {
		try {
			if (link.equals("mailto:support@mail.example")) {
				String orderPhone = Main.localStorage.getString("userPhone", "");
				// Subject and body pass through Uri.encode so that spaces, newlines and non-ASCII
				// text survive inside the mailto query.
				link += "?subject=" + Uri.encode("\u5ba2\u6236\u610f\u898b(TW)");
				link += "&body=" + Uri.encode("\u4f60\u597d,\n\n");
				if (orderPhone.length() > 0)
					link += Uri.encode("\u8a02\u55ae\u96fb\u8a71: " + orderPhone +"\n\n");
			}
			Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( link ) );
			browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Main.mContext.startActivity( browse );
		} catch (ActivityNotFoundException e) {
			View _v = Main.mActivity.getCurrentFocus();
			if (_v != null) showToast(_v, Main.mContext.getString(R.string.network_no_browser));
		}
	}

	/**
	 * Opens link with extra query parameters taken from params as alternating name and value
	 * entries, so params must have an even length. For example, {"a","1","b","2"} appends a=1 and
	 * b=2, each encoded by Uri.Builder, after any query the link already has. Unlike openLink,
	 * this method does not catch ActivityNotFoundException.
	 */
	public static void openEinvoice(String link, String[] params) {
		Intent browse = new Intent( Intent.ACTION_VIEW );
		Uri.Builder builder = Uri.parse(link).buildUpon();
		for (int i=0; i<params.length; i+=2) builder.appendQueryParameter(params[i], params[i+1]);
		browse.setData(Uri.parse(builder.build().toString()));
		browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Main.mContext.startActivity( browse );
	}

	/**
	 * Copies settings from the SharedPreferences file named Settings into Main.localStorage under
	 * the keys the rest of the app reads, translating values on the way. Several per-product keys
	 * receive the same global value. The edits are saved with apply, which returns at once and
	 * writes in the background. It also sets userLogin to false, so the user counts as logged out
	 * after the copy.
	 */
	public static void getAppPrefs() {
		SharedPreferences myPrefs = Main.mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = Main.localStorage.edit();

		// A book5 mode of 0 becomes the layout "photo", and any other value becomes "memo".
		prefEditor.putString("book5BookLayout", myPrefs.getInt("product.book5.mode", 0)==0 ? "photo" : "memo");
		int fontIndex = myPrefs.getInt("order.photo_font", 0);
		prefEditor.putInt("photoDefaultFont", fontIndex);
		prefEditor.putInt("photoSDefaultFont", fontIndex);
		prefEditor.putInt("calendar1DefaultFont", fontIndex);
		prefEditor.putInt("calendar2DefaultFont", fontIndex);
		prefEditor.putInt("book2DefaultFont", fontIndex);
		prefEditor.putInt("book3DefaultFont", fontIndex);
		prefEditor.putInt("book4DefaultFont", fontIndex);
		prefEditor.putInt("book5DefaultFont", fontIndex);
		prefEditor.putInt("photostickerDefaultFont", fontIndex);

		int orderPaymentType = myPrefs.getInt("order.payment_type", 0);
		// Old payment codes map to new indices: 3 becomes 1, 10 becomes 2, and any other code,
		// including a missing one (read as 0), becomes 0.
		switch (orderPaymentType) {
			case 3: orderPaymentType = 1; break;
			case 10: orderPaymentType = 2; break;
			default: orderPaymentType = 0; break;
		}
		prefEditor.putInt("paymentType", orderPaymentType);
		prefEditor.putString("receiptNum", myPrefs.getString("order.receiver_receipt_number", ""));
		int orderReceiverNation = 0, orderReceiverCounty = 0, orderReceiverDistrict = 0;
		String orderReceiverStreet = "";
		String receiveAddress = myPrefs.getString("order.receiver_address", "");
		boolean hasOrderReceiveAddress = false;
		// the stored address is "<nation> <county> <district> <street...>"
		final String[] addressStrings = receiveAddress.split(" ");
		// With fewer than four space-separated parts the address is not parsed, and every receiver
		// field keeps its default. split uses a single space, so a double space yields an empty
		// part and shifts every later part by one.
		if (addressStrings.length >= 4) {
			int i;
			// The county is the index whose name equals part 1. If no name matches, i ends at the
			// array length and the district search is skipped.
			for (i=0; i<DistrictInfo.county_types.length; i++) {
				if (addressStrings[1].equals(DistrictInfo.county_types[i].name)) {
					orderReceiverCounty = i;
					break;
				}
			}
			if (i < DistrictInfo.county_types.length) {
				// The district is looked up only within the matched county's list, and the address
				// counts as parsed only when both names matched. For example, "N C D 5 Lane 2",
				// with C at county index 3 and D at district index 7, stores county 3, district 7
				// and the street "5 Lane 2".
				for (i = 0; i < DistrictInfo.district_types[orderReceiverCounty].length; i++) {
					if (addressStrings[2].equals(DistrictInfo.district_types[orderReceiverCounty][i].name)) {
						orderReceiverDistrict = i;
						break;
					}
				}
				hasOrderReceiveAddress = (i < DistrictInfo.district_types[orderReceiverCounty].length);
			}
			// The street is every part from index 3 on, joined again with single spaces.
			for (i=3; i<addressStrings.length; i++) {
				orderReceiverStreet += addressStrings[i];
				if (i < addressStrings.length-1)
					orderReceiverStreet += " ";
			}
		}
		// The nation index is always stored as 0. County, district and street fall back to 0, 0
		// and an empty string unless both names matched.
		prefEditor.putInt("receiverNation", orderReceiverNation);
		prefEditor.putInt("receiverCounty", hasOrderReceiveAddress ? orderReceiverCounty : 0);
		prefEditor.putInt("receiverDistrict", hasOrderReceiveAddress ? orderReceiverDistrict : 0);
		prefEditor.putString("receiverStreet", hasOrderReceiveAddress ? orderReceiverStreet : "");

		prefEditor.putString("receiverCompany", myPrefs.getString("order.receiver_china_company", ""));
		prefEditor.putString("receiverName", myPrefs.getString("order.receiver_name", ""));
		prefEditor.putString("receiverPhone", myPrefs.getString("order.receiver_phone", ""));

		prefEditor.putBoolean("reviewRequest", myPrefs.getBoolean("app.show_request_review", true));

		boolean isUseDate = myPrefs.getBoolean("app.image_preview.print_date", false);
		prefEditor.putBoolean("photoUseDate", isUseDate);
		prefEditor.putBoolean("photoSUseDate", isUseDate);
		prefEditor.putBoolean("calendar1UseDate", isUseDate);
		prefEditor.putBoolean("calendar2UseDate", isUseDate);
		prefEditor.putBoolean("book2UseDate", isUseDate);
		prefEditor.putBoolean("book3UseDate", isUseDate);
		prefEditor.putBoolean("book4UseDate", isUseDate);
		prefEditor.putBoolean("book5UseDate", isUseDate);

		isUseDate = myPrefs.getBoolean("product.calendar.use_lunar", false);
		prefEditor.putBoolean("calendar1UseLunar", isUseDate);
		prefEditor.putBoolean("calendar2UseLunar", isUseDate);

		prefEditor.putString("userEmail", myPrefs.getString("order.user_email", ""));
		// A stored login name is kept as the user phone only when it has exactly 10 characters and
		// does not start with '+'. Anything else, such as an international number, is dropped.
		String userPhone = myPrefs.getString("login.user_name", "");
		if (userPhone.length()!=10 || userPhone.charAt(0)=='+')
			userPhone = "";
		prefEditor.putBoolean("userLogin", false);
		prefEditor.putString("userName", myPrefs.getString("order.user_name", ""));
		prefEditor.putString("userPhone", userPhone);
		prefEditor.apply();
	}

	/**
	 * Adds msg with a local timestamp in yyyy/MM/dd HH:mm:ss form as one line to AppInfo.logInfo,
	 * and sends the same line to the Crashlytics log. The in-memory log has no size limit;
	 * writeLog and sendJPGCorruptMail read it later.
	 */
	public static void updateLog(String msg) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String log = sdf.format(new Date()) + ": " + msg;
		AppInfo.logInfo += log + "\n";
		FirebaseCrashlytics.getInstance().log(log);
	}

	/**
	 * Returns json's value for the key type. It returns default_val when json is null, the key is
	 * missing, or the value cannot be read as a string; the JSONException is only printed.
	 * org.json coerces where it can, so a numeric value comes back as its text.
	 */
	public static String getJSONString(JSONObject json, String type, String default_val) {
		String ret_val = default_val;
		try {
			if (json != null) ret_val = json.getString(type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret_val;
	}

	/**
	 * Follows the same contract as getJSONString, for an int. org.json coerces numeric strings and
	 * truncates doubles, so both "12" and 12.9 give 12.
	 */
	public static int getJSONInt(JSONObject json, String type, int default_val) {
		int ret_val = default_val;
		try {
			if (json != null) ret_val = json.getInt(type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret_val;
	}

	/**
	 * Follows the same contract for a float. The value is read as a double and narrowed, which can
	 * lose precision beyond about seven significant digits.
	 */
	public static float getJSONFloat(JSONObject json, String type, float default_val) {
		float ret_val = default_val;
		try {
			if (json != null) ret_val = (float) json.getDouble(type);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret_val;
	}


	/**
	 * Follows the same contract for a boolean. org.json also accepts the strings "true" and
	 * "false" in any letter case.
	 */
	public static boolean getJSONBoolean(JSONObject json, String type, boolean default_val) {
		boolean ret_val = default_val;
		try {
			if (json != null) ret_val = json.getBoolean(type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret_val;
	}

    /**
     * Result of resizeImage: the output size, the local path of the resized JPEG, and whether its
     * compression succeeded. The failure result is 0, 0, an empty path and false. A negative width
     * marks an image that failed the blank-image check but still has a usable size.
     */
    public static class resizeOutParams {
        public int width;
        public int height;
        /**
         * Local file path of the resized JPEG, or an empty string on failure.
         */
        public String URL;
        public boolean valid;

        public resizeOutParams(int w, int h, String n, boolean v) {
            this.width = w;
            this.height = h;
            this.URL = n;
            this.valid = v;
        }
    }

    // Downloads a remote source when needed, then writes a resized copy and a thumbnail into the image DB
    public static resizeOutParams resizeImage(final String sourcefile, final int orientation, boolean keep_filter_source, final View view) {
        // imageFileName starts as the given source and is replaced by the local download path for
        // remote sources; every later step reads it.
        String imageFileName = sourcefile;
        // Asks the runtime for a garbage collection before the large bitmap allocations below; the
        // runtime may ignore the request.
        System.gc();

        final String AppPath = AppInfo.appPath;
        // Outputs go into a folder named after the current product, appPath/<productName>-imageDB,
        // so each product keeps its own set of images.
        final String productName = ProductInfo.curProduct.productName;
        final int thumbIQ = AppInfo.thumbIQ;
        int QI = AppInfo.sizeMax;
        final int thumbQI = AppInfo.sizeMaxThumb;
        // The note1 product uses its own maximum size, AppInfo.sizeMaxNote, instead of
        // AppInfo.sizeMax.
        if (productName.equals("note1")) {
            QI = AppInfo.sizeMaxNote;
        }
        // retry limits the decode attempts in both the resize loop and the thumbnail loop.
        final int retry = AppInfo.retryNum;

        Bitmap bitmap = null;
        FileOutputStream os, os_t;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPurgeable = true;
        options.inInputShareable = true;
        // ARGB_8888 keeps full color depth for the encoder. inPurgeable and inInputShareable are
        // older decoder hints that later platform versions ignore.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPreferQualityOverSpeed = true;
        options.inDither = false;
        try {
            // inNativeAlloc is not a public field, so it is set through reflection. Where the
            // platform lacks it, NoSuchFieldException is caught and decoding goes on with the
            // other options.
            options.getClass().getField("inNativeAlloc").setBoolean(options, true);
        } catch (IllegalAccessException e1) {
            e1.printStackTrace();
        } catch (NoSuchFieldException e2) {
            e2.printStackTrace();
        }

        resizeOutParams ori = null;
        FileInputStream originIS = null;
        try {
            // All three flags must be true for a successful result: the source passed the JPEG
            // check, a resized copy was written, and a thumbnail was written.
            boolean bIsImageComplete = true;
            boolean bIsResizedImageComplete = false;
            boolean bIsThumbImageComplete = false;

            // Remote sources are first downloaded into the image folder, while a snackbar shows
            // the download percentage.
            if (sourcefile.contains("http://") || sourcefile.contains("https://")) {
                Main.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String downloadMessage = String.format(Locale.US, Main.mContext.getString(R.string.alert_downloading), 0);
                        // The snackbar is stored in AppInfo.downloadToast so the progress
                        // Runnables below can update its text.
                        AppInfo.downloadToast = Util.showToast(view, downloadMessage, 0);
                    }
                });

                try {
                    // check is the plain download URL. Google Photos sources carry an appended tag
                    // with the file name and MIME type, and removeGooglePhotoTag strips it.
                    String check = removeGooglePhotoTag(sourcefile);
                    String tempPath;
                    String tempFolder = AppPath + "/" + productName + "-" + "imageDB";
                    File myDir = new File(tempFolder);
                    // The local name gets the netimgpfx prefix. For a tagged Google Photos source,
                    // the name is the text between the last start tag and the last '|', which
                    // getImage fills with the item's file name. Otherwise it is the last URL
                    // segment without its query string; for example, a URL ending in
                    // "/abc.jpg?x=1" gives "netimgpfxabc.jpg".
                    if (sourcefile.contains(AppInfo.GooglePhotoTagS)) {
                        if (sourcefile.contains(AppInfo.GooglePhotoTagE)) {
                            int pidx2 = sourcefile.lastIndexOf("|");
                            tempPath = "netimgpfx" + sourcefile.substring(sourcefile.lastIndexOf(AppInfo.GooglePhotoTagS) + AppInfo.GooglePhotoTagS.length(), pidx2);
                        } else {
                            tempPath = "netimgpfx" + sourcefile.substring(sourcefile.lastIndexOf("/") + 1, sourcefile.length());
                            if (tempPath.contains("?")) {
                                tempPath = tempPath.substring(0, tempPath.indexOf("?"));
                            }
                        }
                    } else {
                        tempPath = "netimgpfx" + sourcefile.substring(sourcefile.lastIndexOf("/") + 1, sourcefile.length());
                        if (tempPath.contains("?")) {
                            tempPath = tempPath.substring(0, tempPath.indexOf("?"));
                        }
                    }
                    // The post-download JPEG check runs only when the derived name contains .jpg
                    // or .jpeg, matched case-sensitively here.
                    boolean isJPG = false;
                    if (tempPath.contains(".jpg")) {
                        isJPG = true;
                    } else if (tempPath.contains(".jpeg")) {
                        isJPG = true;
                    }
                    boolean success = true;
                    if (!myDir.exists()) {
                        success = myDir.mkdirs();
                    }
                    if (success) {
                        URL u;
                        // For Instagram URLs, a HEAD request without following redirects tests
                        // whether the larger variant exists. Only HTTP 200 selects it; any other
                        // status or any exception falls back to the original URL.
                        if (check.contains(AppInfo.InstagramHeader)) {
                            // probe whether the full-size image is available
                            URL originalURL = new URL(check.replace(AppInfo.InstagramStandardHeader, AppInfo.InstagramFullHeader).replace(AppInfo.InstagramStandardHeaderPfx, AppInfo.InstagramFullHeaderPfx));
                            HttpURLConnection connection = (HttpURLConnection) originalURL.openConnection();
                            try {
                                connection.setInstanceFollowRedirects(false);
                                connection.setRequestMethod("HEAD");
                                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                    u = originalURL;
                                } else {
                                    u = new URL(check);
                                }
                            } catch (Exception e) {
                                u = new URL(check);
                            } finally {
                                if (connection != null) {
                                    connection.disconnect();
                                }
                            }
                        } else {
                            u = new URL(check);
                        }
                        HttpURLConnection c = (HttpURLConnection) (u.openConnection());
                        long total = 0;
                        InputStream inputStream = null;
                        FileOutputStream fos = null;

                        try {
                            int contentSize;
                            c.setDoInput(true);
                            c.connect();
                            // getContentLength is -1 when the server sends no length. That value
                            // still becomes part of the file name, and it turns off the percentage
                            // display below.
                            contentSize = c.getContentLength();
                            // The saved name ends with the content length, for example
                            // netimgpfxabc.jpg-20480, so a file with the same name but another
                            // size does not collide with it.
                            String filePath = AppPath + "/"
                                    + productName + "-" + "imageDB" + "/"
                                    + tempPath + "-" + contentSize;
                            File mypath = new File(filePath);
                            inputStream = c.getInputStream();
                            try {
                                mypath.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            fos = new FileOutputStream(mypath);
                            byte[] buffer = new byte[1024 * 10]; // 10k buffer
                            int bufferLength = 0;

                            while ((bufferLength = inputStream.read(buffer)) != -1) {
                                total += bufferLength;
                                final int fileSize = contentSize;
                                final long finalTotal = total;
                                // UI work must run on the main thread, so each chunk posts a
                                // Runnable. It changes the snackbar text only when the
                                // whole-number percentage changes, and it shows a fresh snackbar
                                // if the old one has already hidden itself. For example, 5120 of
                                // 20480 bytes shows 25.
                                Main.mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (fileSize > 0 && AppInfo.downloadToast != null) {
                                            String str_old = ((TextView) AppInfo.downloadToast.getView().findViewById(R.id.snackbar_text)).getText().toString();
                                            String str_new = String.format(Locale.US, Main.mContext.getString(R.string.alert_downloading), (int) (finalTotal * 100 / fileSize));
                                            if (!str_old.equals(str_new)) {
                                                AppInfo.downloadToast.setText(String.format(Locale.US, Main.mContext.getString(R.string.alert_downloading), (int) (finalTotal * 100 / fileSize)));
                                                if (!AppInfo.downloadToast.getView().isShown()) {
                                                    AppInfo.downloadToast = null;
                                                    AppInfo.downloadToast = Util.showToast(view, str_new, 0);
                                                }
                                            }
                                        }
                                    }
                                });
                                fos.write(buffer, 0, bufferLength);
                            }
                            inputStream.close();
                            fos.close();
                            // From here on, the local copy replaces the URL as the source.
                            imageFileName = AppPath + "/" + productName + "-" + "imageDB" + "/" + tempPath + "-" + contentSize;
                            if (isJPG && !checkJPGIntact(imageFileName)) {
                                bIsImageComplete = false;
                                updateLog("Corrupt JPG in source image(Cloud)");
                            }
                            // a downloaded source always keeps an "-ori" copy
                            keep_filter_source = true;
                        } finally {
                            // The finally block covers the early-exit paths. On the normal path
                            // the streams were already closed above, and closing them again has no
                            // effect.
                            closeQuietly(inputStream);
                            closeQuietly(fos);
                            if (c != null) {
                                c.disconnect();
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // This Runnable is queued behind the progress Runnables already posted, so it runs
                // after the last update and stops any later reuse of the old snackbar.
                Main.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppInfo.downloadToast = null;
                    }
                });
            }

            int oW, oH;
            long oFS;

            // The source is checked again here. If a download failed, imageFileName is still the
            // URL; the FileInputStream below then throws FileNotFoundException, and the failure
            // result is returned.
            if ((imageFileName.contains(".jpg") || imageFileName.contains(".jpeg")) && !checkJPGIntact(imageFileName)) {
                bIsImageComplete = false;
                updateLog("Corrupt JPG in source image(" + imageFileName + ")");
            }

            File originFile = new File(imageFileName);
            // oFS is the original file's byte count, used later for the blank-image check on the
            // ChoosePhoto page.
            oFS = originFile.length();

            originIS = new FileInputStream(originFile);

            // decodeFileDescriptor leaves the descriptor's position unchanged, so this one
            // descriptor serves the bounds decode, the resized decode and the thumbnail decode
            // without being reopened.
            FileDescriptor originFD = originIS.getFD();

            // tempFileName is the source's last path segment, and it names the resized output.
            String tempPath = imageFileName
                    .substring(imageFileName.lastIndexOf("/"));

            String tempFileName = tempPath.substring(tempPath
                    .lastIndexOf("/") + 1);

            int sampleSize = 1;
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFileDescriptor(originFD, null, options);
            oW = options.outWidth;
            oH = options.outHeight;
            int baseOS;
            // baseOS is the longer side, but never more than twice the shorter side, so very wide
            // or tall images are sized by their short side. For example, 3000 x 2000 gives 3000
            // and 4000 x 1000 gives 2000.
            baseOS = oW > oH ? oW : oH;
            baseOS = baseOS < (oW < oH ? oW
                    : oH) * 2 ? baseOS : (oW < oH ? oW : oH) * 2;

            int sizeRestriction;

            // Devices below AppInfo.subsampleSDK use the first subsampling limit and other devices
            // the second. Images at or below the limit are decoded without subsampling.
            if (DeviceInfo.sdkVersion < AppInfo.subsampleSDK) {
                sizeRestriction = AppInfo.subsampleLimit[0];
            } else {
                sizeRestriction = AppInfo.subsampleLimit[1];
            }
            // While half of the current size still reaches QI, the sample size doubles. With
            // baseOS 4000 and QI 1000: temp 2000 gives 2, temp 1000 gives 4, and temp 500 stops,
            // so every fourth pixel is decoded.
            if (baseOS > sizeRestriction) {
                int temp = baseOS / 2;
                while (temp >= QI) {
                    sampleSize = sampleSize * 2;
                    temp /= 2;
                }
            }
            // Raising baseOS to at least QI keeps the density ratio at or below 1, so small images
            // are never enlarged.
            baseOS = QI > baseOS ? QI : baseOS;
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;

            options.inScaled = true;
            // With inScaled set, the decoder scales the sampled bitmap by inTargetDensity /
            // inDensity. Continuing the example, 4000 sampled by 4 gives 1000, and the ratio 1000
            // x 4 / 4000 = 1 keeps it at 1000. Without subsampling, baseOS 1600 with QI 1000
            // scales 1600 down to 1000.
            options.inDensity = baseOS;
            options.inTargetDensity = QI * options.inSampleSize;
            bitmap = null;
            boolean passCheck = false;
            String localPath = "";

            int retryCount = 0;
            // Each failed decode, meaning a null bitmap or an exception (which is logged), counts
            // as one attempt; at most retry attempts are made.
            while (retryCount < retry) {
                try {
                    bitmap = BitmapFactory.decodeFileDescriptor(originFD, null, options);
                } catch (Exception e) {
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    updateLog(errors.toString());
                    bitmap = null;
                }

                if (bitmap == null) {
                    retryCount++;
                } else {
                    localPath = AppPath + "/"
                            + productName + "-" + "imageDB";
                    File mypath = new File(localPath);
                    // The output name ends with the source length, for example abc.jpg-20480. For
                    // downloads this adds a second length suffix after the one already in the
                    // downloaded name.
                    localPath += "/" + tempFileName + "-" + originFile.length();
                    File photo = new File(localPath);
                    // later attempts name their output after this file's length
                    originFile = photo;
                    boolean success = true;
                    if (!mypath.exists()) {
                        success = mypath.mkdirs();
                    }
                    if (!success) {
                        // counts as attempted; the result stays null once the retries run out
                        bIsResizedImageComplete = true;
                        retryCount++;
                    } else {

                        // When keep_filter_source is set, which is always the case for downloads,
                        // the untouched source is copied next to the output with an -ori suffix.
                        if (keep_filter_source) {
                            String copy = localPath + "-ori";
                            copyFile(imageFileName, copy);
                            if ((copy.contains(".jpg") || copy.contains(".jpeg")) && !checkJPGIntact(copy)) {
                                bIsImageComplete = false;
                                updateLog("Corrupt JPG in copy image(" + copy + ")");
                            }
                        }
                        // Any older file at the output path is replaced.
                        if (photo.exists()) {
                            photo.delete();
                        }
                        try {
                            photo.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        os = new FileOutputStream(photo);
                        // LibJPEG.compress returns {success flag, width, height}, and a flag of 1
                        // means success.
                        int[] result = LibJPEG.compress(bitmap, thumbIQ, os);
                        boolean ok = (result[0] == 1);
                        int w = result[1], h = result[2];

                        // On failure, a blank bitmap of the reported size (at least 2 x 2) is
                        // written with the platform encoder instead, so a JPEG file always exists
                        // at the path. The result still reports valid as false, because ok stays
                        // false.
                        if (!ok) {
                            System.gc();
                            if (w <= 0) w = 2;
                            if (h <= 0) h = 2;
                            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                            os.close();
                            os = new FileOutputStream(photo);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, thumbIQ, os);
                        }
                        // A byte-per-pixel ratio at or below AppInfo.emptyBytePerPixelResized
                        // marks a likely blank image, since uniform areas compress to very few
                        // bytes. For example, a 1000 x 750 output of 30000 bytes gives 0.04 bytes
                        // per pixel.
                        passCheck = !((float) (photo.length()) / w / h <= AppInfo.emptyBytePerPixelResized);
                        if (!passCheck) {
                            updateLog("Resized Image: " + photo.length() + ", res: " + w + " x " + h);
                        }
                        // (orientation - 1) >> 2 equals 1 only for EXIF codes 5 to 8, the
                        // transposed and quarter-turn cases where the sides swap. For example, 6
                        // gives 5 >> 2 = 1, while 3 gives 2 >> 2 = 0. After the swap, the reported
                        // width and height match the upright image.
                        if (orientation - 1 >> 2 == 1) {
                            int buffer = w;
                            w = h;
                            h = buffer;
                        }

                        if (bitmap != null && !bitmap.isRecycled())
                            bitmap.recycle();
                        os.close();
                        os = null;
                        System.gc();
                        // The written output must also pass the JPEG scan, or the whole call
                        // fails.
                        if (!checkJPGIntact(localPath)) {
                            bIsImageComplete = false;
                            updateLog("Corrupt JPG in resized image(" + localPath + ")");
                        }

                        ori = new resizeOutParams(w, h, localPath, ok == true);
                        // A resized image that looks blank gets a second test only on the
                        // ChoosePhoto page, where the original's bytes per pixel is compared with
                        // AppInfo.emptyBytePerPixel. If that test also fails, or the current page
                        // is another one, the width is negated; callers can then see that the
                        // image is probably blank while still reading its size.
                        if (!passCheck) {
                            if (Main.mNavigator != null && Main.curPage.equals("ChoosePhoto") && ((valreToPage) Main.mNavigator.findFragmentByTag(Main.curPage)) instanceof ChoosePhoto) {
                                updateLog("Original Image: " + oFS + ", res: " + oW + " x " + oH);
                                passCheck = (float) (oFS) / oW / oH <= AppInfo.emptyBytePerPixel;
                            }
                            if (!passCheck)
                                ori.width = -ori.width;
                        }
                        bIsResizedImageComplete = true;
                        break;
                    }
                }
            }
            // The loop runs once, for filter index 0, and writes one thumbnail whose name is the
            // resized path plus a -<filterType[0]> suffix.
            for (int i = 0; i < 1; i++) {
                retryCount = 0;
                // The thumbnail is sized by the shorter side. With 3000 x 2000 and thumbQI 300:
                // temp 1000 gives 2, 500 gives 4, and 250 stops. Density 2000 with target 1200
                // then turns the sampled short side of 500 into 300.
                if (oW < oH)
                    baseOS = oW;
                else
                    baseOS = oH;
                sampleSize = 1;
                int temp = baseOS / 2;
                while (temp >= thumbQI) {
                    sampleSize = sampleSize * 2;
                    temp /= 2;
                }
                baseOS = thumbQI > baseOS ? thumbQI : baseOS;
                options.inSampleSize = sampleSize;
                options.inJustDecodeBounds = false;
                options.inScaled = true;
                options.inDensity = baseOS;
                options.inTargetDensity = thumbQI * options.inSampleSize;
                bitmap = null;
                while (retryCount < retry) {
                    try {
                        bitmap = BitmapFactory.decodeFileDescriptor(originFD, null, options);
                    } catch (Exception e) {
                        StringWriter errors = new StringWriter();
                        e.printStackTrace(new PrintWriter(errors));
                        updateLog(errors.toString());
                        bitmap = null;
                    }
                    // bIsThumbImageComplete is set as soon as a bitmap decodes, before the file is
                    // written.
                    if (bitmap != null) {
                        bIsThumbImageComplete = true;
                        String text_path = AppPath + "/"
                                + productName + "-" + "imageDB";
                        File dest_path = new File(text_path);

                        text_path = localPath + "-" + AppInfo.filterType[i];
                        File text = new File(text_path);

                        boolean success = true;
                        if (!dest_path.exists()) {
                            success = dest_path.mkdirs();
                        }
                        if (success) {

                            if (text.exists()) {
                                text.delete();
                            }
                            try {
                                text.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            os_t = new FileOutputStream(text);
                            int[] result = LibJPEG.compress(bitmap, thumbIQ, os_t);
                            boolean ok = (result[0] == 1);
                            int w = result[1], h = result[2];
                            // This is the same blank-bitmap fallback as for the resized image, so
                            // a thumbnail file exists even when LibJPEG fails.
                            if (!ok) {
                                System.gc();
                                if (w <= 0) w = 2;
                                if (h <= 0) h = 2;
                                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                                os_t.close();
                                os_t = new FileOutputStream(text);
                                bitmap.compress(Bitmap.CompressFormat.JPEG, thumbIQ, os_t);
                            }
                            if (bitmap != null && !bitmap.isRecycled())
                                bitmap.recycle();
                            os_t.close();
                            os_t = null;
                            System.gc();

                            break;

                        }
                    }
                    // An attempt counts when decoding fails or the folder cannot be made; a
                    // successful write leaves through the break above.
                    retryCount++;
                }
            }

            originIS.close();

            // Any incomplete step turns the whole call into the failure result, although files
            // already written stay on disk.
            if (!bIsImageComplete || !bIsResizedImageComplete || !bIsThumbImageComplete) {
                System.gc();
                return new resizeOutParams(0, 0, "", false);
            } else {
                return ori;
            }

        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            System.gc();
            return new resizeOutParams(0, 0, "", false);
        } catch (IOException e1) {
            e1.printStackTrace();
            System.gc();
            return new resizeOutParams(0, 0, "", false);
        } finally {
            // Closes the source stream on every exit, including the returns inside the catch
            // blocks.
            closeQuietly(originIS);
        }
    }

    /**
     * Copies inputPath to outputPath byte for byte in 1 KB chunks, creating or truncating the
     * target. Errors such as a missing source are only printed, so callers cannot tell whether the
     * copy exists, and a failed write can leave a partial target.
     */
    public static void copyFile(String inputPath, String outputPath) {
        File inputFile = new File(inputPath);
        File outputFile = new File(outputPath);

        try {
            InputStream in = new FileInputStream(inputFile);
            OutputStream out = new FileOutputStream(outputFile);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();

            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard using the window token of the focused view in Main.mActivity. It
     * does nothing when no view has focus.
     */
    public static void dismissKeyboard() {
        View currView = Main.mActivity.getCurrentFocus();
        if (currView != null) {
            InputMethodManager imm = (InputMethodManager) Main.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currView.getWindowToken(), 0);
        }
    }

    /**
     * Returns true when the active network is connected or still connecting, so a network in the
     * middle of connecting already counts as online. It does not test whether any server is
     * reachable.
     */
    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) Main.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * Deletes the folder named imgId + "-imageDB" and the upload folder, both under the
     * application's data directory from getApplicationInfo().dataDir.
     */
    public static void deleteImage(String imgId) {
        String fileDBDir = Main.mContext.getApplicationInfo().dataDir + "/" + imgId + "-imageDB";
        deleteRecursive(new File(fileDBDir));

        String uploadDir = Main.mContext.getApplicationInfo().dataDir + "/upload";
        deleteRecursive(new File(uploadDir));
    }

    /**
     * Deletes the folder of corrupt-JPEG copies under the application's data directory. Paths
     * still listed in AppInfo.corruptJPGList stay in the list.
     */
    public static void deleteCorruptImage() {
        String fileDBDir = Main.mContext.getApplicationInfo().dataDir + "/corruptJPG-imageDB";
        deleteRecursive(new File(fileDBDir));
    }

    /**
     * Deletes a file or a whole tree, depth first. File.delete removes only empty directories, so
     * children are deleted before their parent. Failures are ignored.
     */
    static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        }

        fileOrDirectory.delete();
    }

    /**
     * Deletes one file and ignores the boolean result.
     */
    static void deleteSingleFile(String dir) {
        File toDelete = new File(dir);
        toDelete.delete();
    }

    /**
     * Joins params as key=value pairs separated by '&', without URL-encoding, in the map's
     * iteration order, which a HashMap does not fix. For example, {a=1, b=2} gives "a=1&b=2" or
     * "b=2&a=1", and an empty map gives an empty string.
     */
    public static String genPostBody(Map<String, String> params) {
        Iterator<String> it = params.keySet().iterator();
        String postBody = "";
        while (it.hasNext()){
            String key = it.next();
            postBody += key + "=" + params.get(key);
            if (it.hasNext()) {
                postBody += "&";
            }
        }

        return postBody;
    }

    /**
     * Returns the MD5 digest of s as lowercase hex, with s encoded in the platform default charset
     * (UTF-8 on Android). BigInteger drops leading zeros, so the text is not padded to 32
     * characters; a digest whose first byte is 0x0a gives 31 digits. It returns an empty string
     * only when MD5 is unavailable.
     */
    public static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            byte[] bytes = s.getBytes();
            digest.update(bytes, 0, bytes.length);
            return new BigInteger(1, digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Logs a page action with no image number and a zero amount. NewLogImg and NewLogFull fill one
     * of those two fields instead.
     */
    public static void NewLog(final String page, final String action) {
        NewLogCore(page, action, 0, 0);
    }

    public static void NewLogImg(final String page, final String action, final int imgNo) {
        NewLogCore(page, action, imgNo, 0);
    }

    public static void NewLogFull(final String page, final String action, final float amount) {
        NewLogCore(page, action, 0, amount);
    }

    /**
     * When AppInfo.sendNewLog is on, posts one analytics record to ServerURL.SEND_LOG_NEW. The
     * record carries host id, page, action, user name, the app version with dots removed (2.3.1
     * becomes 231), the new-user flag as 1 or 0, the amount and the image number. The os and app
     * fields go out as the fixed values shown, and the reply is ignored.
     */
    public static void NewLogCore(final String page, final String action, final int imgNo, final float amount) {
        if (AppInfo.sendNewLog) {
            Map<String, String> params = new HashMap<>();
            params.put("userid", AppInfo.hostId);
            params.put("page", page);
            params.put("action", action);
            params.put("uname", AppInfo.userName);
            params.put("os", "1");
            params.put("ver", AppInfo.appVersion.replace(".", ""));
            params.put("first", (AppInfo.newUser?"1":"0"));
            params.put("amount", Float.toString(amount));
            params.put("app", "0");
            params.put("img", Integer.toString(imgNo));

            ajax(new ajaxArgs(ServerURL.SEND_LOG_NEW, params, null, 0), new ajaxCallback() {
                @Override
                public void success(String responseStr) {
                    //do nothing
                }

                @Override
                public void timeout(int errorCode) {
                    //do nothing
                }

                @Override
                public void error(int errorCode) {
                    //do nothing
                }

                @Override
                public void complete() {
                    //do nothing
                }

                @Override
                public void onProgress(int progress) {
                    //do nothing
                }
            });
        }
    }

    /**
     * Starts Google account authorization. When both the Photos API and Google sign-in are on, it
     * signs in if no token is held; otherwise it just clears the in-process flag, because a token
     * already exists. Without them, API levels 23 to 25 first request GET_ACCOUNTS at run time
     * through Dexter, then call accessPicasaCore; other API levels call accessPicasaCore directly.
     */
    public static void accessPicasa() {
        if (AppInfo.useGooglePhotoApi && AppInfo.useGoogleSignIn) {
            if (AppInfo.GoogleAuthToken.length() == 0) {
                Main.googleSignIn();
            }
            else {
                AppInfo.getAuthTokenInProcess = false;
            }
        }
        else if((Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT <= 25)){   //API 23 to 25, check permission
            Dexter.withActivity(Main.mActivity)
                    .withPermission(Manifest.permission.GET_ACCOUNTS)
                    .withListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            accessPicasaCore();
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            // A denial ends the attempt. If the user chose never to be asked
                            // again, a confirm dialog offers to open this app's page in system
                            // settings, where the permission can still be granted.
                            AppInfo.getAuthTokenInProcess = false;
                            if (response.isPermanentlyDenied()) {
                                new Alert("confirm")
                                        .setMsgId(R.string.util_get_account)
                                        .setLeftButton(R.string.alert_cancel)
                                        .setRightButton(R.string.alert_ok, new Alert.AlertJListener() {
                                            @Override
                                            public void onClick() {
                                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                Uri uri = Uri.fromParts("package", Main.mContext.getPackageName(), null);
                                                intent.setData(uri);
                                                Main.mContext.startActivity(intent);
                                            }
                                        })
                                        .show();
                                // check for permanent denial of permission
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continuing shows the system permission dialog again, without a
                            // custom explanation first.
                            token.continuePermissionRequest();
                        }
                    }).check();
        }
        else {
            accessPicasaCore();
        }
    }

    /**
     * Asks AccountManager for a token of the "com.google" account type. The scope is read-only
     * Photos Library access or the older Picasa feed, chosen by AppInfo.useGooglePhotoApi. Passing
     * the activity lets the system show account-choice or consent screens. The callback clears the
     * in-process flag and stores the token in AppInfo.GoogleAuthToken. A non-empty account name
     * that differs from the stored one is saved and logged through NewLog.
     */
    public static void accessPicasaCore() {
        String scopeName;
        if (AppInfo.useGooglePhotoApi) {
            scopeName = "oauth2:https://www.googleapis.com/auth/photoslibrary.readonly";
        }
        else {
            scopeName = "oauth2:http://picasaweb.google.com/data/";
        }

        Bundle options = new Bundle();
        AccountManager.get(Main.mContext).
                getAuthTokenByFeatures(
                        "com.google",
                        scopeName,
                        null,
                        Main.mActivity,
                        options,
                        null,
                        new AccountManagerCallback<Bundle>() {
                            @Override
                            public void run(AccountManagerFuture<Bundle> future) {
                                try {
                                    AppInfo.getAuthTokenInProcess = false;
                                    // getResult throws when the request fails or is cancelled. The
                                    // flag is cleared before this call, so even then the
                                    // in-process state ends.
                                    Bundle bundle = future.getResult();
                                    if (bundle.containsKey("authtoken")) {
                                        AppInfo.GoogleAuthToken = bundle.getString("authtoken");
                                    }
                                    if (bundle.containsKey("authAccount")) {
                                        String userEmail = bundle.getString("authAccount");
                                        if (!Main.localStorage.getString("GOOGLE_EMAIL", "").equals(userEmail) && userEmail.length() > 0) {
                                            Main.localStorageW.putString("GOOGLE_EMAIL", userEmail).apply();
                                            NewLog("Google Info", userEmail);
                                        }
                                    }
                                } catch (Exception e) {
                                    // token request failed or was cancelled
                                }
                            }
                        },
                        null);
    }

    /**
     * Runs ajaxAsyncCloudAlbum with url as its params[0] and token as its params[1]; that task
     * reads them as the access token and the source name. The result reaches cb exactly as in
     * ajax: success, timeout for a non-200 status, error otherwise, and then complete.
     */
    public static void ajaxCloudAlbum(String url, String token, final ajaxCallback cb) {
        if (Build.VERSION.SDK_INT >= 11) {
            new ajaxAsyncCloudAlbum(new ajaxAsyncCloudAlbum.AsyncResponse(){
                @Override
                public void processFinish(ajaxResponse response) {
                    if (response.state == 0) {
                        cb.success(response.response);
                    }
                    else if (response.state == 1) {
                        cb.timeout(response.code);
                    }
                    else {
                        cb.error(response.code);
                    }

                    cb.complete();
                }

                @Override
                public void processOnProgress(int progress) {
                    cb.onProgress(progress);
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, token);
        }
        else{
            new ajaxAsyncCloudAlbum(new ajaxAsyncCloudAlbum.AsyncResponse(){
                @Override
                public void processFinish(ajaxResponse response) {
                    if (response.state == 0) {
                        cb.success(response.response);
                    }
                    else if (response.state == 1) {
                        cb.timeout(response.code);
                    }
                    else {
                        cb.error(response.code);
                    }

                    cb.complete();
                }

                @Override
                public void processOnProgress(int progress) {
                    cb.onProgress(progress);
                }
            }).execute(url, token);
        }
    }

    /**
     * Finishes the given activity and starts this package's launch activity in a new task with
     * CLEAR_TOP, so an existing instance of it comes up with the activities above it cleared.
     */
    public static void restartApp(Activity activity) {
        activity.finish();
        Intent i = activity.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( activity.getBaseContext().getPackageName() );
        i.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
        activity.startActivity(i);
    }

    //start facebook access
    public static void accessFB() {

        // A current token that already grants user_photos needs no login, so only the in-process
        // flag is cleared.
        if(AccessToken.getCurrentAccessToken() != null && AccessToken.getCurrentAccessToken().getPermissions().contains("user_photos")){
            AppInfo.getAuthTokenInProcess = false;
        }
        else {
            // The callback is registered on Main.mCallbackManager, which passes the activity's
            // login results to the SDK. On success, a Graph me request fetches email, first name
            // and last name. Each outcome, whether success, cancel or error, clears
            // AppInfo.getAuthTokenInProcess.
            LoginManager.getInstance().registerCallback(Main.mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject object,
                                            GraphResponse response) {
                                        String userEmail = "";
                                        String userFirstName = "";
                                        String userLastName = "";

                                        // A null object from a failed Graph request throws here
                                        // and is caught, so all three values stay empty.
                                        try {
                                            // Getting Facebook User Email ID
                                            if (object.has("email"))
                                                userEmail = object.getString("email");

                                            // Getting Facebook User First Name
                                            if (object.has("first_name"))
                                                userFirstName = object.getString("first_name");

                                            // Getting Facebook User Last Name
                                            if (object.has("last_name"))
                                                userLastName = object.getString("last_name");

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        // A non-empty email that differs from the stored one is
                                        // saved and logged once.
                                        if (!Main.localStorage.getString("FB_EMAIL", "").equals(userEmail) && userEmail.length() > 0) {
                                            Main.localStorageW.putString("FB_EMAIL", userEmail).apply();
                                            NewLog("FB Info", userFirstName + " " + userLastName + ", " + userEmail);
                                        }
                                        AppInfo.getAuthTokenInProcess = false;
                                    }
                                });
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "email, first_name, last_name");
                        request.setParameters(parameters);
                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        AppInfo.getAuthTokenInProcess = false;
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        AppInfo.getAuthTokenInProcess = false;
                    }
                });

            // Requests read permissions for profile, photos and email; the result arrives later
            // through the callback registered above.
            LoginManager.getInstance().logInWithReadPermissions(Main.mActivity,
                    Arrays.asList("public_profile", "user_photos", "email"));
        }
    }

    /**
     * Shows the Instagram authorization page in a WebView inside an AlertDialog. The old API uses
     * the token flow, where the redirect URL carries the token after '='. The new API uses the
     * code flow, and getInstagramToken exchanges the code. The dialog opens on the first finished
     * page load and closes when the redirect arrives or an error occurs. InstagramLoad,
     * InstagramError and InstagramGetCode tell callers how far the flow got.
     */
    public static void accessIG() {

        Main.mSpinner.start();
        AppInfo.InstagramError = false;
        AppInfo.InstagramLoad = false;
        AppInfo.InstagramGetCode = false;
        final AlertDialog alert = new AlertDialog.Builder(Main.mActivity).create();

        // Reporting itself as a text editor makes the input method treat the WebView as editable,
        // so the keyboard can open for the login fields inside the dialog.
        final WebView input = new WebView(Main.mActivity) {
            @Override
            public boolean onCheckIsTextEditor() {
                return true;
            }
        };

        // The authorization page needs JavaScript, and the wide viewport lets it lay out at its
        // own width.
        input.getSettings().setJavaScriptEnabled(true);
        input.getSettings().setUseWideViewPort(true);
        if (!AppInfo.InstagramNewApi) {
            input.loadUrl("https://api.instagram.com/oauth/authorize/?client_id=" + AppInfo.InstagramClientID + "&redirect_uri=" + AppInfo.InstagramRedirectURL + "&response_type=token");
        }
        else {
            input.loadUrl("https://api.instagram.com/oauth/authorize/?client_id=" + AppInfo.InstagramClientIDNew + "&redirect_uri=" + AppInfo.InstagramRedirectURLNew + "&scope=user_profile,user_media&response_type=code");
        }
        input.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {

                AppInfo.InstagramLoad = true;
                // During the new API's code exchange the spinner keeps running; getInstagramToken
                // or changeToLongLiveToken stops it later.
                if (!AppInfo.InstagramNewApi || !AppInfo.InstagramGetCode) {
                    Main.mSpinner.stop();
                }

                if (!alert.isShowing())
                    alert.show();

                // Reaching the old redirect URL, an error, or a captured code each close the
                // dialog.
                if (url.indexOf(AppInfo.InstagramRedirectURL) == 0 || AppInfo.InstagramError || (AppInfo.InstagramNewApi && AppInfo.InstagramGetCode)) {

                    if (alert.isShowing())
                        alert.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                AppInfo.InstagramLoad = true;
                AppInfo.getAuthTokenInProcess = false;
                AppInfo.InstagramError = true;

                if (alert.isShowing())
                    alert.dismiss();
            }

            // The newer overload is called for every failing resource, such as an image, not just
            // the main page. Forwarding therefore lets any failed resource end the login dialog.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr)
            {
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                AppInfo.InstagramLoad = true;
                // The old flow takes everything after the first '=' as the token. The new flow
                // also drops the last two characters, so a URL ending in code=abcXY gives abc. A
                // redirect is used only while the dialog is showing.
                if (!AppInfo.InstagramNewApi && url.indexOf(AppInfo.InstagramRedirectURL) == 0 && alert.isShowing()) {

                    AppInfo.getAuthTokenInProcess = false;
                    AppInfo.InstagramAuthToken = url.substring(url.indexOf("=") + 1);
                }
                else if (AppInfo.InstagramNewApi && url.indexOf(AppInfo.InstagramRedirectURLNew) == 0 && alert.isShowing()) {

                    String token = url.substring(url.indexOf("=") + 1,url.length()-2);
                    AppInfo.InstagramGetCode = true;
                    getInstagramToken(token);
                }
                else {

                    // Any other URL loads in the same WebView; returning true tells the WebView
                    // not to handle it on its own.
                    view.loadUrl(url);
                }

                return true;
            }
        });
        alert.setView(input);
        // The Close button ends the attempt without a token and releases the in-process flag.
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppInfo.InstagramLoad = true;
                AppInfo.getAuthTokenInProcess = false;
                dialog.dismiss();
            }
        });
    }

    /**
     * Exchanges an authorization code for a short-lived token by posting the client id, client
     * secret, code, grant type and redirect URL. ajaxAsync sends this URL as a url-encoded form
     * and leaves out the app's own token field. A reply with access_token goes on to the
     * long-lived exchange; any other reply stores an empty token. Timeout and error clear the flag
     * and stop the spinner.
     */
    static void getInstagramToken(final String code) {

        Main.mSpinner.start();

        Map<String, String> map;
        map = new HashMap<>(5);
        map.put("client_id", AppInfo.InstagramClientIDNew);
        map.put("client_secret", AppInfo.InstagramSecretNew);
        map.put("code", code);
        map.put("grant_type", "authorization_code");
        map.put("redirect_uri", AppInfo.InstagramRedirectURLNew);

        Util.ajax(new Util.ajaxArgs("https://api.instagram.com/oauth/access_token", map, null, 0), new Util.ajaxCallback() {
            @Override
            public void success(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    if (jObject.has("access_token"))
                        changeToLongLiveToken(jObject.getString("access_token"));
                    else
                        setInstagramToken("");
                } catch (JSONException e) {
                    setInstagramToken("");
                }
            }

            @Override
            public void timeout(int errorCode) {
                AppInfo.getAuthTokenInProcess = false;
                Main.mSpinner.stop();
            }

            @Override
            public void error(int errorCode) {
                AppInfo.getAuthTokenInProcess = false;
                Main.mSpinner.stop();
            }

            @Override
            public void complete() {
            }

            @Override
            public void onProgress(int progress) {
            }
        });
    }

    /**
     * Asks the Graph endpoint to exchange token for a long-lived one; ajaxAsync picks GET for this
     * URL. A token is stored in every case: the new one when the reply has it, otherwise the
     * short-lived token passed in. complete stops the spinner that getInstagramToken started.
     */
    static void changeToLongLiveToken(final String token) {

        Map<String, String> map;
        map = new HashMap<>(0);

        Util.ajax(new Util.ajaxArgs("https://graph.instagram.com/access_token?grant_type=ig_exchange_token&client_secret=" + AppInfo.InstagramSecretNew + "&access_token=" + token, map, null, 0), new Util.ajaxCallback() {
            @Override
            public void success(String response) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    if (jObject.has("access_token"))
                        setInstagramToken(jObject.getString("access_token"));
                    else
                        setInstagramToken(token);
                } catch (JSONException e) {
                    setInstagramToken(token);
                }
            }

            @Override
            public void timeout(int errorCode) {
                setInstagramToken(token);
            }

            @Override
            public void error(int errorCode) {
                setInstagramToken(token);
            }

            @Override
            public void complete() {
                Main.mSpinner.stop();
            }

            @Override
            public void onProgress(int progress) {
            }
        });
    }

    /**
     * Last step of both Instagram flows: stores the token, which may be empty, and ends the
     * in-process state.
     */
    static void setInstagramToken(final String token) {
        AppInfo.InstagramAuthToken = token;
        AppInfo.getAuthTokenInProcess = false;
    }

    /**
     * Receives the result of ajax or ajaxCloudAlbum on the main thread. Exactly one of success,
     * timeout or error fires, followed by complete. timeout carries a non-200 HTTP status; error
     * covers exceptions and carries the status or -1. onProgress can fire before them during a
     * file upload.
     */
    public interface ajaxCallback {
        void success(String response);
        void timeout(int errorCode);
        void error(int errorCode);
        void complete();
        void onProgress(int progress);
    }

    /**
     * Offers a chooser of share targets: apps that accept an image send intent, filtered and
     * deduplicated, plus a final Copy entry. Facebook targets use the SDK's ShareDialog with url
     * and text as a quote. Other apps get subject, text and url through ACTION_SEND, with the
     * image at imageUrl attached when it loads. Copy puts all three on the clipboard. cb.complete
     * runs right after the click is handled, before any image load or share activity finishes.
     */
    public static void socialShare(String subject, String text, final String url, final String imageUrl, final shareCallback cb){
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        List<ResolveInfo> resInfo = Main.mContext.getPackageManager().queryIntentActivities(shareIntent, 0);
        final List<Object> filteredIntent = new ArrayList<Object>();
        // find and filter duplicate list item
        for (int i = 0; i < resInfo.size(); i++) {
            ResolveInfo ri = resInfo.get(i);
            boolean itemExists = false;
            final String packageName = ri.activityInfo.packageName;
            String packageNameLabel = ri.activityInfo.applicationInfo.loadLabel(Main.mActivity.getPackageManager()).toString();
            // Entries are deduplicated by app label, so only the first activity of each app is
            // kept.
            for(int j = 0; j < filteredIntent.size(); j++) {
                String UIName = ((ResolveInfo) filteredIntent.get(j)).activityInfo.applicationInfo.loadLabel(Main.mActivity.getPackageManager()).toString();
                if (packageNameLabel.equals(UIName)) {
                    itemExists = true;
                    break;
                }
            }
            // item not in filtered list, add to the list
            if (itemExists == false){
                // Only packages whose name contains one of the AppInfo.shareList fragments are
                // offered.
                for (int x = 0; x < AppInfo.shareList.length; x++){
                    if(packageName.contains(AppInfo.shareList[x])){
                        filteredIntent.add(resInfo.get(i));
                        break;
                    }
                }
            }
        }
        // The plain "Copy" string always comes last. The adapter and the click handler recognize
        // it by its position, not by its type.
        filteredIntent.add("Copy");
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(Main.mActivity);
        alertDialog.setTitle(getJSONString(AppInfo.appCaps, "app_msg_share_header", "Share with"));
        final ShareIntentListAdapter adapter = new ShareIntentListAdapter(Main.mActivity, R.layout.share_item, filteredIntent.toArray());
        alertDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any index before the last is an app; the last item, or the only item when no app
                // matched, is Copy.
                if(which < adapter.items.length - 1 && adapter.items.length > 1){

                    final ResolveInfo ri = (ResolveInfo)adapter.getItem(which);
                    final String packageName = ri.activityInfo.packageName;
                    String packageNameLabel = ri.activityInfo.applicationInfo.loadLabel(Main.mActivity.getPackageManager()).toString();
                    NewLog("ChooseProduct", "Share by " + packageNameLabel);
                    if(packageName.contains("facebook")){
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(url))
                                .setQuote(text)
                                .build();
                        ShareDialog.show(Main.mActivity, content);
                    }else{
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text + "\n" + url);
                        // With an image, the share waits for Picasso. The bitmap is written to a
                        // shared file and attached as a stream, with read permission for the
                        // receiving app. Packages whose name contains "line" receive text only.
                        if(imageUrl.length() > 0){
                            loadTarget = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    if(!packageName.contains("line")) {
                                        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, getLocalBitmapUri(bitmap));
                                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    } else {
                                        shareIntent.setType("text/plain");
                                    }
                                    shareIntent.setPackage(packageName);
                                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Main.mContext.startActivity(shareIntent);
                                }
                                @Override
                                public void onBitmapFailed(Drawable errorDrawable) {
                                    // A failed image load still shares, as text only.
                                    shareIntent.setType("text/plain");
                                    shareIntent.setPackage(packageName);
                                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Main.mContext.startActivity(shareIntent);
                                }
                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {
                                }
                            };
                            Picasso.with(Main.mContext).load(imageUrl).into(loadTarget);
                        } else {
                            shareIntent.setType("text/plain");
                            shareIntent.setPackage(packageName);
                            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            Main.mContext.startActivity(shareIntent);
                        }
                    }
                } else {
                    ClipboardManager clipboard = (ClipboardManager) Main.mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label", subject + "\n" + text + "\n" + url);
                    clipboard.setPrimaryClip(clip);
                    showToast(Main.mActivity.findViewById(android.R.id.content), getJSONString(AppInfo.appCaps, "app_msg_copy_done", "Copy done"));
                }
                cb.complete();
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }
    /**
     * Saves bmp as a quality-80 JPEG to a fixed file in the app's external Downloads folder and
     * returns a content URI for it from the FileProvider with this app's authority. Each call
     * overwrites the same file, and an IOException returns null.
     */
    public static Uri getLocalBitmapUri(Bitmap bmp) {
        Uri bmpUri = null;
        try {
            File file =  new File(Main.mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "shareImg.jpg");
            FileOutputStream out = new FileOutputStream(file);
            LibJPEG.compressNoRecycle(bmp, 80, out);
            out.close();
            bmpUri = FileProvider.getUriForFile(Main.mContext, "tw.com.valreto.valreto.fileprovider", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmpUri;
    }
    /**
     * Strips a Google Photos tag, which getImage appends as start tag, file name, '|', MIME type
     * and end tag, from the last start tag to the end of the string. The string comes back
     * unchanged unless it contains both tags, and null comes back as null. For example, URL +
     * start tag + "a.jpg|image/jpeg" + end tag gives URL.
     */
    public static String removeGooglePhotoTag(String s){
        if(s != null && s.contains(AppInfo.GooglePhotoTagS) && s.contains(AppInfo.GooglePhotoTagE)){
            int startIndex = s.lastIndexOf(AppInfo.GooglePhotoTagS);
            s = s.substring(0, startIndex);
        }
        return s;
    }
    /**
     * Tests whether the file at uri is a complete JPEG. The first two bytes must be the FF D8
     * start marker; the rest is then scanned in chunks of at most AppInfo.jpgScanSize bytes by the
     * native jpgCorruptDetection until it reports success. A file that never succeeds is treated
     * as corrupt: the CorruptJPG preference is set and, if enabled, a copy is queued. The check
     * returns true without scanning when bypassed, when the file is too large or does not start
     * with FF D8, and on any exception such as a missing file.
     */
    public static boolean checkJPGIntact(String uri) {
        if(AppInfo.bypassJPGCheck) {
            return true;
        }
        File file = new File(uri);
        boolean intact = false;
        try {
            FileInputStream is = new FileInputStream(file);
            if (file.length() <= Integer.MAX_VALUE) {
                int prevByte = -1;
                int firstByte = is.read();
                int secondByte = is.read();

                // Check to ensure the file[0-1] is ff-d8
                if (firstByte == 0xff && secondByte == 0xd8) {
                    // a true result ends the scan; a file that never gets one counts as corrupt
                    while (is.available() > 0) {
                        // Each chunk goes to the native check together with the last byte of the
                        // previous chunk as a value from 0 to 255, or -1 for the first chunk.
                        byte[] data = new byte[Math.min(is.available(), AppInfo.jpgScanSize)];
                        is.read(data);
                        if(jpgCorruptDetection(data, prevByte)) {
                            intact = true;
                            break;
                        }
                        prevByte = data[data.length - 1] & 0xff;
                    }
                } else {
                    updateLog("Corrupt JPG Exception: SOF is not ffd8");
                    intact = true;
                }
                if(!intact) {
                    Main.localStorageW.putBoolean("CorruptJPG", true).apply();
                }
            } else {
                updateLog("Corrupt JPG Exception: file size too large, detection ignored");
                intact = true;
            }
            is.close();

            // Corrupt files are copied into corruptJPG-imageDB as <name>-<length>. The copy's path
            // is added to the comma-separated AppInfo.corruptJPGList unless the list already
            // contains it, and uploadCorruptJPG later drains that list.
            if(!intact && AppInfo.uploadCorruptJPG){
                String fileName = uri.substring(uri.lastIndexOf("/") + 1);
                String localPath = AppInfo.appPath + "/corruptJPG-imageDB/" + fileName + "-" + file.length();
                if(!AppInfo.corruptJPGList.contains(localPath)){
                    //存圖
                    File destF = new File(AppInfo.appPath + "/corruptJPG-imageDB");
                    if(!destF.exists()){
                        destF.mkdirs();
                    }
                    copyFile(uri, localPath);
                    if(AppInfo.corruptJPGList.length() == 0){
                        AppInfo.corruptJPGList = AppInfo.corruptJPGList + localPath;
                    }else{
                        AppInfo.corruptJPGList = AppInfo.corruptJPGList + "," + localPath;
                    }
                }
            }
            // AppInfo.overrideJPGCheck reports success even for a corrupt file, after the file has
            // been recorded.
            return AppInfo.overrideJPGCheck || intact;
        }catch(Exception e) {
            updateLog("Corrupt JPG Exception: " + e.getMessage());
            return true;
        }
    }
    /**
     * Runs the same scan as checkJPGIntact with pngCorruptDetection, requiring the first two PNG
     * signature bytes, 89 50. A corrupt result is only returned; nothing is recorded, copied or
     * overridden. Bypass, the size limit, other headers and any exception all return true.
     */
    public static boolean checkPNGIntact(String uri) {
        if(AppInfo.bypassPNGCheck) {
            return true;
        }
        File file = new File(uri);
        boolean intact = false;
        try {
            FileInputStream is = new FileInputStream(file);
            if (file.length() <= Integer.MAX_VALUE) {
                int prevByte = -1;
                int firstByte = is.read();
                int secondByte = is.read();

                // Check to ensure the file[0-1] is 89-50
                if (firstByte == 0x89 && secondByte == 0x50) {
                    while (is.available() > 0) {
                        byte[] data = new byte[Math.min(is.available(), AppInfo.jpgScanSize)];
                        is.read(data);
                        if(pngCorruptDetection(data, prevByte)) {
                            intact = true;
                            break;
                        }
                        prevByte = data[data.length - 1] & 0xff;
                    }
                } else {
                    updateLog("Corrupt PNG Exception: SOF is not 8950");
                    intact = true;
                }
            } else {
                updateLog("Corrupt PNG Exception: file size too large, detection ignored");
                intact = true;
            }
            is.close();
            return intact;
        }catch(Exception e) {
            updateLog("Corrupt PNG Exception: " + e.getMessage());
            return true;
        }
    }
    /**
     * When AppInfo.sendCorruptJPGMail is on, sends the whole in-memory log to ServerURL.SEND_LOG,
     * with newlines replaced by <br> tags for an HTML body. The CorruptJPG preference that
     * checkJPGIntact sets is cleared in every case: when sending is off, and also before the
     * request completes.
     */
    public static void sendJPGCorruptMail(){
        if(AppInfo.sendCorruptJPGMail) {
            Map<String, String> arg = new HashMap<String, String>(3);
            arg.put("mail", "corrupt-report@mailer.example");
            arg.put("title", "JPG Corrupt, DROID_" + AppInfo.appVersion + " by " + Main.localStorage.getString("hostId", "") + " @ " + DeviceInfo.model + ", Ver-" + DeviceInfo.systemVersion);
            arg.put("body", "User phone: " + Main.localStorage.getString("userPhone", "") + "<br>UserName: " + Main.localStorage.getString("userName", "") + "<br>Content:<br>" + AppInfo.logInfo.replace("\n", "<br>"));
            Util.ajax(new ajaxArgs(ServerURL.SEND_LOG, arg, null, 0), new ajaxCallback() {
                @Override
                public void success(String res) {
                }

                @Override
                public void complete() {
                }

                @Override
                public void error(int err) {
                }

                @Override
                public void timeout(int timeout) {
                }

                @Override
                public void onProgress(int progress) {
                }
            });
        }
        Main.localStorageW.putBoolean("CorruptJPG", false).apply();
    }
    /**
     * Uploads queued corrupt JPEG copies one at a time. It takes the first path from the
     * comma-separated AppInfo.corruptJPGList ("a,b" leaves "b", and "a" leaves ""), marks an
     * upload in progress, and posts the file as a multipart upload with the upload timeout (type
     * 1). When that request completes, whatever the outcome, the local copy is deleted and the
     * next entry starts, so a failed upload is not retried. The in-progress flag keeps a second
     * call from starting a parallel chain.
     */
    public static void uploadCorruptJPG(){
        if (AppInfo.corruptJPGList.length() > 0 && AppInfo.uploadCorruptJPG && !AppInfo.uploadCorruptJPGInProgress){
            String fileUri = "";
            int index = AppInfo.corruptJPGList.indexOf(",");
            if(index > 0){
                fileUri = AppInfo.corruptJPGList.substring(0, index);
                index++;
                if(index < AppInfo.corruptJPGList.length()){
                    AppInfo.corruptJPGList = AppInfo.corruptJPGList.substring(index);
                }else{
                    AppInfo.corruptJPGList = "";
                }
            }else{
                fileUri = AppInfo.corruptJPGList;
                AppInfo.corruptJPGList = "";
            }
            if(fileUri.length() > 0) {
                final String uri = fileUri;
                AppInfo.uploadCorruptJPGInProgress = true;
                Map<String, String> arg1 = new HashMap<String, String>(5);
                arg1.put("app_index", AppInfo.appIndex);
                arg1.put("destDir", "CorruptJPG");
                arg1.put("login", "YOUR_UPLOAD_LOGIN");
                arg1.put("pwd", "YOUR_UPLOAD_PASSWORD");

                Map<String, String> arg2 = new HashMap<String, String>(4);
                arg2.put("uri", uri);
                arg2.put("type", "image/jpeg");
                arg2.put("field", "file");

                // The file's size is sent as a form field alongside the file part.
                arg1.put("fsize", String.valueOf(new File(uri).length()));
                arg2.put("name", uri.substring(uri.lastIndexOf("/") + 1));

                Util.ajax(new ajaxArgs(ServerURL.UPLOAD_IMAGE_SERVER, arg1, arg2, 1), new ajaxCallback() {
                    @Override
                    public void success(String result) {
                    }

                    @Override
                    public void complete() {
                        AppInfo.uploadCorruptJPGInProgress = false;
                        deleteSingleFile(uri);
                        uploadCorruptJPG();
                    }

                    @Override
                    public void timeout(int code) {
                    }

                    @Override
                    public void error(int code) {
                    }

                    @Override
                    public void onProgress(int progress) {
                    }
                });
            }
        }
    }
    /**
     * Returns true when path contains any entry of AppInfo.openUrlList as a substring; an empty
     * list gives false.
     */
    public static boolean needOpenLink(String path){
        boolean isOpen = false;
        for (int i = 0; i < AppInfo.openUrlList.length; i++){
            if(path.contains(AppInfo.openUrlList[i])){
                isOpen = true;
                break;
            }
        }
        return isOpen;
    }

    /**
     * Called by socialShare once the chosen item has been handled.
     */
    public interface shareCallback {
        void complete();
    }
    /**
     * When AppInfo.autoPasteCoupon is on, returns a coupon code from the clipboard. The text must
     * start with AppInfo.couponPrefix and be exactly AppInfo.couponLength characters long. A
     * matching code is removed from the clipboard, so it is taken only once. Any failure returns
     * an empty string.
     */
    public static String getCouponFromClipboard(){
        String code = "";
        try {
            if (AppInfo.autoPasteCoupon) {
                ClipboardManager clipboard = (ClipboardManager) Main.mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                // 取得文字資料
                if (clipboard != null && clipboard.hasText()) {
                    String pasteData = clipboard.getText().toString();
                    if(pasteData.indexOf(AppInfo.couponPrefix) == 0 && pasteData.length() == AppInfo.couponLength){
                        code = pasteData;
                        clipboard.setText("");
                    }
                }
            }
        }catch(Exception ex){
        }
        return code;
        //如果剪貼簿是空的、無文字資料、貼不進來，都會產生例外，使用try...catch處理即可
    }
    /**
     * Reads an asset file as text and ends every line with "\n", even when the file has no final
     * newline. It returns an empty string when the asset cannot be read; the reader uses the
     * platform default charset.
     */
    public static String getConfigFromFile(String fileName){
        String ret = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(Main.mContext.getAssets().open(fileName)));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            ret = sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }
    /**
     * Guesses whether the display has a cutout from the status bar height: anything taller than 24
     * dp counts as a notch. 24 dp is converted with densityDpi / 160, giving 72 px at 480 dpi, so
     * an 84 px status bar returns true. When the system dimension cannot be found, the height
     * stays 0 and the result is false.
     */
    public static boolean hasNotch(Context context) {
        boolean ret = false;
        Resources resources = context.getResources();

        int statusBarHeight = 0;
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }


        int statusBarHeightCompare = Math.round(24 * context.getResources().getDisplayMetrics().densityDpi / 160.0f);

        // status bar height > 24dp
        if (statusBarHeight > statusBarHeightCompare) {
            ret = true;
        }

        return ret;
    }
    /**
     * Receives the member token, or an empty string when none could be fetched.
     */
    public interface getUserTokenCallback{
        void complete(String token);
    }
    /**
     * Fetches a member token with the spinner shown and up to five attempts.
     */
    public static void getUserToken(final getUserTokenCallback cb){
        getUserToken(cb, true);
    }
    public static void getUserToken(final getUserTokenCallback cb, final boolean showSpinner){
        getUserToken(cb, showSpinner, 5);
    }
    /**
     * Posts the stored account and login type to ServerURL.GET_MEMBER_TOKEN. It retries, with one
     * attempt fewer each time, on a timeout, an HTTP error, a failure or an unreadable reply. A
     * reply with flag 0 stores the token in localStorage and returns it. Any other flag gives up
     * at once by recursing with 0 attempts. When attempts run out, the user is marked logged out
     * and the callback receives "". With retry 5, five timeouts make five requests and then return
     * "".
     */
    public static void getUserToken(final getUserTokenCallback cb, final boolean showSpinner, int retry){
        if(retry > 0){
            Map<String, String> arg = new HashMap<String, String>(3);
            arg.put("account", getUserAccount(Main.localStorage.getInt("userLoginType", 0)));
            arg.put("type", String.valueOf(Main.localStorage.getInt("userLoginType", 0)));
            final int nextRetry = retry-1;
            if(showSpinner){
                // forceStart runs on every attempt; only success or the final failure stops the
                // spinner.
                Main.mSpinner.forceStart(R.string.spinner_reLogin);
            }
            Util.ajax(new ajaxArgs(ServerURL.GET_MEMBER_TOKEN, arg, null, 0), new ajaxCallback() {
                @Override
                public void success(String result) {
                    try {
                        JSONObject resultJ = new JSONObject(result);
                        if(resultJ.has("flag") && resultJ.getInt("flag") == 0){
                            String token = resultJ.getString("token");
                            Main.localStorageW.putString("userToken", token).apply();
                            if(showSpinner) {
                                Main.mSpinner.forceStop();
                            }
                            cb.complete(token);
                        }else{
                            Util.getUserToken(cb, showSpinner, 0);
                        }
                    } catch(JSONException e){
                        Util.getUserToken(cb, showSpinner, nextRetry);
                    }
                }
                @Override
                public void complete() {
                }
                @Override
                public void timeout(int code) {
                    Util.getUserToken(cb, showSpinner, nextRetry);
                }
                @Override
                public void error(int code) {
                    Util.getUserToken(cb, showSpinner, nextRetry);
                }
                @Override
                public void onProgress(int progress) {
                }
            });
        }else{
            if(showSpinner) {
                Main.mSpinner.forceStop();
            }
            Main.localStorageW.putBoolean("userLogin", false).apply();
            cb.complete("");
        }
    }
    /**
     * Type 1 returns the stored userAccount1 id, which verifyFB saves from the Facebook profile.
     * Any other type returns the stored phone number with the country code added by phoneConvert.
     */
    public static String getUserAccount(int type){
        String account = "";
        if(type == 1){
            account = Main.localStorage.getString("userAccount1","");
        }else {
            account = Main.localStorage.getString("userAccount","");
            int countryIndex = Main.localStorage.getInt("userAccountCountry", 0);
            account = phoneConvert(account, countryIndex);
        }
        return account;
    }
    public interface refreshTokenCallback{
        void complete();
    }
    /**
     * Handles an expired-token reply with no page to open if the refresh fails.
     */
    public static boolean refreshToken(JSONObject resultJ, final refreshTokenCallback cb){
        return refreshToken(resultJ, cb, "");
    }
    /**
     * Detects an expired-token reply, meaning a msg of invalid_return, and starts a silent token
     * refresh without the spinner. It returns true at once so the caller can stop using the reply;
     * cb runs later only if a new token arrives. If the refresh fails and nextPage is not empty,
     * goLogin asks the user to log in and continues to nextPage afterwards. A reply without that
     * msg, or a JSON read error, returns false.
     */
    public static boolean refreshToken(JSONObject resultJ, final refreshTokenCallback cb, final String nextPage){
        boolean isExpired = false;
        try {
            if(resultJ.has("msg") && resultJ.getString("msg").equals("invalid_return")){
                getUserToken(new getUserTokenCallback() {
                    @Override
                    public void complete(String token) {
                        if(token.length() > 0) {
                            updateLog("Token Expired: get new token");
                            cb.complete();
                        }else{
                            updateLog("Token Expired: fail to get token");
                            if(nextPage.length() > 0) {
                                goLogin(nextPage);
                            }
                        }
                    }
                }, false);
                isExpired = true;
            }
        }catch(JSONException e){}
        return isExpired;
    }
    /**
     * Shows a login-first alert; its OK button saves nextPage in AppInfo.nextPage and then
     * navigates to the LoginFormP page.
     */
    public static void goLogin(final String nextPage){
        new Alert("alert").setMsgId(R.string.alert_login_first)
                .setLeftButton(R.string.alert_ok, new Alert.AlertJListener(){
                    @Override
                    public void onClick(){
                        AppInfo.nextPage = nextPage;
                        Main.navigate("LoginFormP", 1);
                    }
                })
                .show();
    }
    /**
     * Returns phone unchanged for country index 0; any other index prefixes '+' and that country's
     * code. For example, code 852 with 91234567 gives +85291234567. The index must be valid in
     * CountryInfo.countries, including 0, because the entry is read first.
     */
    public static String phoneConvert(String phone, int country){
        String p = phone;
        CountryInfo.country _country = CountryInfo.countries[country];
        if(country != 0){
            p = "+"+_country.countryCode+phone;
        }
        return p;
    }
    /**
     * Builds a string of len characters, each drawn independently and uniformly from the 62 digits
     * and letters. Math.random() * 62 truncates to an index from 0 to 61, and len 0 gives an empty
     * string.
     */
    public static String randomAlphanumeric(int len) {
        String AB = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuilder sb = new StringBuilder( len );
        for( int i = 0; i < len; i++ )
            sb.append( AB.charAt( (int)(Math.random() * AB.length()) ) );
        return sb.toString();
    }
    /**
     * Makes sure a Facebook login with email permission exists and that a Facebook account id is
     * stored, logging in again if either is missing. It then registers the account with the server
     * through verifyFB. Only verifyFB calls cb, so if the user cancels or the login fails, cb is
     * not called.
     */
    public static void loginFB(final loginFBCallback cb){
        boolean reLogin = false;
        if (AccessToken.getCurrentAccessToken() != null) {
            if(!AccessToken.getCurrentAccessToken().getPermissions().contains("email")){
                reLogin = true;
            }
        } else {
            reLogin = true;
        }
        if(Main.localStorage.getString("userAccount1","").length() == 0){
            reLogin = true;
        }
        if(reLogin) {
            LoginManager.getInstance().registerCallback(Main.mCallbackManager,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            verifyFB(cb);
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onError(FacebookException e) {
                        }
                    });
            LoginManager.getInstance().logInWithReadPermissions(Main.mActivity, Arrays.asList("public_profile", "email"));
        }else{
            verifyFB(cb);
        }
    }

    /**
     * Native JPEG scan that checkJPGIntact calls for each chunk. The second argument receives the
     * previous chunk's last byte, or -1 for the first chunk, and true means the file is intact.
     */
    static native boolean jpgCorruptDetection(byte[] data, int len);

    /**
     * Native PNG counterpart, called by checkPNGIntact with the same arguments and the same
     * meaning of true.
     */
    static native boolean pngCorruptDetection(byte[] data, int len);

    // Facebook Login
    public interface loginFBCallback {
        /**
         * result is 0 with the server reply, 1 on a timeout or non-200 status, and 2 on any other
         * error; in the last two cases res is null.
         */
        void complete(int result, String res);
    }

    /**
     * Reads id, email and name through a Graph me request and stores the id as userAccount1. It
     * then registers with ServerURL.FB_LOGIN, sending the current access token, a fresh random
     * 16-character password, the id, the email and the nickname. On a server flag of 0, the email
     * is saved only if none is stored yet, and a non-empty nickname replaces the stored one. The
     * spinner stops in complete, or before a failure alert when no token or id is available.
     */
    public static void verifyFB(final loginFBCallback cb) {
        Main.mSpinner.start();
        GraphRequest gr = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject json, GraphResponse response) {
                final String account;
                String email = "";
                String nickname = "FB User";
                try {
                    account = json.has("id")?json.getString("id"):"";
                    email = json.has("email") ? json.getString("email") : "";
                    // The nickname prefers name, then short_name, then the default.
                    nickname = json.has("name") ? json.getString("name") : json.has("short_name") ? json.getString("short_name") : nickname;
                    Main.localStorageW.putString("userAccount1", account).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // An id stored by an earlier login also passes this check when the current Graph
                // request failed.
                if (AccessToken.getCurrentAccessToken() != null && Main.localStorage.getString("userAccount1", "").length() > 0) {
                    String pwd = Util.randomAlphanumeric(16);

                    Map<String, String> params = new HashMap<>(5);
                    params.put("input_token", AccessToken.getCurrentAccessToken().getToken());
                    params.put("password", pwd);
                    params.put("account", Main.localStorage.getString("userAccount1", ""));
                    params.put("email", email);
                    params.put("nickname", nickname);

                    final String emailFinal = email;
                    final String nicknameFinal = nickname;
                    ajax(new ajaxArgs(ServerURL.FB_LOGIN, params, null, 0), new ajaxCallback() {
                        @Override
                        public void success(String res) {

                            try {
                                JSONObject json = new JSONObject(res);
                                if (json.has("flag") && json.getInt("flag") == 0) {
                                    if(emailFinal.length() > 0 && Main.localStorage.getString("userEmail", "").length() == 0) {
                                        Main.localStorageW.putString("userEmail", emailFinal).apply();
                                    }
                                    if(nicknameFinal.length() > 0) {
                                        Main.localStorageW.putString("userNickName", nicknameFinal).apply();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            cb.complete(0, res);
                        }

                        @Override
                        public void timeout(int code) {
                            cb.complete(1, null);
                        }

                        @Override
                        public void error(int code) {
                            cb.complete(2, null);
                        }

                        @Override
                        public void complete() {
                            Main.mSpinner.stop();
                        }

                        @Override
                        public void onProgress(int progress) {

                        }
                    });

                } else {
                    Main.mSpinner.stop();
                    new Alert("alert").setMsgId(R.string.login_form_fb_login_fail).show();;
                }
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "email, name, short_name");
        gr.setParameters(parameters);
        gr.executeAsync();
    }

    /**
     * Returns the index of the first character that belongs to none of the three allowed sets. It
     * returns -2 when every character is allowed but there is no digit or no letter, and -1 when
     * the password is acceptable. For example, "abc123" gives -1, "abcdef" gives -2, and an empty
     * password gives -2. A character found in the digit set counts only as a digit.
     */
    public static int checkPasswordChar(String pass) {
        int checkOut = -1;
        boolean number = false;
        boolean alpha = false;

        for (int i = 0; i < pass.length(); i++) {
            int numIndex = AppInfo.validPassCharNum.indexOf(pass.charAt(i));
            int alphaIndex = AppInfo.validPassCharAlpha.indexOf(pass.charAt(i));
            int symbolIndex = AppInfo.validPassCharSymbol.indexOf(pass.charAt(i));

            if (numIndex == -1 && alphaIndex == -1 && symbolIndex == -1) {
                checkOut = i;
                break;
            }

            if (numIndex >= 0) {
                number = true;
            } else if (alphaIndex >= 0) {
                alpha = true;
            }
        }

        if (checkOut == -1 && (!number || !alpha)) {
            checkOut = -2;
        }

        return checkOut;
    }

    /**
     * Row adapter for the share chooser: every item is a ResolveInfo except the last one, the Copy
     * entry, which has its own label and icon.
     */
    public static class ShareIntentListAdapter extends ArrayAdapter {
        Activity context;
        Object[] items;
        boolean[] arrows;
        int layoutId;

        public ShareIntentListAdapter(Activity context, int layoutId, Object[] items) {
            super(context, layoutId, items);
            this.context = context;
            this.items = items;
            this.layoutId = layoutId;
        }

        /**
         * Inflates a new row for each position. Positions before the last show the app's label and
         * icon; the last or only row shows the Copy caption and icon.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View rowView = inflater.inflate(layoutId, null);
            TextView text = rowView.findViewById(R.id.share_item_name);
            ImageView icon = rowView.findViewById(R.id.share_item_logo);

            if (position < items.length - 1 && items.length > 1) {
                text.setText(((ResolveInfo) items[position]).activityInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
                icon.setImageDrawable(((ResolveInfo) items[position]).activityInfo.applicationInfo.loadIcon(context.getPackageManager()));
            } else {
                text.setText(Util.getJSONString(AppInfo.appCaps, "app_msg_copy", "Copy"));
                icon.setImageResource(R.drawable.copy_icon);
            }

            return rowView;
        }
    }

    //  span check
    public static void parseText(TextView tv, String str) {
        parseText(tv, str, 0);
    }

    /**
     * Turns a small tag markup in str into spans on tv's text: colored <font>, relative <size>,
     * <u> underline, <a href='...'> links that open goWebView, and <strike>. Each kind is
     * processed in that order, one tag at a time, until none remain. Tags are matched by fixed
     * lengths, so they must appear exactly in the expected form and be closed. Because all spans
     * live on one builder, earlier spans shift along as later tags are removed.
     */
    public static void parseText(TextView tv, String str, float letterSpaceing) {
        String msg = str;
        SpannableStringBuilder ssb = new SpannableStringBuilder(msg);

        // check <font>
        int start = msg.indexOf("<fon");
        //color span
        while (start >= 0) {
            // The opening font tag is taken as exactly 22 characters, such as <font
            // color='#ff0000'>, and the color is the '#' with the six hex digits that follow it.
            String color = msg.substring(start, start + 22);

            ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor(color.substring(color.indexOf("#"), color.indexOf("#") + 7)));
            int endTag = msg.indexOf("</font>", start + 22);
            ssb.setSpan(span, start, endTag, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            // The closing tag is removed before the opening one: it lies after start, so removing
            // it first keeps start and the span's start valid.
            ssb.replace(endTag, endTag + "</font>".length(), "");
            ssb.replace(start, start + 22, "");
            msg = ssb.toString();

            start = msg.indexOf("<fon");
        }

        // check <size>
        start = msg.indexOf("<siz");
        //size span
        while (start >= 0) {
            // Two size forms are accepted: a two-decimal ratio such as 1.25 in a 21-character tag,
            // or a one-decimal ratio such as 1.5 in a 20-character tag. The character four places
            // after '#' decides: a digit there means the longer form.
            String sizeTag = "<size ratio='#x.xxT'>";
            String sizeStr = msg.substring(start, sizeTag.length() + start);

            RelativeSizeSpan span;

            if (sizeStr.charAt(sizeStr.indexOf("#") + 4) >= '0' && sizeStr.charAt(sizeStr.indexOf("#") + 4) <= '9') {
                span = new RelativeSizeSpan(Float.parseFloat(sizeStr.substring(sizeStr.indexOf("#") + 1, sizeStr.indexOf("#") + 5)));
            } else {
                sizeTag = "<size ratio='#x.xT'>";
                span = new RelativeSizeSpan(Float.parseFloat(sizeStr.substring(sizeStr.indexOf("#") + 1, sizeStr.indexOf("#") + 4)));
            }

            int endTag = msg.indexOf("</size>", start + sizeTag.length());
            ssb.setSpan(span, start, endTag, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ssb.replace(endTag, endTag + "</size>".length(), "");
            ssb.replace(start, start + sizeTag.length(), "");
            msg = ssb.toString();

            // The next search uses "<siz", the first four characters of either form.
            start = msg.indexOf(sizeTag.substring(0, 4));
        }

        // check <u>
        start = msg.indexOf("<u>");
        //underline span
        while (start >= 0) {
            UnderlineSpan span = new UnderlineSpan();
            int endTag = msg.indexOf("</u>", start + 3);
            ssb.setSpan(span, start, endTag, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ssb.replace(endTag, endTag + "</u>".length(), "");
            ssb.replace(start, start + 3, "");
            msg = ssb.toString();

            start = msg.indexOf("<u>");
        }

        // check <a href>
        start = msg.indexOf("<a href='");
        //click span
        while (start >= 0) {
            // A link opens with <a href='target'>, where target runs to the first "'>". After the
            // span is set, the whole opening tag, 9 + target length + 2 characters, is removed. A
            // click calls goWebView with the target.
            int nLen = "<a href='".length();
            int endIdx = msg.indexOf("'>", start + nLen);
            final String linkValueFinal = msg.substring(start + nLen, endIdx);
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    goWebView(linkValueFinal);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);

                    // Link text takes the app's main color instead of the default link color.
                    ds.setColor(Main.mContext.getResources().getColor(R.color.colorMain));
                }
            };

            endIdx = msg.indexOf("</a>", endIdx + 2);
            ssb.setSpan(span, start, endIdx, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ssb.replace(endIdx, endIdx + "</a>".length(), "");
            ssb.replace(start, start + nLen + linkValueFinal.length() + 2, "");
            msg = ssb.toString();

            start = msg.indexOf("<a href='");
        }

        // check <strike>
        start = msg.indexOf("<strike>");
        //strikethrough span
        while (start >= 0) {
            StrikethroughSpan span = new StrikethroughSpan();
            // The <strike> tag is 8 characters long.
            int endTag = msg.indexOf("</strike>", start + 8);
            ssb.setSpan(span, start, endTag, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            ssb.replace(endTag, endTag + "</strike>".length(), "");
            ssb.replace(start, start + 8, "");
            msg = ssb.toString();

            start = msg.indexOf("<strike>");
        }

        tv.setText(ssb);

        if (letterSpaceing > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setLetterSpacing takes ems, so the value is divided by 16, and 1.6 gives 0.1 em. It
            // is applied only for values above 0 and from API 21 on.
            tv.setLetterSpacing(letterSpaceing / 16f);
        }
    }

    /**
     * Hides the keyboard, then navigates to the page named by _url when a network is available;
     * offline, an alert is shown instead.
     */
    public static void goWebView(String _url) {
        dismissKeyboard();

        if (isOnline()) {
            Main.navigate(_url, 1);
        } else {
            new Alert("alert").setMsgId(R.string.alert_noNetworkMsg).show();;
        }
    }

    /**
     * Sets a fixed width and a wrap-content height on the view's current layout params. The object
     * is changed in place, so the new size takes effect at the next layout pass.
     */
    public static void sizeToFitHeight(View view, int fitToWidth) { // 高度自適應
        ViewGroup.LayoutParams param = view.getLayoutParams();
        param.width = fitToWidth;
        param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Sets wrap-content in both directions on the current layout params; the change takes effect
     * at the next layout pass.
     */
    public static void sizeToFit (TextView view) { // 高度自適應
        ViewGroup.LayoutParams param = view.getLayoutParams();
        param.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Sets a fixed size in pixels on the current layout params; the change takes effect at the
     * next layout pass.
     */
    public static void setSize (View view, int width, int height) {
        ViewGroup.LayoutParams param = view.getLayoutParams();
        param.width = width;
        param.height = height;
    }

    /**
     * Sets margins in pixels. The view's layout params must be a FrameLayout.LayoutParams
     * instance, or the cast throws.
     */
    public static void setMargin (View view, int left, int top, int right, int bottom) {
        int topMargin = top;
        int rightMargin = right;
        int bottomMargin = bottom;

        FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) view.getLayoutParams();
        param.setMargins(left, topMargin, rightMargin, bottomMargin);
    }

    /**
     * Measures the height the text needs when wrapped at no more than maxWidth pixels, with no
     * height limit. It replaces the view's measured size until the next layout.
     */
    public static int getTextViewHeight(TextView view, int maxWidth) {
        final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        view.measure(widthMeasureSpec, heightMeasureSpec);
        int height = view.getMeasuredHeight();

        return height;
    }

    /**
     * Reports a list view of category and id to the Facebook app events logger, to AppsFlyer when
     * enabled, and to Firebase Analytics as view_item_list. A null context skips all three
     * reports.
     */
    public static void EventListView(Context context, String category, int id) {
        if (context != null) {
            AppEventsLogger logger = AppEventsLogger.newLogger(context);

            Bundle params = new Bundle();
            params.putInt("fb_content_id", id);
            params.putString("fb_content", category);
            logger.logEvent("ListView", params);

            if(AppInfo.useAppsFlyer) {
                Map<String, Object> eventValues = new HashMap<String, Object>();
                eventValues.put("af_content_id", id);
                eventValues.put("af_content_type", category);
                AppsFlyerLib.getInstance().trackEvent(context, "af_list_view", eventValues);
            }

            Bundle params1 = new Bundle();
            params1.putInt("item_id", id);
            params1.putString("item_name", category);

            Main.mFirebaseAnalytics.logEvent("view_item_list", params1);
        }
    }

    /**
     * Sends the same three reports for viewing one item, as fb_mobile_content_view,
     * af_content_view and view_item.
     */
    public static void EventContentView(Context context, String category, int id) {
        Log.e("snake", "Event: ContentView");
        if (context != null) {

            AppEventsLogger logger = AppEventsLogger.newLogger(context);

            Bundle params = new Bundle();
            params.putInt("fb_content_id", id);
            params.putString("fb_content", category);
            logger.logEvent("fb_mobile_content_view", params);

            if(AppInfo.useAppsFlyer) {
                Map<String, Object> eventValues = new HashMap<String, Object>();
                eventValues.put("af_content_id", id);
                eventValues.put("af_content_type", category);
                AppsFlyerLib.getInstance().trackEvent(context, "af_content_view", eventValues);
            }

            Bundle params1 = new Bundle();
            params1.putInt("item_id", id);
            params1.putString("item_name", category);

            Main.mFirebaseAnalytics.logEvent("view_item", params1);
        }
    }

    /**
     * Sends the same reports for adding to a wishlist; unlike the two above, context is not
     * checked for null.
     */
    public static void EventAddToWishlist(Context context, String category, int id) {
        Log.e("snake", "Event: AddToWishlist");

        AppEventsLogger logger = AppEventsLogger.newLogger(context);

        Bundle params = new Bundle();
        params.putInt("fb_content_id", id);
        params.putString("fb_content", category);
        logger.logEvent("fb_mobile_add_to_wishlist", params);

        if(AppInfo.useAppsFlyer) {
            Map<String, Object> eventValues = new HashMap<String, Object>();
            eventValues.put("af_content_id", id);
            eventValues.put("af_content_type", category);
            AppsFlyerLib.getInstance().trackEvent(context, "af_add_to_wishlist", eventValues);
        }

        Bundle params1 = new Bundle();
        params1.putInt("item_id", id);
        params1.putString("item_name", category);

        Main.mFirebaseAnalytics.logEvent("add_to_wishlist", params1);
    }

    /**
     * Sends the same reports for adding to the cart, also without a null check on context.
     */
    public static void EventAddToCart(Context context, String category, int id) {
        Log.e("snake", "Event: AddToCart");

        AppEventsLogger logger = AppEventsLogger.newLogger(context);

        Bundle params = new Bundle();
        params.putInt("fb_content_id", id);
        params.putString("fb_content", category);
        logger.logEvent("fb_mobile_add_to_cart", params);

        if(AppInfo.useAppsFlyer) {
            Map<String, Object> eventValues = new HashMap<String, Object>();
            eventValues.put("af_content_id", id);
            eventValues.put("af_content_type", category);
            AppsFlyerLib.getInstance().trackEvent(context, "af_add_to_cart", eventValues);
        }

        Bundle params1 = new Bundle();
        params1.putInt("item_id", id);
        params1.putString("item_name", category);

        Main.mFirebaseAnalytics.logEvent("add_to_cart", params1);
    }

    /**
     * Reports checkout start to Facebook and AppsFlyer in USD and to Firebase in TWD. A TWD price
     * is divided by AppInfo.ntdToUsd for the USD reports; a USD price is multiplied by it for the
     * Firebase report. With a factor of 30, 300 TWD reports 10 USD and 300 TWD, and 10 USD also
     * reports 10 USD and 300 TWD. Any other currency passes the number unchanged to all reports.
     */
    public static void EventInitiatedCheckout(Context context, int price, String currency) {
        Log.e("snake", "Event: InitiatedCheckout");

        if (context != null) {
            double priceOut = price;

            if(currency.equals("TWD")) {
                priceOut = price / AppInfo.ntdToUsd;
            } else if(currency.equals("USD")) {
                price = (int)(price * AppInfo.ntdToUsd);
            }

            AppEventsLogger logger = AppEventsLogger.newLogger(context);

            Bundle params = new Bundle();
            params.putString("fb_currency", "USD"); // 都用美金
            logger.logEvent("fb_mobile_initiated_checkout", priceOut, params);

            if(AppInfo.useAppsFlyer) {
                Map<String, Object> eventValues = new HashMap<String, Object>();
                eventValues.put("af_price", priceOut);
                eventValues.put("af_currency", "USD"); // 都用美金
                AppsFlyerLib.getInstance().trackEvent(context, "af_initiated_checkout", eventValues);
            }

            Bundle params1 = new Bundle(); // 以台幣部用美金
            params1.putDouble("value", price);
            params1.putString("currency", "TWD");

            Main.mFirebaseAnalytics.logEvent("begin_checkout", params1);
        }
    }

    /**
     * Reports a purchase with its order id to all three services, converting prices the same way
     * as EventInitiatedCheckout. Prices of 2 or less are reported as 0. Any exception is swallowed
     * inside this method.
     */
    public static void EventPurchase(Context context, String id, int price, String currency) {
        if (context != null) {
            try {
                AppEventsLogger logger = AppEventsLogger.newLogger(context);

                if (price <= 2) {
                    price = 0;
                }

                double priceOut = price;

                if(currency.equals("TWD")) {
                    priceOut = price / AppInfo.ntdToUsd;
                } else if(currency.equals("USD")) {
                    price = (int)(price * AppInfo.ntdToUsd);
                }

                Bundle params = new Bundle();
                params.putString("fb_content", id);
                logger.logPurchase(new BigDecimal(priceOut), Currency.getInstance("USD"), params);

                if(AppInfo.useAppsFlyer) {
                    Map<String, Object> eventValues = new HashMap<String, Object>();
                    eventValues.put("af_revenue", priceOut);
                    eventValues.put("af_currency", "USD"); // 都用美金
                    eventValues.put("af_order_id", id);
                    AppsFlyerLib.getInstance().trackEvent(context, "af_purchase", eventValues);
                }

                Bundle params1 = new Bundle(); // 以台幣部用美金
                params1.putString("currency", "TWD");
                params1.putDouble("value", price);
                params1.putString("transaction_id", id);

                Main.mFirebaseAnalytics.logEvent("purchase", params1);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Shows a short snackbar with the app's toast styling.
     */
    public static void showToast(View view, String msg) {
        showToast(view, msg, Snackbar.LENGTH_SHORT);
    }

    /**
     * Shows a snackbar styled as a centered toast: wrap-content width at the bottom center, the
     * app's background drawable, the app's toast font size and no line limit. It returns the
     * Snackbar so callers can change its text later, as resizeImage does for download progress.
     * duration takes Snackbar values; resizeImage passes 0, the value of LENGTH_LONG.
     */
    public static Snackbar showToast(View view, String msg, int duration) { // 讓toast能夠換行
        Snackbar snackbar = Snackbar.make(view, msg, duration);

        View msgView = snackbar.getView();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, msgView.getLayoutParams().height);
        params.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
        msgView.setLayoutParams(params);

        msgView.setBackground(Main.mContext.getResources().getDrawable(R.drawable.toast_background));

        TextView txtv = msgView.findViewById(R.id.snackbar_text);
        txtv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DimensionInfo.font.toastFont);
        txtv.setMaxLines(Integer.MAX_VALUE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            txtv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        } else {
            txtv.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        snackbar.show();

        return snackbar;
    }

    /**
     * AsyncTask that fetches one page of a cloud album listing and hands an ajaxResponse to its
     * delegate on the main thread.
     */
    public static class ajaxAsyncCloudAlbum extends AsyncTask<String, Integer, ajaxResponse> {
        public AsyncResponse delegate = null;

        public ajaxAsyncCloudAlbum(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        // params[0]: access token, params[1]: source ("Google" or Instagram otherwise)
        @Override
        protected ajaxResponse doInBackground(String... params) {
            ajaxResponse response = new ajaxResponse("", -1, -1);
            try {
                String source = params[1];
                URL url;
                HttpURLConnection connection;
                // Any source other than Google is treated as Instagram. A stored
                // AppInfo.InstagramNextURL takes precedence over the first-page URL, which differs
                // between the old and new API.
                if (!source.equals("Google")) {
                    // --- Instagram
                    if (AppInfo.InstagramNextURL.length() == 0) {
                        if (!AppInfo.InstagramNewApi) {
                            url = new URL("https://api.instagram.com/v1/users/self/media/recent/?access_token=" + params[0]);
                        } else {
                            url = new URL("https://graph.instagram.com/me/media?fields=id,caption,media_type,media_url,children.media_url&access_token="
                                    + params[0]);
                        }
                    } else {
                        url = new URL(AppInfo.InstagramNextURL);
                    }
                    connection = (HttpURLConnection) url.openConnection();
                } else if (AppInfo.useGooglePhotoApi) {
                    // --- Google Photos
                    if (AppInfo.GoogleNextPagination.length() == 0) {
                        // Without a pagination token, the first request lists media items when
                        // AppInfo.GoogleAutoBackCover is empty, and albums otherwise. With a
                        // token, the next page of albums is requested.
                        if (AppInfo.GoogleAutoBackCover.length() == 0) {
                            url = new URL("https://photoslibrary.googleapis.com/v1/mediaItems?pageSize=100");
                        } else {
                            url = new URL("https://photoslibrary.googleapis.com/v1/albums?pageSize=50");
                        }
                    } else {
                        url = new URL("https://photoslibrary.googleapis.com/v1/albums?pageSize=50&pageToken="
                                + AppInfo.GoogleNextPagination);
                    }
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("Authorization", "Bearer " + params[0]);
                } else {
                    // --- Picasa
                    url = new URL("https://picasaweb.google.com/data/feed/api/user/default?kind=album&deprecation-extension=true");
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("GData-Version", "3");
                    connection.setRequestProperty("Authorization", "OAuth " + params[0]);
                }
                try {
                    // Only the connect timeout is set here; reads use the platform default.
                    connection.setConnectTimeout(AppInfo.normalTimeout);
                    response.code = connection.getResponseCode();
                    InputStream stream;
                    // A non-200 status gives state 1, which the callback reports as a timeout,
                    // with the status and message in the text.
                    if (200 != response.code) {
                        response.state = 1;
                        response.response = "Connection error: " + connection.getResponseCode() + " "
                                + connection.getResponseMessage();
                        stream = null;
                    } else {
                        stream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                        StringBuilder builder = new StringBuilder();
                        try {
                            String line;
                            while ((line = reader.readLine()) != null) {
                                // Lines are joined with "\n"; ajaxAsync, by contrast, joins them
                                // with no separator.
                                builder.append(line);
                                builder.append("\n");
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        response.state = 0;
                        response.response = builder.toString();
                        // The media-items reply gets the GOOGLECOVER marker appended, so the
                        // receiver can tell it apart from an album listing.
                        if (url.toString().contains("https://photoslibrary.googleapis.com/v1/mediaItems")) {
                            response.response = response.response + "GOOGLECOVER";
                        }
                    }
                    if (stream != null) {
                        stream.close();
                    }
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            } catch (Exception e) {
                // Any exception, including a URL or connection error, gives state 2, with code -1
                // unless a status was already read.
                response.state = 2;
                response.response = "Connection exception: " + e;
            }
            return response;
        }

        @Override
        protected void onPostExecute(ajaxResponse response) {
            delegate.processFinish(response);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            delegate.processOnProgress(progress[0]);
        }

        public interface AsyncResponse {
            void processFinish(ajaxResponse response);

            void processOnProgress(int percent);
        }
    }

    /**
     * Source URL and destination path for one getBitmapFromURL download.
     */
    public static class downloadParam {
        String borderPath;
        String fullPath;

        public downloadParam(String borderPath, String fullPath) {
            this.borderPath = borderPath;
            this.fullPath = fullPath;
        }
    }

    /**
     * AsyncTask that downloads one file, reporting percentages to its delegate and then whether
     * the task finished without an IOException.
     */
    public static class getBitmapFromURL extends AsyncTask<downloadParam, Integer, Boolean> {
        public AsyncResponse delegate = null;

        public getBitmapFromURL(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Boolean doInBackground(downloadParam... params) {
            try {
                String borderPath = params[0].borderPath;
                File borderDir = new File(AppInfo.appPath + "/borderDB");
                String fullPath = params[0].fullPath;
                File outputFile = new File(fullPath);
                // The download runs only when appPath/borderDB exists or can be made, and the file
                // goes to fullPath as given. When the folder cannot be made, nothing is downloaded
                // and the task still returns true.
                if (borderDir.exists() || borderDir.mkdirs()) {
                    HttpURLConnection connection = (HttpURLConnection) new URL(borderPath).openConnection();
                    try {
                        connection.setDoInput(true);
                        connection.connect();
                        int contentLength = connection.getContentLength();
                        InputStream inputStream = connection.getInputStream();
                        try {
                            outputFile.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        FileOutputStream outputStream = new FileOutputStream(outputFile);
                        byte[] buffer = new byte[10240];
                        long downloaded = 0L;
                        while (true) {
                            int read = inputStream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            downloaded += (long) read;
                            if (contentLength > 0) {
                                // Progress is published only when the length is known; for
                                // example, 5120 of 20480 bytes gives 25.
                                publishProgress((int) (100L * downloaded / contentLength));
                            }
                            outputStream.write(buffer, 0, read);
                        }
                        inputStream.close();
                        outputStream.close();
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            delegate.processOnProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            delegate.processFinish(success);
        }

        public interface AsyncResponse {
            void processFinish(boolean success);

            void processOnProgress(int percent);
        }
    }

    /**
     * The response text, a result state (0, 1 or 2, or -1 if unset) and the HTTP status code.
     * state follows the same codes: 0 success, 1 timeout, otherwise error with code set.
     */
    public static class ajaxResponse {
        public String response = "";
        public int state;
        public int code;

        public ajaxResponse(String response, int state, int code) {
            this.response = response;
            this.state = state;
            this.code = code;
        }
    }

    /**
     * Arguments for one ajax request: URL, form parameters, an optional file map and a type.
     * The file map may contain "uri", "field", "type" and "name" entries and may be null when no
     * file is sent.
     * type and file are passed through unchanged to ajax, where their meaning is decided.
     */
    public static class ajaxArgs {
        String url;
        Map<String, String> params;
        Map<String, String> file;
        /**
         * In ajaxAsync, type 0 selects AppInfo.normalTimeout as the read timeout and any other
         * value selects AppInfo.uploadTimeout.
         */
        int type;

        public ajaxArgs(String url, Map<String, String> params, Map<String, String> file, int type) {
            this.url = url;
            this.params = params;
            this.file = file;
            this.type = type;
        }
    }

    /**
     * AsyncTask that performs the HTTP request for ajax and hands the result to its delegate on
     * the main thread.
     */
    public static class ajaxAsync extends AsyncTask<ajaxArgs, Integer, ajaxResponse> {
        public AsyncResponse delegate = null;

        public ajaxAsync(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected ajaxResponse doInBackground(ajaxArgs... args) {
            String query = "";
            ajaxResponse response = new ajaxResponse("", -1, -1);
            // The multipart boundary is built from the current time, so it differs between
            // requests.
            String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
            String url = args[0].url;
            Map<String, String> params = args[0].params;
            // Every request except the Instagram code exchange gets the stored member token as a
            // token parameter, or "US" when none is stored. This writes into the caller's map.
            if (!url.equals("https://api.instagram.com/oauth/access_token")) {
                params.put("token", Main.localStorage.getString("userToken", "US"));
            }
            Map<String, String> file = args[0].file;
            boolean hasFile = file != null;
            String fieldName;
            String contentType;
            String fileUri;
            String fileName;
            if (hasFile) {
                // File part defaults are the field name image and the type image/jpeg. The file
                // name is the given name, or else the last segment of the path.
                fieldName = file.get("field") == null ? "image" : file.get("field");
                contentType = file.get("type") == null ? "image/jpeg" : file.get("type");
                fileUri = file.get("uri");
                if (file.containsKey("name")) {
                    fileName = file.get("name");
                } else {
                    String[] parts = fileUri.split("/");
                    fileName = parts[parts.length - 1];
                }
            } else {
                fileName = "";
                fieldName = "";
                contentType = "";
                fileUri = "";
            }
            try {
                FileInputStream fileStream = null;
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setConnectTimeout(AppInfo.normalTimeout);
                    // Type 0 uses the normal read timeout; any other type uses the longer upload
                    // timeout.
                    if (args[0].type == 0) {
                        connection.setReadTimeout(AppInfo.normalTimeout);
                    } else {
                        connection.setReadTimeout(AppInfo.uploadTimeout);
                    }
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);
                    // A chunk length of 0 selects the default chunk size, so the body is streamed
                    // without a Content-Length header.
                    connection.setChunkedStreamingMode(0);
                    // Only the Instagram long-lived token exchange is sent as GET; every other
                    // request is a POST.
                    connection.setRequestMethod(url.contains("https://graph.instagram.com/access_token?grant_type")
                            ? "GET" : "POST");
                    connection.setRequestProperty("Connection", "Keep-Alive");
                    connection.setRequestProperty("User-Agent",
                            "Android Multipart HTTP Client 1.0");
                    InputStream stream = null;
                    DataOutputStream outputStream;
                    // The Instagram code exchange is sent as a url-encoded form; every other
                    // request is sent as multipart.
                    if (url.equals("https://api.instagram.com/oauth/access_token")) {
                        // --- Form url-encoded body
                        connection.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded");
                        connection.setRequestProperty("charset", "utf-8");
                        if (params != null) {
                            for (String key : params.keySet()) {
                                String encodedKey = URLEncoder.encode(key, "UTF-8");
                                query = query + encodedKey + "="
                                        + URLEncoder.encode(params.get(encodedKey),
                                        "UTF-8") + "&";
                            }
                            // The trailing '&' is dropped before the body is sent.
                            byte[] bytes = query.substring(0, query.length() - 1).getBytes();
                            connection.setRequestProperty("Content-Length",
                                    Integer.toString(bytes.length));
                            outputStream = new DataOutputStream(connection.getOutputStream());
                            outputStream.write(bytes);
                        } else {
                            outputStream = null;
                        }
                    } else {
                        // --- Multipart body
                        connection.setRequestProperty("Content-Type",
                                "multipart/form-data; boundary=" + boundary);
                        outputStream = new DataOutputStream(connection.getOutputStream());
                        // The file part comes first, then one text part for each parameter, then
                        // the closing boundary.
                        if (hasFile) {
                            File uploadFile = new File(fileUri);
                            fileStream = new FileInputStream(uploadFile);
                            outputStream.writeBytes("--" + boundary + "\r\n");
                            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName
                                    + "\"; filename=\"" + fileName + "\"\r\n");
                            outputStream.writeBytes("Content-Type: " + contentType + "\r\n");
                            outputStream.writeBytes(new StringBuilder()
                                    .append("Content-Transfer-Encoding: binary").append("\r\n")
                                    .toString());
                            outputStream.writeBytes("\r\n");
                            // For a FileInputStream, available() gives the bytes still unread, so
                            // progress is the share already consumed. For a 25000-byte file, after
                            // the first 10240 bytes are sent and the next chunk is read, it
                            // reports 40, then 81, then 100, when a read of length 0 ends the
                            // loop. An empty file skips the loop and reports nothing.
                            long totalBytes = fileStream.available();
                            long maxBufferSize = 10240;
                            int bufferSize = (int) Math.min(totalBytes, maxBufferSize);
                            byte[] buffer = new byte[bufferSize];
                            long bytesRead = fileStream.read(buffer, 0, bufferSize);
                            while (bytesRead > 0L) {
                                outputStream.write(buffer, 0, bufferSize);
                                long remaining = fileStream.available();
                                bufferSize = (int) Math.min(remaining, maxBufferSize);
                                bytesRead = fileStream.read(buffer, 0, bufferSize);
                                publishProgress((int) ((totalBytes - remaining) * 100L / totalBytes));
                            }
                            outputStream.writeBytes("\r\n");
                        }
                        for (String key : params.keySet()) {
                            String value = params.get(key);
                            outputStream.writeBytes("--" + boundary + "\r\n");
                            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + key
                                    + "\"\r\n");
                            outputStream.writeBytes(new StringBuilder()
                                    .append("Content-Type: text/plain").append("\r\n").toString());
                            outputStream.writeBytes("\r\n");
                            // Parameter values are written as UTF-8 bytes, whereas writeBytes,
                            // used for the headers, keeps only the low byte of each character.
                            outputStream.write(value.getBytes(Charset.forName("utf-8")));
                            outputStream.writeBytes("\r\n");
                        }
                        outputStream.writeBytes("--" + boundary + "--\r\n");
                    }
                    // A non-200 status gives state 1, which is reported as a timeout carrying that
                    // status.
                    int responseCode = connection.getResponseCode();
                    response.code = responseCode;
                    if (200 != response.code) {
                        response.state = 1;
                        response.response = "Connection error: "
                                + connection.getResponseCode() + " "
                                + connection.getResponseMessage();
                    } else {
                        stream = connection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                        StringBuilder builder = new StringBuilder();
                        try {
                            String line;
                            // Lines are joined with no separator, so the returned body contains no
                            // line breaks.
                            while ((line = reader.readLine()) != null) {
                                builder.append(line);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            try {
                                stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        response.state = 0;
                        response.response = builder.toString();
                        if (hasFile) {
                            fileStream.close();
                        }
                    }
                    if (stream != null) {
                        stream.close();
                    }
                    outputStream.flush();
                    outputStream.close();
                } finally {
                    // Closes the upload file on every path, including the non-200 path, where it
                    // was not closed above.
                    closeQuietly(fileStream);
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            } catch (Exception e) {
                response.state = 2;
                response.response = "Connection exception: " + e;
            }
            // With AppInfo.logServerResponse on, the URL and the reply are written to the log,
            // except for four configuration endpoints.
            if (AppInfo.logServerResponse && (!url.equals(ServerURL.GET_APP_CAPS)
                    && !url.equals(ServerURL.FRAME_CONFIG) && !url.equals(ServerURL.GET_CATEGORY)
                    && !url.equals(ServerURL.GET_PRODUCT_CONTENT))) {
                Util.updateLog(url);
                Util.updateLog(response.response);
            }
            return response;
        }

        @Override
        protected void onPostExecute(ajaxResponse response) {
            delegate.processFinish(response);
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            delegate.processOnProgress(progress[0]);
        }

        public interface AsyncResponse {
            void processFinish(ajaxResponse response);

            void processOnProgress(int percent);
        }
    }

    /**
     * Throws any Throwable without declaring it: the cast to T is erased at run time, so a checked
     * exception gets past the compiler's checks. The return type lets callers write throw
     * rethrow$(e), which tells the compiler that no code follows.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Closes c when it is not null and prints an IOException instead of throwing it, so it can run
     * in finally blocks without hiding an earlier exception.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Arguments for one getImage page. uriIndex selects the media-store collection, and only index
     * 0 exists. bucketID is the album or media id, position the zero-based start, and updateNum
     * the page size. googlePhotoRecursive enables the Google Photos API listing.
     */
    public static class customArgs {
        int uriIndex;
        String bucketID;
        int position;
        int updateNum;
        boolean googlePhotoRecursive = false;

        public customArgs(int uriIndex, String bucketID, int position, int updateNum) {
            this.uriIndex = uriIndex;
            this.bucketID = bucketID;
            this.position = position;
            this.updateNum = updateNum;
        }

        public customArgs(int uriIndex, String bucketID, int position, int updateNum, boolean googlePhotoRecursive) {
            this.uriIndex = uriIndex;
            this.bucketID =bucketID;
            this.position = position;
            this.updateNum = updateNum;
            this.googlePhotoRecursive = googlePhotoRecursive;
        }
    }

    /**
     * AsyncTask that loads one page of photos for the album type in AlbumModel.curAlbumType and
     * hands the array to its delegate on the main thread. The array is null when nothing was
     * loaded, and it can end with null slots when a page fills fewer entries than it allocated.
     */
    public static class getImage extends AsyncTask<customArgs, Void, AlbumModel.Photo[]> {

        public interface AsyncResponse {
            void processFinish(AlbumModel.Photo[] result);
        }
        /**
         * This receives the resulting photo array when the task finishes.
         * This must be set before the task finishes, because onPostExecute calls it without a null
         * check.
         */
        public AsyncResponse delegate = null;

        public getImage(AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected AlbumModel.Photo[] doInBackground(customArgs... params) {
            try {
                AlbumModel.Photo[] bms = null;

                String[] projection = {
                        MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.DATA,
                        MediaStore.Images.ImageColumns.WIDTH,
                        MediaStore.Images.ImageColumns.HEIGHT
                };
                Uri[] uris = {
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                };
                final BitmapFactory.Options options = new BitmapFactory.Options();
                //This decode gets the image dimensions, not the image itself
                options.inJustDecodeBounds = true;

                Context context = Main.mContext;
                String bucketID = params[0].bucketID;
                int uriIndex = params[0].uriIndex;
                int position = params[0].position;
                int updateNum = params[0].updateNum;
                Uri uri = uris[uriIndex];
                Cursor cursor;

                switch (AlbumModel.curAlbumType) {
                    // The Camera type reads the local media store like getImageSync, but for a
                    // whole page at once.
                    case "Camera":
                        if (bucketID == null) {
                            // With a null bucketID the selection is null too, so all images are
                            // listed.
                            cursor = context.getContentResolver().query(uri, projection, bucketID, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
                        } else {
                            cursor = context.getContentResolver().query(
                                    uri,
                                    projection,
                                    MediaStore.Images.Media.BUCKET_ID + " = " + bucketID,
                                    null,
                                    MediaStore.Images.Media.DATE_ADDED + " DESC"
                            );
                        }

                        if (cursor != null) {
                            String imageUrl = "";
                            String thumbnail = "";
                            int width = 0;
                            int height = 0;

                            cursor.moveToPosition(position);
                            int count = 0;
                            // The page holds the rows left after position, capped at updateNum.
                            // For example, 250 images from position 200 with updateNum 100 give
                            // 50, and a position past the end gives 0 and no array.
                            int num = cursor.getCount()-position;
                            if (num > updateNum) {
                                num = updateNum;
                            }
                            if (num < 0) {
                                num = 0;
                            }
                            if (num > 0) {
                                bms = new AlbumModel.Photo[num];
                            }
                            while (!cursor.isAfterLast() && count < updateNum && num > 0) {
                                imageUrl = cursor.getString(1);
                                width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.WIDTH));
                                height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                                if (width == 0 || height == 0) {
                                    try {
                                        File imageFile = new File(imageUrl);
                                        FileInputStream fis = new FileInputStream(imageFile);
                                        BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
                                        width = options.outWidth;
                                        height = options.outHeight;
                                        fis.close();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                Cursor thumbnailCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(
                                        context.getContentResolver(),
                                        cursor.getLong(0),
                                        MediaStore.Images.Thumbnails.MINI_KIND,
                                        null
                                );
                                if (thumbnailCursor != null) {
                                    if (thumbnailCursor.getCount()>0) {
                                        thumbnailCursor.moveToFirst();
                                        thumbnail = thumbnailCursor.getString(thumbnailCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                                    } else {
                                        thumbnail = "";
                                    }
                                    thumbnailCursor.close();
                                } else {
                                    thumbnail = "";
                                }
                                //check photo rotation
                                int exifRotation;
                                try {
                                    // && binds tighter than ||, so ExifInterface is used when
                                    // noMetaReader is set, or when the path contains neither .jpg
                                    // nor .jpeg.
                                    if (AppInfo.noMetaReader || !imageUrl.toLowerCase().contains(".jpg") && !imageUrl.toLowerCase().contains(".jpeg")) {
                                        ExifInterface exif = new ExifInterface(imageUrl);
                                        exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                    } else {
                                        //image using metadata-reader
                                        File imageFile = new File(imageUrl);
                                        exifRotation = 0;
                                        try {
                                            ExifIFD0Directory exifDir = ImageMetadataReader.readMetadata(imageFile)
                                                    .getFirstDirectoryOfType(ExifIFD0Directory.class);
                                            if (exifDir != null) {
                                                try {
                                                    exifRotation = exifDir.getInt(ExifIFD0Directory.TAG_ORIENTATION);
                                                } catch (MetadataException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } catch (ImageProcessingException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            //fall back to ExifInterface when metadata-reader fails
                                            ExifInterface exif = new ExifInterface(imageUrl);
                                            exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    exifRotation = ExifInterface.ORIENTATION_NORMAL;
                                } catch (Exception e) {
                                    //unreadable image: keep an empty entry
                                    thumbnail = "";
                                    imageUrl = "";
                                    exifRotation = ExifInterface.ORIENTATION_NORMAL;
                                    width = 0;
                                    height = 0;
                                }
                                if (exifRotation == 0 || exifRotation >= 9) {
                                    exifRotation = ExifInterface.ORIENTATION_NORMAL;
                                }
                                //check thumbnail rotation
                                int thumbnailRotation;
                                if (thumbnail.length()==0) {
                                    //no thumbnail: use the image itself
                                    thumbnail = imageUrl;
                                    // The thumbnail rules are the same as in getImageSync. Without
                                    // a thumbnail the image itself is used, and only the mirrored
                                    // codes 2, 4, 5 and 7 are kept. A thumbnail's pure rotations
                                    // 1, 3, 6 and 8 collapse to normal, and an undefined code
                                    // inherits the image's code.
                                    if (exifRotation == 2 || exifRotation == 4 || exifRotation == 5 || exifRotation == 7) {
                                        thumbnailRotation = exifRotation;
                                    } else {
                                        thumbnailRotation = ExifInterface.ORIENTATION_NORMAL;
                                    }
                                } else {
                                    try {
                                        ExifInterface exif = new ExifInterface(thumbnail);
                                        thumbnailRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                        if (thumbnailRotation == 1 || thumbnailRotation == 3 || thumbnailRotation == 6 || thumbnailRotation == 8) {
                                            thumbnailRotation = ExifInterface.ORIENTATION_NORMAL;
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        thumbnailRotation = ExifInterface.ORIENTATION_NORMAL;
                                    }
                                }
                                if (thumbnailRotation==0 || thumbnailRotation>=9) {
                                    thumbnailRotation = exifRotation;
                                }

                                AlbumModel.Photo img = new AlbumModel.Photo(
                                        imageUrl,
                                        thumbnail,
                                        width,
                                        height,
                                        exifRotation,
                                        thumbnailRotation,
                                        width > 0
                                );
                                bms[count] = img;

                                count++;
                                cursor.moveToNext();
                            }
                            cursor.close();
                        }
                        break;
                    // Without the Photos API, the album's Picasa feed page is requested with a
                    // 1-based start-index, so position 0 asks for entry 1, and with max-results
                    // set to updateNum.
                    case "Google":
                        if (!AppInfo.useGooglePhotoApi) {
                            final String FEED_URL = "https://picasaweb.google.com/data/feed/api/user/default/albumid/%s";
                            HttpURLConnection connection;
                            try {
                                connection = (HttpURLConnection) new URL(String.format(
                                        FEED_URL
                                                + "?kind=photo&"
                                                + "imgmax=d&"
                                                + "thumbsize=144c&"
                                                + "start-index=" + (position + 1) + "&"
                                                + "max-results=" + updateNum + "&"
                                                + "deprecation-extension=true",
                                        bucketID
                                )).openConnection();
                            } catch (Exception e) {
                                return bms;
                            }
                            try {
                                connection.setRequestProperty("GData-Version", "3");
                                String token = AppInfo.GoogleAuthToken;
                                connection.setRequestProperty("Authorization", "OAuth " + token);
                                connection.setConnectTimeout(AppInfo.normalTimeout);
                                int respCode = connection.getResponseCode();
                                if (200 != respCode) {
                                    // A 401 or 403 is treated as an expired token, but only once:
                                    // not while a token request is running, not when the token has
                                    // changed since the request, and not while the expiry alert is
                                    // already up. The token is then invalidated in AccountManager
                                    // and cleared, and the alert sends the user back to
                                    // ChooseAlbum with a refresh requested.
                                    if ((respCode == 401 || respCode == 403)
                                            && !AppInfo.getAuthTokenInProcess && token.equals(AppInfo.GoogleAuthToken) && !AppInfo.tokenExpirationShown) {
                                        AccountManager am = AccountManager.get(Main.mContext);
                                        am.invalidateAuthToken("com.google", AppInfo.GoogleAuthToken);
                                        AppInfo.tokenExpirationShown = true;
                                        AppInfo.GoogleAuthToken = "";
                                        Main.mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                new Alert("alert")
                                                        .setMsg(String.format(
                                                                Locale.US,
                                                                Main.mContext.getString(R.string.alert_token_expired),
                                                                AlbumModel.curAlbumType
                                                        ))
                                                        .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                                            @Override
                                                            public void onClick() {
                                                                AppInfo.refreshAuthToken = true;
                                                                AppInfo.tokenExpirationShown = false;
                                                                Main.navigate("ChooseAlbum", -1);
                                                            }
                                                        })
                                                        .show();
                                            }
                                        });
                                    }
                                    return bms;
                                }
                                InputStream in = connection.getInputStream();
                                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                                StringBuilder sb = new StringBuilder();
                                try {
                                    String line = null;
                                    while ((line = reader.readLine()) != null) {
                                        sb.append(line).append("\n");
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        in.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                String feedString = sb.toString();
                                //retrieve how many results in this album
                                int findTotalResultsS = feedString.indexOf("<openSearch:totalResults>");
                                int findTotalResultsE = feedString.indexOf("</openSearch:totalResults>", findTotalResultsS + 1);
                                // The feed is parsed by text search rather than as XML. Each
                                // offset skips its opening text: 25 characters for
                                // <openSearch:totalResults>, 20 for <media:content url=', 8 for
                                // height=', 7 for width= and 22 for <media:thumbnail url='. The
                                // attributes must appear in the order url, height, width, type.
                                String totalResults = feedString.substring(findTotalResultsS + 25, findTotalResultsE);
                                int httpTotalResults = Integer.parseInt(totalResults);
                                // The page size is the album's total count, capped at updateNum.
                                int num = httpTotalResults;
                                if (num > updateNum) {
                                    num = updateNum;
                                }
                                if (num < 0) {
                                    num = 0;
                                }
                                if (num > 0) {
                                    bms = new AlbumModel.Photo[num];
                                }
                                int count = 0;
                                int findUrlS = feedString.indexOf("<media:content url='", findTotalResultsE + 1);
                                while (findUrlS != -1 && num > 0) {
                                    int findUrlE = feedString.indexOf("' height=", findUrlS + 1);
                                    String downloadUrl = feedString.substring(findUrlS + 20, findUrlE);
                                    int findHeightS = feedString.indexOf("height='", findUrlE + 1);
                                    int findHeightE = feedString.indexOf("' width=", findHeightS + 1);
                                    int height = Integer.parseInt(feedString.substring(findHeightS + 8, findHeightE));
                                    int findWidthS = feedString.indexOf("width='", findHeightE + 1);
                                    int findWidthE = feedString.indexOf("' type=", findWidthS + 1);
                                    int width = Integer.parseInt(feedString.substring(findWidthS + 7, findWidthE));
                                    int findThumbS = feedString.indexOf("<media:thumbnail url='", findWidthE + 1);
                                    int findThumbE = feedString.indexOf("' height=", findThumbS + 1);
                                    String thumbUrl = feedString.substring(findThumbS + 22, findThumbE);
                                    // No EXIF data is read for feed photos, so both orientation
                                    // codes are 1.
                                    int rotation = 1;
                                    AlbumModel.Photo img = new AlbumModel.Photo(
                                            downloadUrl,
                                            thumbUrl,
                                            width,
                                            height,
                                            rotation,
                                            rotation,
                                            width > 0
                                    );
                                    bms[count] = img;
                                    findUrlS = feedString.indexOf("<media:content url='", findThumbE + 1);
                                    count++;
                                }
                                if (count == 0) {
                                    bms = null;
                                }
                            } catch (Exception e) {
                                //keep the photos read before the failure
                            } finally {
                                if (connection != null) {
                                    try {
                                        connection.disconnect();
                                    } catch (Exception e) {
                                        return bms;
                                    }
                                }
                            }
                        } else {
                            // The Photos API listing runs only when googlePhotoRecursive is set;
                            // otherwise the page is null.
                            boolean googlePhotoRecursive = params[0].googlePhotoRecursive;
                            if (googlePhotoRecursive) {
                                HttpURLConnection connection;
                                //the Auto Backup album is listed through mediaItems, other albums through mediaItems:search
                                boolean isAutoBackup = false;
                                try {
                                    // Only the album with id AutoBackup and name Auto Backup uses
                                    // the plain listing, with the page token in the query string.
                                    // Other albums post a JSON search body with albumId, pageSize
                                    // 100 and pageToken.
                                    if (bucketID.equals("AutoBackup") && AlbumModel.curAlbum.albumName.equals("Auto Backup")) {
                                        isAutoBackup = true;
                                    }
                                    String nextPageToken = "";
                                    // googlePagination on the current album carries the token from
                                    // the previous page; an empty value starts from the first
                                    // page.
                                    if (AlbumModel.curAlbum.googlePagination.length() > 0) {
                                        nextPageToken = "&pageToken=" + AlbumModel.curAlbum.googlePagination;
                                    }
                                    String urlString = isAutoBackup?
                                            "https://photoslibrary.googleapis.com/v1/mediaItems?pageSize=100" + nextPageToken :
                                            "https://photoslibrary.googleapis.com/v1/mediaItems:search";
                                    connection = (HttpURLConnection) new URL(urlString).openConnection();
                                } catch (Exception e) {
                                    return bms;
                                }
                                try {
                                    String token = AppInfo.GoogleAuthToken;
                                    connection.setRequestProperty("Authorization", "Bearer " + token);
                                    if (!isAutoBackup) {
                                        connection.setConnectTimeout(AppInfo.normalTimeout);
                                        connection.setDoInput(true);
                                        connection.setDoOutput(true);
                                        connection.setUseCaches(false);
                                        connection.setChunkedStreamingMode(0);
                                        connection.setRequestMethod("POST");
                                        connection.setRequestProperty("Connection", "Keep-Alive");
                                        connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
                                        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                                        connection.setRequestProperty("Accept", "application/json");
                                    }
                                    DataOutputStream os = null;
                                    if (!isAutoBackup) {
                                        os = new DataOutputStream(connection.getOutputStream());

                                        // Java を JSON に変換
                                        JSONObject jsonObj = new JSONObject();
                                        jsonObj.put("albumId", bucketID);
                                        jsonObj.put("pageSize", 100);
                                        jsonObj.put("pageToken", AlbumModel.curAlbum.googlePagination);
                                        String jsonStr = jsonObj.toString();

                                        os.write(jsonStr.getBytes(Charset.forName("utf-8")));
                                    }
                                    int respCode = connection.getResponseCode();
                                    if (200 != respCode) {
                                        // This is the same one-time expiry handling as in the
                                        // Picasa branch; the request stream is closed before
                                        // returning.
                                        if ((respCode == 401 || respCode == 403)
                                                && !AppInfo.getAuthTokenInProcess && token.equals(AppInfo.GoogleAuthToken) && !AppInfo.tokenExpirationShown) {
                                            AccountManager am = AccountManager.get(Main.mContext);
                                            am.invalidateAuthToken("com.google", AppInfo.GoogleAuthToken);
                                            AppInfo.tokenExpirationShown = true;
                                            AppInfo.GoogleAuthToken = "";
                                            Main.mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new Alert("alert")
                                                            .setMsg(String.format(
                                                                    Locale.US,
                                                                    Main.mContext.getString(R.string.alert_token_expired),
                                                                    AlbumModel.curAlbumType
                                                            ))
                                                            .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                                                @Override
                                                                public void onClick() {
                                                                    AppInfo.refreshAuthToken = true;
                                                                    AppInfo.tokenExpirationShown = false;
                                                                    Main.navigate("ChooseAlbum", -1);
                                                                }
                                                            })
                                                            .show();
                                                }
                                            });
                                        }
                                        if (!isAutoBackup) {
                                            os.flush();
                                            os.close();
                                        }
                                        return bms;
                                    }
                                    InputStream in = connection.getInputStream();
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                                    StringBuilder sb = new StringBuilder();
                                    try {
                                        String line = null;
                                        while ((line = reader.readLine()) != null) {
                                            sb.append(line).append("\n");
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    } finally {
                                        try {
                                            in.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    String feedString = sb.toString();
                                    //retrieve all photo urls in this album
                                    JSONObject json = new JSONObject(feedString);
                                    JSONArray items = json.getJSONArray("mediaItems");
                                    int num = items.length();
                                    if (num > 0) {
                                        bms = new AlbumModel.Photo[num];
                                    }
                                    int i;
                                    JSONObject item;
                                    JSONObject mediaMetadata;
                                    int count = 0;
                                    String downloadUrl;
                                    String thumbUrl;
                                    int height;
                                    int width;
                                    int rotation;
                                    for (i = 0; i < num; i++) {
                                        item = items.getJSONObject(i);
                                        // mediaMetadata supplies the width and height. The
                                        // download URL built next carries the tag that
                                        // removeGooglePhotoTag strips and resizeImage reads:
                                        // baseUrl plus =d, then the start tag, file name, '|',
                                        // MIME type and end tag. The thumbnail is baseUrl with
                                        // AppInfo.GoogleThumbnailSize appended.
                                        mediaMetadata = item.getJSONObject("mediaMetadata");
                                        //width and height come from mediaMetadata
                                        downloadUrl = item.getString("baseUrl") + "=d" + AppInfo.GooglePhotoTagS + item.getString("filename") + "|" + item.getString("mimeType") + AppInfo.GooglePhotoTagE;
                                        thumbUrl = item.getString("baseUrl") + AppInfo.GoogleThumbnailSize;
                                        height = mediaMetadata.has("height") ? mediaMetadata.getInt("height") : 0;
                                        width = mediaMetadata.has("width") ? mediaMetadata.getInt("width") : 0;
                                        //set default rotation value
                                        rotation = 1;
                                        AlbumModel.Photo img = new AlbumModel.Photo(
                                                downloadUrl,
                                                thumbUrl,
                                                width,
                                                height,
                                                rotation,
                                                rotation,
                                                width > 0
                                        );
                                        bms[count] = img;
                                        count++;
                                    }
                                    if (count == 0) {
                                        bms = null;
                                    }
                                    if (json.has("nextPageToken")) {
                                        // save nextPageToken for next time use
                                        AlbumModel.curAlbum.googlePagination = json.getString("nextPageToken");
                                    } else {
                                        // clean up old token if new token missing
                                        AlbumModel.curAlbum.googlePagination = "";
                                    }
                                    if (!isAutoBackup) {
                                        os.flush();
                                        os.close();
                                    }
                                } catch (Exception e) {
                                    //keep the photos read before the failure
                                } finally {
                                    if (connection != null) {
                                        try {
                                            connection.disconnect();
                                        } catch (Exception e) {
                                            return bms;
                                        }
                                    }
                                }
                            } else {
                                bms = null;
                            }
                        }
                        break;
                    // This task does not load Facebook albums, so the page is always null.
                    case "Facebook":
                        bms = null;
                        break;
                    case "Instagram":
                        // This task loads Instagram media only for the old API; with the new API
                        // the page stays null.
                        if (!AppInfo.InstagramNewApi) {
                            HttpURLConnection connection;
                            try {
                                String urlString;
                                if (!AppInfo.InstagramNewApi)
                                    urlString = "https://api.instagram.com/v1/media/" + bucketID + "?access_token=" + AppInfo.InstagramAuthToken;
                                else
                                    urlString = "https://graph.instagram.com/" + bucketID + "?fields=media_type,media_url,children.media_url&access_token=" + AppInfo.InstagramAuthToken;
                                connection = (HttpURLConnection) new URL(urlString).openConnection();
                            } catch (Exception e) {
                                return bms;
                            }
                            try {
                                connection.setConnectTimeout(AppInfo.normalTimeout);
                                int respCode = connection.getResponseCode();
                                if (200 != respCode) {
                                    return bms;
                                }
                                InputStream in = connection.getInputStream();
                                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                                StringBuilder sb = new StringBuilder();
                                try {
                                    String line = null;
                                    while ((line = reader.readLine()) != null) {
                                        sb.append(line).append("\n");
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        in.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                String feedString = sb.toString();
                                JSONObject jObject = new JSONObject(feedString);
                                JSONObject jsonObject = jObject;
                                boolean tokenError = false;
                                String type = "";
                                if (!AppInfo.InstagramNewApi) {
                                    // The old API wraps data in meta. A code other than 200 counts
                                    // as a token error, and a reply without meta returns no page.
                                    if (!jObject.has("meta")) {
                                        return bms;
                                    }
                                    JSONObject objMeta = jObject.getJSONObject("meta");
                                    int code = objMeta.getInt("code");
                                    if (code == 200) {
                                        jsonObject = jObject.getJSONObject("data");
                                        type = jsonObject.getString("type");
                                    } else {
                                        tokenError = true;
                                    }
                                } else {
                                    if (jObject.has("error")) {
                                        tokenError = true;
                                    } else {
                                        type = jsonObject.getString("media_type").toLowerCase();
                                    }
                                }
                                if (tokenError) {
                                    // The token is cleared and the alert shown only once, until
                                    // the user confirms it.
                                    if (!AppInfo.tokenExpirationShown) {
                                        AppInfo.tokenExpirationShown = true;
                                        AppInfo.InstagramAuthToken = "";
                                        Main.mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                new Alert("alert")
                                                        .setMsg(String.format(
                                                                Locale.US,
                                                                Main.mContext.getString(R.string.alert_token_expired),
                                                                AlbumModel.curAlbumType
                                                        ))
                                                        .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                                            @Override
                                                            public void onClick() {
                                                                AppInfo.refreshAuthToken = true;
                                                                AppInfo.tokenExpirationShown = false;
                                                                Main.navigate("ChooseAlbum", -1);
                                                            }
                                                        })
                                                        .show();
                                            }
                                        });
                                    }
                                    return bms;
                                }
                                //a single image gives one photo, otherwise at most three
                                int num = 3;
                                if (type.equals("image")) {
                                    num = 1;
                                }
                                // updateNum becomes the smaller of itself and that count, with 0
                                // as the minimum.
                                if (num <= updateNum) {
                                    updateNum = num;
                                }
                                if (updateNum < 0) {
                                    updateNum = 0;
                                }
                                if (updateNum > 0) {
                                    bms = new AlbumModel.Photo[updateNum];
                                }
                                if (!AppInfo.InstagramNewApi) {
                                    if (type.equals("image")) {
                                        JSONObject picUrl = jsonObject.getJSONObject("images").getJSONObject("standard_resolution");
                                        JSONObject picUrlThumbnail = jsonObject.getJSONObject("images").getJSONObject("thumbnail");
                                        String imageUrl = picUrl.getString("url");
                                        int height = picUrl.getInt("height");
                                        int width = picUrl.getInt("width");
                                        // Sizes are scaled so the longer side equals
                                        // AppInfo.InstagramSize; with 1080, 640 x 480 becomes 1080
                                        // x 810. A zero size uses 1 as the divisor.
                                        int temp = (width > height) ? width : height;
                                        if (temp <= 0) {
                                            temp = 1;
                                        }
                                        width = width * AppInfo.InstagramSize / temp;
                                        height = height * AppInfo.InstagramSize / temp;
                                        String thumbnail = picUrlThumbnail.getString("url");
                                        int exifRotation = ExifInterface.ORIENTATION_NORMAL;
                                        AlbumModel.Photo img = new AlbumModel.Photo(
                                                imageUrl,
                                                thumbnail,
                                                width,
                                                height,
                                                exifRotation,
                                                exifRotation,
                                                width > 0
                                        );
                                        bms[0] = img;
                                        num = 1;
                                    } else {
                                        JSONArray edges = jsonObject.getJSONArray("carousel_media");
                                        int count = 0;
                                        // Carousel children are read from position onward. When
                                        // fewer children remain than the array's length, the last
                                        // slots stay null.
                                        for (int j = position; j < edges.length(); j++) {
                                            JSONObject node = edges.getJSONObject(j);
                                            JSONObject nodeUrl = node.getJSONObject("images").getJSONObject("standard_resolution");
                                            JSONObject nodeUrlThumbnail = node.getJSONObject("images").getJSONObject("thumbnail");
                                            String imageUrl = nodeUrl.getString("url");
                                            int height = nodeUrl.getInt("height");
                                            int width = nodeUrl.getInt("width");
                                            int temp = (width > height) ? width : height;
                                            if (temp <= 0) {
                                                temp = 1;
                                            }
                                            width = width * AppInfo.InstagramSize / temp;
                                            height = height * AppInfo.InstagramSize / temp;
                                            String thumbnail = nodeUrlThumbnail.getString("url");
                                            int exifRotation = ExifInterface.ORIENTATION_NORMAL;
                                            AlbumModel.Photo img = new AlbumModel.Photo(
                                                    imageUrl,
                                                    thumbnail,
                                                    width,
                                                    height,
                                                    exifRotation,
                                                    exifRotation,
                                                    width > 0
                                            );
                                            bms[count] = img;
                                            count++;
                                        }
                                        num = count;
                                    }
                                    if (num == 0) {
                                        bms = null;
                                    }
                                } else {
                                    if (type.equals("image")) {
                                        String imageUrl = jsonObject.getString("media_url");
                                        String thumbnail = jsonObject.getString("media_url");
                                        int exifRotation = ExifInterface.ORIENTATION_NORMAL;
                                        AlbumModel.Photo img = new AlbumModel.Photo(
                                                imageUrl,
                                                thumbnail,
                                                1080,
                                                1080,
                                                exifRotation,
                                                exifRotation,
                                                true
                                        );
                                        bms[0] = img;
                                    } else {
                                        JSONArray childrenArray = jsonObject.getJSONObject("children").getJSONArray("data");
                                        int count = 0;
                                        for (int j = position; j < childrenArray.length(); j++) {
                                            JSONObject children = childrenArray.getJSONObject(j);
                                            if (children.has("media_url")) {
                                                String imageUrl = children.getString("media_url");
                                                String thumbnail = children.getString("media_url");
                                                int exifRotation = ExifInterface.ORIENTATION_NORMAL;
                                                AlbumModel.Photo img = new AlbumModel.Photo(
                                                        imageUrl,
                                                        thumbnail,
                                                        1080,
                                                        1080,
                                                        exifRotation,
                                                        exifRotation,
                                                        true
                                                );
                                                bms[count] = img;
                                                count++;
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                //keep the photos read before the failure
                            } finally {
                                if (connection != null) {
                                    try {
                                        connection.disconnect();
                                    } catch (Exception e) {
                                        return bms;
                                    }
                                }
                            }
                        }
                        break;
                    // Public albums come from the app server. The page token starts at "0", later
                    // pages use the saved token, and each request asks for 100 items with fixed
                    // auth and locale parameters.
                    case "Public":
                        String nextPageToken = "";
                        if (AlbumModel.curAlbum.googlePagination.length() == 0) {
                            nextPageToken = "0";
                        } else {
                            nextPageToken = AlbumModel.curAlbum.googlePagination;
                        }
                        HttpURLConnection connection;
                        try {
                            connection = (HttpURLConnection) new URL(
                                    ServerURL.GET_PUBLIC_PHOTO
                                            + "?auth=0"
                                            + "&albumId=" + bucketID
                                            + "&pageSt=" + nextPageToken
                                            + "&pageNum=100"
                                            + "&locale=TW"
                            ).openConnection();
                        } catch (Exception e) {
                            return bms;
                        }
                        try {
                            connection.setConnectTimeout(AppInfo.normalTimeout);
                            int respCode = connection.getResponseCode();
                            InputStream in;
                            // A non-200 status shows a network-error alert that leads back to
                            // ChooseAlbum.
                            if (200 == respCode) {
                                in = connection.getInputStream();
                            } else {
                                //show error alert if data not return normally
                                Main.mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new Alert("alert")
                                                .setMsgId(R.string.network_error_msg)
                                                .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
                                                    @Override
                                                    public void onClick() {
                                                        AppInfo.refreshAuthToken = true;
                                                        AppInfo.tokenExpirationShown = false;
                                                        Main.navigate("ChooseAlbum", -1);
                                                    }
                                                })
                                                .show();
                                    }
                                });
                                return bms;
                            }
                            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                            StringBuilder sb = new StringBuilder();
                            try {
                                String line = null;
                                while ((line = reader.readLine()) != null) {
                                    sb.append(line).append("\n");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            String feedString = sb.toString();
                            //retrieve all photo urls in this album
                            JSONObject json = new JSONObject(feedString);
                            if (json.has("mediaItems")) {
                                JSONArray items = json.getJSONArray("mediaItems");
                                int num = items.length();
                                if (num > 0) {
                                    bms = new AlbumModel.Photo[num];
                                }
                                int i;
                                JSONObject item;
                                int count = 0;
                                String downloadUrl;
                                String thumbUrl;
                                int height;
                                int width;
                                int rotation;
                                for (i = 0; i < num; i++) {
                                    item = items.getJSONObject(i);
                                    downloadUrl = item.getString("baseUrl");
                                    thumbUrl = item.getString("thumbUrl");
                                    //width and height info come from response
                                    height = item.getInt("height");
                                    width = item.getInt("width");
                                    //set default rotation value
                                    rotation = ExifInterface.ORIENTATION_NORMAL;
                                    AlbumModel.Photo img = new AlbumModel.Photo(
                                            downloadUrl,
                                            thumbUrl,
                                            width,
                                            height,
                                            rotation,
                                            rotation,
                                            width > 0
                                    );
                                    if (item.has("title")) {
                                        img.title = item.getString("title");
                                    }
                                    if (item.has("subtitle")) {
                                        img.subtitle = item.getString("subtitle");
                                    }
                                    // Public photos carry an optional title and subtitle and are
                                    // flagged isPublic.
                                    img.isPublic = true;
                                    bms[count] = img;
                                    count++;
                                }
                                if (count == 0) {
                                    bms = null;
                                }
                                if (json.has("nextPageToken")) {
                                    // save nextPageToken for next time use
                                    AlbumModel.curAlbum.googlePagination = json.getString("nextPageToken");
                                } else {
                                    // clean up old token if new token missing
                                    AlbumModel.curAlbum.googlePagination = "";
                                }
                            }
                        } catch (Exception e) {
                            //keep the photos read before the failure
                        } finally {
                            if (connection != null) {
                                try {
                                    connection.disconnect();
                                } catch (Exception e) {
                                    return bms;
                                }
                            }
                        }
                        break;
                }
                return bms;
            } catch (Throwable thrown) {
                // Anything not caught above leaves doInBackground unchanged through rethrow$.
                throw rethrow$(thrown);
            }
        }

        @Override
        protected void onPostExecute(AlbumModel.Photo[] output) {
            // output is null when the page was empty or the load failed before any photo was read.
            delegate.processFinish(output);
        }
    }

    /**
     * AsyncTask that lists local albums from the media store: first an entry covering all images,
     * then one per bucket. Each entry has a cover image, its orientation codes, a thumbnail and an
     * image count, and the list goes to the delegate on the main thread.
     */
    public static class getAlbum extends AsyncTask<Void,Void,ArrayList<AlbumModel.Album>> {
        public interface AsyncResponse {
            void processFinish(ArrayList<AlbumModel.Album> output);
        }
        public getAlbum.AsyncResponse delegate=null;
        public getAlbum(getAlbum.AsyncResponse delegate) {
            this.delegate = delegate;
        }

        @Override
        protected ArrayList<AlbumModel.Album> doInBackground(Void... params) {
            String[] mediaColumnsAlbum = new String[]{
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                    , MediaStore.Images.Media.BUCKET_ID
            };
            String[] mediaColumnsDetail = new String[] {
                    MediaStore.Images.Media._ID
                    , MediaStore.Images.Media.DATA
                    , MediaStore.Images.Media.WIDTH
                    , MediaStore.Images.Media.HEIGHT
            };
            Uri[] mediaReqIDs = new Uri[] {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            };
            ArrayList<AlbumModel.Album> alAlbumTemp = new ArrayList<>();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            String strAlbumUniqueName = "";
            String strPath = "";
            String strPathMini = "";
            int nOrientation = 0;
            int nOrientationMini = 0;
            for(int i=0;i<mediaReqIDs.length;i++) {
                Uri mediaReqID = mediaReqIDs[i];
                // Buckets are listed in order of display name.
                Cursor cursorAlbumTemp = Main.mContext.getContentResolver().query(
                        mediaReqID.buildUpon().appendQueryParameter("distinct","true").build()
                        , mediaColumnsAlbum
                        , null
                        , null
                        , MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                );
                if(cursorAlbumTemp==null) continue;
                cursorAlbumTemp.moveToFirst();
                // the first entry is the "all photos" album, then one per bucket
                boolean isFirstAlbum = true;
                while (!cursorAlbumTemp.isAfterLast()) {
                    AlbumModel.Album tempAlbumVO = new AlbumModel.Album();
                    Cursor cursorDetail;
                    String strAlbumName;
                    String strAlbumID = null;
                    // The first pass builds the all-images entry with a fixed name and a null
                    // bucketID, querying every image newest first.
                    if (isFirstAlbum) {
                        cursorDetail = Main.mContext.getContentResolver().query(
                                mediaReqID
                                , mediaColumnsDetail
                                , null
                                , null
                                , MediaStore.Images.Media.DATE_ADDED + " DESC"
                        );
                        strAlbumName = "\u6240\u6709\u7167\u7247";
                    } else {
                        strAlbumName = cursorAlbumTemp.getString(cursorAlbumTemp
                                .getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME));
                        strAlbumID = cursorAlbumTemp.getString(cursorAlbumTemp
                                .getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                        cursorDetail = Main.mContext.getContentResolver().query(
                                mediaReqID
                                , mediaColumnsDetail
                                , MediaStore.Images.Media.BUCKET_ID + " = " + strAlbumID
                                , null
                                , MediaStore.Images.Media.DATE_ADDED + " DESC"
                        );
                    }
                    if (cursorDetail != null) {
                        cursorDetail.moveToFirst();
                        int nWidth = 0;
                        long nThumbnailID = 0;
                        // take the newest image that has a usable width as the cover
                        while (nWidth==0&&!cursorDetail.isAfterLast()) {
                            strPath = cursorDetail.getString(cursorDetail
                                    .getColumnIndex(MediaStore.Images.Media.DATA));
                            if(strPath!=null) {
                                int nLastSeparator = strPath.lastIndexOf("/");
                                // The album's unique name is the cover's parent folder path, or
                                // the whole path when it contains no '/'.
                                strAlbumUniqueName =  (nLastSeparator<0) ? strPath : strPath.substring(0, nLastSeparator);
                                nWidth = cursorDetail.getInt(cursorDetail.getColumnIndex(MediaStore.Images.Media.WIDTH));
                                int nHeight = cursorDetail.getInt(cursorDetail.getColumnIndex(MediaStore.Images.Media.HEIGHT));
                                // size missing in the media store: decode the bounds from the file
                                if(nWidth==0||nHeight==0) {
                                    try{
                                        File f = new File(strPath);
                                        FileInputStream fis = new FileInputStream(f);
                                        BitmapFactory.decodeFileDescriptor(fis.getFD(), null, options);
                                        nWidth = options.outWidth;
                                        nHeight = options.outHeight;
                                        fis.close();
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                // look up the mini thumbnail path
                                nThumbnailID = cursorDetail.getLong(0);
                                Cursor cursorGetThumbMini = MediaStore.Images.Thumbnails.queryMiniThumbnail(
                                        Main.mContext.getContentResolver()
                                        , nThumbnailID
                                        , MediaStore.Images.Thumbnails.MINI_KIND
                                        , null
                                );
                                if (cursorGetThumbMini != null) {
                                    if (cursorGetThumbMini.getCount() > 0) {
                                        cursorGetThumbMini.moveToFirst();
                                        strPathMini = cursorGetThumbMini.getString(cursorGetThumbMini
                                                .getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                                    }else
                                        strPathMini = "";
                                    cursorGetThumbMini.close();
                                }
                                else
                                    strPathMini = "";

                                nOrientation = 1;
                                try {
                                    if(AppInfo.noMetaReader||!(strPath.toLowerCase().contains(".jpg")||strPath.toLowerCase().contains(".jpeg")))
                                        nOrientation = new ExifInterface(strPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                                    else {
                                        File file = new File(strPath);
                                        try {
                                            Metadata metadata = ImageMetadataReader.readMetadata(file);
                                            ExifIFD0Directory exif = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
                                            if (exif != null)
                                                try {
                                                    // 0x0112 is the EXIF orientation tag, the same one
                                                    // as ExifIFD0Directory.TAG_ORIENTATION used
                                                    // elsewhere.
                                                    nOrientation = exif.getInt(0x0112);
                                                } catch (MetadataException ex) {
                                                    ex.printStackTrace();
                                                    nOrientation = 0;
                                                }
                                            else
                                                nOrientation = 0;
                                        } catch (ImageProcessingException ex) {
                                            ex.printStackTrace();
                                            nOrientation = 0;
                                        } catch (Exception e){
                                            nOrientation = new ExifInterface(strPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                                        }
                                    }

                                } catch (IOException ex) {ex.printStackTrace(); nOrientation = 1;} catch (Exception e){strPathMini = ""; strPath = ""; nWidth = 0;}
                                // An IOException earlier falls back to orientation 1. Any other
                                // failure clears the paths and width, which makes the loop try the
                                // next image. Out-of-range codes then become 1, and the thumbnail
                                // code follows the same rules as in getImageSync.
                                if(nOrientation==0||nOrientation>=9) nOrientation = 1;

                                if(strPathMini.length()==0) {
                                    if(nOrientation==2||nOrientation==4||nOrientation==5||nOrientation==7) { strPathMini = strPath; nOrientationMini = nOrientation;}
                                    else { strPathMini = strPath; nOrientationMini = 1;}
                                } else {
                                    try {
                                        nOrientationMini = new ExifInterface(strPathMini).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                                        if(nOrientationMini==1||nOrientationMini==3||nOrientationMini==6||nOrientationMini==8)
                                            nOrientationMini = 1;
                                    } catch (IOException ex) {ex.printStackTrace(); nOrientationMini = 1;}
                                }
                                if(nOrientationMini==0||nOrientationMini>=9) nOrientationMini = nOrientation;
                            }
                            cursorDetail.moveToNext();
                        }
                        tempAlbumVO.uriIndex = i;
                        tempAlbumVO.bucketID = strAlbumID;
                        // albumSize counts every image in the album query, including images
                        // without a usable size.
                        tempAlbumVO.albumSize = cursorDetail.getCount();
                        tempAlbumVO.albumName = strAlbumName;
                        tempAlbumVO.albumNameUnique = strAlbumUniqueName;
                        tempAlbumVO.albumThumbnail = strPath;
                        tempAlbumVO.albumThumbOrientation = nOrientation;
                        tempAlbumVO.albumThumbnailMini = strPathMini;
                        tempAlbumVO.albumThumbOrientationMini = nOrientationMini;
                        // The album is valid only when some image had a positive width.
                        tempAlbumVO.valid = nWidth>0;
                        alAlbumTemp.add(tempAlbumVO);
                        cursorDetail.close();

                        // The bucket cursor advances only after a bucket entry, so the all-images
                        // pass does not use up the first bucket row.
                        if (isFirstAlbum)
                            isFirstAlbum = false;
                        else
                            cursorAlbumTemp.moveToNext();
                    }
                }
                cursorAlbumTemp.close();
            }
            return alAlbumTemp;
        }
        @Override
        protected void onPostExecute(ArrayList<AlbumModel.Album> output) {
            delegate.processFinish(output);
        }
    }
}
