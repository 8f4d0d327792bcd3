package tw.com.valreto.valreto.libs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Target;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.models.AlbumModel;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.DeviceInfo;
import tw.com.valreto.valreto.models.DistrictInfo;
import tw.com.valreto.valreto.models.ServerURL;

public class Util {

	public interface timeoutCallback {
		void runCallback();
	}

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

	public static class ajaxArgs {
		String url;
		Map<String, String> params;
		Map<String, String> file;
		int type;

		public ajaxArgs(String url, Map<String, String> params, Map<String, String> file, int type) {
			this.url = url;
			this.params = params;
			this.file = file;
			this.type = type;
		}
	}

	public interface ajaxCallback {
		void complete();

		void error(int status_code);

		void onProgress(int count);

		void success(String response);

		void timeout(int status_code);
	}

	public static Target loadTarget;

	/**
	 * Builds the Photo at row position of the newest-first image list, either all images or only
	 * the bucket thisAlbumId. If the cursor is null or the row is past the end, the Photo has
	 * empty paths and zero sizes.
	 */
	public static AlbumModel.Photo getImageSync(String thisAlbumId, int uriIndex, int position) {
		String[] photoProjections = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT };
		Uri[] photoUris = { MediaStore.Images.Media.EXTERNAL_CONTENT_URI };
		int sourceWidth = 0, sourceHeight = 0, rotation = ExifInterface.ORIENTATION_NORMAL, orientation = ExifInterface.ORIENTATION_NORMAL;
		BitmapFactory.Options options = null;
		String photoPath = "", thumbnailPath = "";

		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Cursor cursor;

		Context mContext = Main.mContext;
		Uri photoUri = photoUris[uriIndex];
		if (thisAlbumId == null) {
			cursor = mContext.getContentResolver().query(photoUri, photoProjections, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		} else {
			cursor = mContext.getContentResolver().query(photoUri, photoProjections, MediaStore.Images.ImageColumns.BUCKET_ID + " = " + thisAlbumId, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
		}
		if (cursor != null) {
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
						// inJustDecodeBounds is set, so only the header is parsed and no pixels
						// are allocated; outWidth and outHeight carry the size.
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
					// The metadata reader is tried only for paths that look like JPEG; other
					// files, or any non-processing failure of the reader, fall back to
					// ExifInterface.
					if (!AppInfo.noMetaReader && (photoPath.toLowerCase().contains(".jpg") || photoPath.toLowerCase().contains(".jpeg"))) {
						final File imageFile = new File(photoPath);
						Metadata metadata = null;
						try {
							metadata = ImageMetadataReader.readMetadata(imageFile);
							ExifIFD0Directory dir = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
							if (dir != null) {
								try {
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
							final ExifInterface exif = new ExifInterface(photoPath);
							orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						}
					} else {
						final ExifInterface exif = new ExifInterface(photoPath);
						orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					}
				} catch (IOException e) {
					e.printStackTrace();
					orientation = ExifInterface.ORIENTATION_NORMAL;
				} catch (Exception e) {
					photoPath = "";
					thumbnailPath = "";
					sourceWidth = 0;
					sourceHeight = 0;
				}
				// Valid EXIF orientations are 1 to 8; 0 (undefined) or anything larger is treated
				// as normal.
				if (orientation == 0 || orientation >= 9) {
					orientation = ExifInterface.ORIENTATION_NORMAL;
				}
				if (thumbnailPath.length() == 0) {
					// without a thumbnail only the mirrored orientations are kept as rotation
					if (orientation==ExifInterface.ORIENTATION_FLIP_HORIZONTAL || orientation==ExifInterface.ORIENTATION_FLIP_VERTICAL || orientation==ExifInterface.ORIENTATION_TRANSPOSE || orientation==ExifInterface.ORIENTATION_TRANSVERSE) {
						rotation = orientation;
						// With no mini thumbnail, the full photo doubles as the thumbnail.
						thumbnailPath = photoPath;
					} else {
						rotation = ExifInterface.ORIENTATION_NORMAL;
						thumbnailPath = photoPath;
					}
				} else {
					// The thumbnail's own EXIF is read; plain rotations (normal, 90, 180, 270)
					// collapse to normal, so only mirrored values survive as rotation.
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
				// An undefined or out-of-range thumbnail value takes the photo's orientation
				// instead.
				if (rotation == 0 || rotation >= 9) {
					rotation = orientation;
				}
			}
			cursor.close();
		}
		// The last flag is true only when a width was found; the outer catch-all zeroes the width,
		// so a failed read returns a Photo flagged false with empty paths.
		return new AlbumModel.Photo(photoPath, thumbnailPath, sourceWidth, sourceHeight, orientation, rotation, sourceWidth>0);
	}

	public static void deleteLog() {
		File f = new File(AppInfo.appPath + "/upload");
		deleteRecursive(f);
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must be called from a thread
	 * that has one; interval is in milliseconds.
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
	 * Fire-and-forget: only sent when cloudAlbumLog is on, and every callback ignores the result.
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


	public static void ajax(ajaxArgs args, final ajaxCallback cb) {
		if (Build.VERSION.SDK_INT >= 11) {
			ajaxAsync asyncTask = new ajaxAsync(new ajaxAsync.AsyncResponse() {
				@Override
				public void processFinish(ajaxResponse response) {
					// State 0 is success and state 1 is timeout; any other state is an error.
					// complete() runs after whichever of these fired.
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
			// On API 11 and later the task goes on the thread pool, so requests run in parallel
			// and do not queue behind one another.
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
	 * Writes the in-memory log to upload/filename, replacing any earlier file. Returns the upload
	 * directory path, or null when the directory can't be made or the write fails.
	 */
	public static String writeLog(String filename) {
		File dir = new File(AppInfo.appPath + "/upload");
		boolean doSave = true;
		if (!dir.exists()) {
			doSave = dir.mkdirs();
		}

		if (doSave) {
			File file = new File(dir, filename);
			try {
				file.createNewFile();
				FileOutputStream fOut = new FileOutputStream(file);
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

	public static void openLink(String link) {
		try {
			// Only this exact support link gets a subject and body; the order phone is added to
			// the body only when one is stored.
			if (link.equals("mailto:support@mail.example")) {
				String orderPhone = Main.localStorage.getString("userPhone", "");
				link += "?subject=" + Uri.encode("\u5ba2\u6236\u610f\u898b(TW)");
				link += "&body=" + Uri.encode("\u4f60\u597d,\n\n");
				if (orderPhone.length() > 0)
					link += Uri.encode("\u8a02\u55ae\u96fb\u8a71: " + orderPhone +"\n\n");
			}
			Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( link ) );
			// Needed so the start works even when the context is not an Activity.
			browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Main.mContext.startActivity( browse );
		} catch (ActivityNotFoundException e) {
			View _v = Main.mActivity.getCurrentFocus();
			// The toast needs a view, so with nothing focused the failure is silent.
			if (_v != null) showToast(_v, Main.mContext.getString(R.string.network_no_browser));
		}
	}

	public static void openEinvoice(String link, String[] params) {
		Intent browse = new Intent( Intent.ACTION_VIEW );
		Uri.Builder builder = Uri.parse(link).buildUpon();
		// params holds key, value pairs in sequence, so its length must be even or the last read
		// is out of bounds.
		for (int i=0; i<params.length; i+=2) builder.appendQueryParameter(params[i], params[i+1]);
		browse.setData(Uri.parse(builder.build().toString()));
		browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Main.mContext.startActivity( browse );
	}

	/**
	 * Copies the settings in the "Settings" store into Main.localStorage under the keys the app
	 * reads now. Missing entries fall back to the defaults given here.
	 */
	public static void getAppPrefs() {
		SharedPreferences myPrefs = Main.mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = Main.localStorage.edit();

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
		// Stored payment codes 3 and 10 become 1 and 2; every other code becomes 0.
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
		// Fewer than four tokens leaves the address unset. County is matched by name at token 1
		// and district within that county at token 2.
		if (addressStrings.length >= 4) {
			int i;
			for (i=0; i<DistrictInfo.county_types.length; i++) {
				if (addressStrings[1].equals(DistrictInfo.county_types[i].name)) {
					orderReceiverCounty = i;
					break;
				}
			}
			if (i < DistrictInfo.county_types.length) {
				for (i = 0; i < DistrictInfo.district_types[orderReceiverCounty].length; i++) {
					if (addressStrings[2].equals(DistrictInfo.district_types[orderReceiverCounty][i].name)) {
						orderReceiverDistrict = i;
						break;
					}
				}
				// The county, district and street are stored only when both names matched;
				// otherwise all three reset.
				hasOrderReceiveAddress = (i < DistrictInfo.district_types[orderReceiverCounty].length);
			}
			// The street rejoins tokens 3 onward with single spaces: "n c d 12 Main Rd" gives "12
			// Main Rd".
			for (i=3; i<addressStrings.length; i++) {
				orderReceiverStreet += addressStrings[i];
				if (i < addressStrings.length-1)
					orderReceiverStreet += " ";
			}
		}
		// Nation is always written as 0.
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
		String userPhone = myPrefs.getString("login.user_name", "");
		// Only a 10-character name not starting with '+' is kept as the phone.
		if (userPhone.length()!=10 || userPhone.charAt(0)=='+')
			userPhone = "";
		// Login state is never carried over; the user starts logged out.
		prefEditor.putBoolean("userLogin", false);
		prefEditor.putString("userName", myPrefs.getString("order.user_name", ""));
		prefEditor.putString("userPhone", userPhone);
		prefEditor.apply();
	}

	public static void updateLog(String msg) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		String log = sdf.format(new Date()) + ": " + msg;
		// The line goes both to the buffer that writeLog saves and to the Crashlytics log.
		AppInfo.logInfo += log + "\n";
		FirebaseCrashlytics.getInstance().log(log);
	}

	/**
	 * Returns default_val when json is null or the key is missing or can't be read as this type.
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

	public static int getJSONInt(JSONObject json, String type, int default_val) {
		int ret_val = default_val;
		try {
			if (json != null) ret_val = json.getInt(type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret_val;
	}

	public static float getJSONFloat(JSONObject json, String type, float default_val) {
		float ret_val = default_val;
		try {
			if (json != null) ret_val = (float) json.getDouble(type);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return ret_val;
	}


	public static boolean getJSONBoolean(JSONObject json, String type, boolean default_val) {
		boolean ret_val = default_val;
		try {
			if (json != null) ret_val = json.getBoolean(type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret_val;
	}
}
