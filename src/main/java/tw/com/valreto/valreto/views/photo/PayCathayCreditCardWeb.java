/*
 * Runs a card payment in a WebView and confirms it with the app's server. The constructor builds a
 * signed XML order into `body`, and `initWebView` posts it to the payment page. `jsCode` is
 * injected into each loaded page and reports back through the `JSInterface` bridge.
 * `onPostMessage` then starts polling `getTxStatus` until the server's flag says paid. A
 * successful end marks the coupon used, retries `setTxCount` until it succeeds or gives up, and
 * then runs `setTxCountDone`, `clearDB` and `uploadLog` in turn. `setNavigator` waits on
 * `uploadLogDone` before leaving the page, and `getTxStatusStop` is the shared guard that stops
 * polling and lets `onPaymentEnd` run once.
 */
package tw.com.valreto.valreto.views.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.com.valreto.valreto.Main;
import tw.com.valreto.valreto.R;
import tw.com.valreto.valreto.components.Alert;
import tw.com.valreto.valreto.components.Header;
import tw.com.valreto.valreto.libs.Util;
import tw.com.valreto.valreto.models.AppInfo;
import tw.com.valreto.valreto.models.OrderModel;
import tw.com.valreto.valreto.models.ProductInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.valreToPage;

public class PayCathayCreditCardWeb extends valreToPage {
	View mView;
	/**
	 * Script run through `loadUrl`; it checks the current URL itself, so it can be injected into
	 * any page.
	 */
	String jsCode;
	/**
	 * Number of status requests sent in the current round; it is compared with
	 * `AppInfo.getTxStatusMax` and reset when the user chooses to keep waiting.
	 */
	int getTxStatusCount;
	/**
	 * When true, finished status requests schedule no further poll, and `onPaymentEnd` does
	 * nothing; it is set by the first `onPaymentEnd`, by a token refresh in progress and by back
	 * navigation.
	 */
	boolean getTxStatusStop;
	/**
	 * Set once polling has begun, so a later `payEnd,true` message does not start a second polling
	 * chain.
	 */
	boolean getTxStatusStart;
	boolean paymentSuccess;
	OrderModel order;
	String body;
	/**
	 * Failed attempts to record the transaction; once it exceeds `AppInfo.setTxCountMax`,
	 * `setTxCount` stops sending and finishes anyway.
	 */
	int setTxCountNum;
	/**
	 * Set by the upload callback in `uploadLog`; `setNavigator` polls it before leaving the page.
	 */
	boolean uploadLogDone = false;
	int sendMailMax;
	int sendMailCount;

	public PayCathayCreditCardWeb() {
		try {
			mPageLayoutId = R.layout.pay_cathay_credit_card;
			mContentLayoutId = R.id.pay_cathay_credit_card_content;
			withHeader = true;
			withFooter = false;
			showNaviBar = false;

			// `sendEmail` retries only while `sendMailCount` is below `sendMailMax`, so with 5 the
			// mail request is sent at most six times.
			sendMailCount = 0;
			sendMailMax = 5;

			// Java script
			jsCode = "javascript: "
					+ "var uri = location.href;"
					+ "if (uri.indexOf('411_CathaybkCreditCardFinish.php') >= 0) {"
					+ "\tvar result = document.getElementById('trans_result').innerHTML;"
					+ "\tif (result.indexOf('CATHAY_BANK_CREDIT_CARD_FAIL') >= 0) {"
					+ "\t\twindow.JSInterface.postMessage('payEnd,false');"
					+ "\t}"
					+ "\tif (result.indexOf('CATHAY_BANK_CREDIT_CARD_SUCCEED') >= 0) {"
					+ "\t\twindow.JSInterface.postMessage('payEnd,true');"
					+ "\t}"
					+ "} else if (uri.indexOf('OrderPayment') >= 0) {"
					+ "\twindow.JSInterface.postMessage('submit,click');"
					+ "};";

			// Shared order singleton; its `order_id` and `amount` are signed here and reused by
			// every later server request.
			order = OrderModel.getInstance();

			// Get cathay payment page
			if (AppInfo.appCaps != null) {
				// Store id and key come from the capabilities JSON when present, else from the
				// default constants.
				String strStoreId = AppInfo.appCaps.has("cathay_credit_storeid") ?
					Util.getJSONString(AppInfo.appCaps, "cathay_credit_storeid", "CATHAY_STORE_ID_PLACEHOLDER") : "CATHAY_STORE_ID_PLACEHOLDER";
				String cubKey = AppInfo.appCaps.has("cathay_credit_cubkey") ?
					Util.getJSONString(AppInfo.appCaps, "cathay_credit_cubkey", "CATHAY_CUB_KEY_PLACEHOLDER") : "CATHAY_CUB_KEY_PLACEHOLDER";
				// A `comp_resp_credit` of 1 or 2 replaces both values with fixed pairs; any other
				// value keeps the ones read above.
				if (AppInfo.comp_resp_credit == 1) {
					cubKey = "CATHAY_CUB_KEY_PLACEHOLDER";
					strStoreId = "CATHAY_STORE_ID_PLACEHOLDER";
				} else if (AppInfo.comp_resp_credit == 2) {
					cubKey = "CATHAY_CUB_KEY_2_PLACEHOLDER";
					strStoreId = "CATHAY_STORE_ID_2_PLACEHOLDER";
				}
				String orderId = order.order_id;
				int amount = order.amount;
				// The check value is the MD5 of store id, order id, amount and key joined with no
				// separator. For example, store "S", order "A1", amount 500 and key "K" hash the
				// string "S A1 500 K" written without the spaces, "SA1500K".
				String cavalue = String.format("%s%s%d%s", strStoreId, orderId, amount, cubKey);
				cavalue = Util.md5(cavalue);
				String formData = "";
				formData += "<MERCHANTXML>";
				formData += String.format("<CAVALUE>%s</CAVALUE>", cavalue);
				formData += "<ORDERINFO>";
				formData += String.format("<STOREID>%s</STOREID>", strStoreId);
				formData += String.format("<ORDERNUMBER>%s</ORDERNUMBER>", orderId);
				formData += String.format("<AMOUNT>%s</AMOUNT>", amount);
				formData += "</ORDERINFO>";
				formData += "</MERCHANTXML>";
				Map<String, String> formAdd = new HashMap<>();
				formAdd.put("strRqXML", formData);
				// The XML is sent as the `strRqXML` form field; `initWebView` posts this body only
				// when it is non-null.
				body = Util.genPostBody(formAdd);
				getTxStatusCount = 0;
				setTxCountNum = 0;
				getTxStatusStop = false;
				getTxStatusStart = false;
				paymentSuccess = false;
			} else {
				new Alert("alert")
						.setMsgId(R.string.app_term_networkErrorMsg)
						.setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
							@Override
							public void onClick() {
								Main.navigate("ChooseProduct", 1);
							}
						})
						.show();
			}
		} catch (Exception e) {
			// Any failure while building the order restarts the app, but only when the fragment is
			// already attached to an activity.
			FragmentActivity activity = this.getActivity();
			if (activity != null) {
				Util.restartApp(activity);
			}
		}
	}

	/**
	 * Used for main-frame load errors; OK resets the order id and navigates back through `goPrev`.
	 */
	void networkError() {
		new Alert("alert")
				.setMsgId(R.string.app_term_networkErrorMsg)
				.setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
					@Override
					public void onClick() {
						goPrev();
					}
				})
				.show();
	}

	/**
	 * Messages come from the injected script as "kind,value": "submit,click" on the payment form
	 * page, and "payEnd,true" or "payEnd,false" on the finish page. Any first token other than
	 * "submit" is handled as payEnd.
	 */
	void onPostMessage(String message) {
		String[] arr = message.split(",");
		if (arr[0].equals("submit")) {
			// With `autoPooling`, `onCreateView` has already scheduled polling, so the form submit
			// only starts it in the other mode.
			if (! AppInfo.autoPooling) {
				Main.mActivity.runOnUiThread(new Runnable() {
					public void run() {
						Main.mSpinner.start();
					}
				});
				getTxStatusStart = true;
				Util.setTimeout(new Util.timeoutCallback() {
					public void runCallback() {
						getTxStatus();
					}
				}, AppInfo.getTxStatusPeriod);
			}
		} else { // payEnd
			if (arr[1].equals("false")) {
				onPaymentEnd(false);
			} else {
				Main.mActivity.runOnUiThread(new Runnable() {
					public void run() {
						Main.mSpinner.start();
					}
				});
				// A true result is not trusted by itself; it is confirmed through the server poll,
				// which is started here only if submit or auto polling has not started it.
				if (! getTxStatusStart) {
					getTxStatus();
				}
			}
		}
	}

	/**
	 * Each call sends one request and counts it. Rescheduling happens in `complete`, one period
	 * later, until payment succeeds or `getTxStatusStop` is set.
	 */
	void getTxStatus() {
		getTxStatusStart = true;
		Util.updateLog("Get Tx status #" + getTxStatusCount);
		getTxStatusCount ++;
		Map<String, String> data = new HashMap<>(2);
		data.put("app_index", AppInfo.appIndex);
		data.put("order_id", order.order_id);
		Util.ajax(new Util.ajaxArgs(ServerURL.GET_TX_STATUS, data, null, 0),
				new Util.ajaxCallback() {
					@Override
					public void success(String response) {
						getTxStatusDone(response);
					}

					@Override
					public void complete() {
						if (! paymentSuccess && ! getTxStatusStop) {
							// The count is raised before the request, so with a max of 10 the
							// completion of the 11th request asks the user whether to keep
							// waiting. OK resets the count for another round; Cancel ends the
							// payment as failed.
							if (getTxStatusCount > AppInfo.getTxStatusMax) { // Get Tx count MAX
								new Alert("confirm")
										.setMsgId(R.string.pay_cathay_credit_card_transactionPending)
										.setLeftButton(R.string.alert_cancel, new Alert.AlertJListener() {
											@Override
											public void onClick() {
												onPaymentEnd(false);
											}
										})
										.setRightButton(R.string.alert_ok, new Alert.AlertJListener() {
											@Override
											public void onClick() {
												getTxStatusCount = 0;
												Util.setTimeout(new Util.timeoutCallback() {
													public void runCallback() {
														getTxStatus();
													}
												}, AppInfo.getTxStatusPeriod);
											}
										})
										.show();
							} else {
								Util.setTimeout(new Util.timeoutCallback() {
									public void runCallback() {
										getTxStatus();
									}
								}, AppInfo.getTxStatusPeriod);
							}
						}
					}

					@Override
					public void onProgress(int percent) {

					}

					@Override
					public void timeout(int time) {
						// Timeout and error only log; the retry comes from `complete` as in any
						// other case.
						Util.updateLog("Get Tx status with internet timeout");
					}

					@Override
					public void error(int code) {
						Util.updateLog("Get Tx status with internet error");
					}
				});
	}

	/**
	 * The response is a JSON array whose first object carries `flag`; 1 means paid. A parse error
	 * ends the payment as failed.
	 */
	void getTxStatusDone(String response) {
		try {
			JSONArray jsonArray = new JSONArray(response);
			JSONObject item = (JSONObject) jsonArray.get(0);
			if (item.getInt("flag") == 1) {
				paymentSuccess = true;
				onPaymentEnd(true);
			} else if (! getTxStatusStop) {
				// Raising the stop flag keeps `complete` from scheduling its own poll while a
				// token refresh may be running. When a refresh happens, its callback sends the
				// next request and clears the flag. When no refresh is needed, the flag is cleared
				// at once so normal polling goes on.
				getTxStatusStop = true;
				if (! Util.refreshToken(item, new Util.refreshTokenCallback() {
					@Override
					public void complete() {
						getTxStatus();
						getTxStatusStop = false;
					}
				}, "ShopCart")) {
					getTxStatusStop = false;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			paymentSuccess = false;
			onPaymentEnd(false);
		}
	}

	void onPaymentEnd(boolean success) {
		// JSInterface与onPageFinished在结账时都会触发此函数
		if (! getTxStatusStop) {
			// Raising the flag first makes later calls no-ops and also halts any pending status
			// poll.
			getTxStatusStop = true;
			if (success) {
				Util.updateLog("Payment success");
				if (order.cpid.length() > 0) {
					updateCoupon();
				}
				// Reset before the success chain so that `setNavigator`, reached through the
				// dialog and `showReviewRequest`, waits for this payment's log upload.
				uploadLogDone = false;
				setTxCount();
			} else {
				Util.updateLog("Payment failed");
			}
			new Alert("alert")
				.setMsgId((success ? R.string.pay_cathay_credit_card_transactionOK : R.string.pay_cathay_credit_card_transactionFail))
				.setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
					@Override
					public void onClick() {
						if (success) {
							showReviewRequest();
						} else {
							// On failure the order id is reset before going back, so a retry gets
							// a fresh order number.
							order.initOrderId();
							goPrev();
						}
					}
				})
				.show();
		}
	}

	/**
	 * Fire-and-forget: every callback is empty, so a failed coupon update is neither retried nor
	 * reported.
	 */
	void updateCoupon() {
		Util.updateLog("Set coupon used");
		Map<String, String> data = new HashMap<>(2);
		data.put("order_id", order.order_id);
		data.put("cpid", order.cpid);
		Util.ajax(new Util.ajaxArgs(ServerURL.SET_COUNPON_USED, data, null, 0),
				new Util.ajaxCallback() {
					@Override
					public void success(String response) {

					}

					@Override
					public void complete() {

					}

					@Override
					public void onProgress(int percent) {

					}

					@Override
					public void timeout(int time) {

					}

					@Override
					public void error(int code) {

					}
				});
	}

	void setTxCount() {
		// With a max of 3, failures at counts 0 through 3 each retry, and the fourth failure
		// raises the count to 4, so the next call finishes without recording.
		if (setTxCountNum > AppInfo.setTxCountMax) {
			setTxCountDone();
		} else {
			Main.mActivity.runOnUiThread(new Runnable() {
				public void run() {
					Main.mSpinner.start();
				}
			});
			Util.updateLog("Set Tx count");
			Map<String, String> data = new HashMap<>(2);
			data.put("app_index", AppInfo.appIndex);
			data.put("order_id", order.order_id);
			Util.ajax(new Util.ajaxArgs(ServerURL.SET_TX_COUNT, data, null, 0),
				new Util.ajaxCallback() {
					@Override
					public void success(String response) {
						try {
							JSONArray jsonArray = new JSONArray(response);
							JSONObject item = (JSONObject) jsonArray.get(0);
							// Here a flag of 0 means recorded; any other flag counts as a failure,
							// refreshes the token if `refreshToken` starts one and then retries.
							if (item.getInt("flag") == 0) {
								setTxCountDone();
							} else {
								setTxCountNum ++;
								Util.updateLog("Set Tx count error, retry #" + setTxCountNum);
								if (! Util.refreshToken(item, new Util.refreshTokenCallback() {
									@Override
									public void complete() {
										setTxCount();
									}
								}, "")) {
									setTxCount();
								}
							}
						} catch (JSONException e) {
							setTxCountNum ++;
							Util.updateLog("Set Tx count with parse error, retry #" + setTxCountNum);
							setTxCount();
						}
					}

					@Override
					public void complete() {

					}

					@Override
					public void onProgress(int percent) {

					}

					@Override
					public void timeout(int time) {
						setTxCountNum ++;
						Util.updateLog("Set Tx count with internet timeout, retry #" + setTxCountNum);
						setTxCount();
					}

					@Override
					public void error(int code) {
						setTxCountNum ++;
						Util.updateLog("Set Tx count with internet error, retry #" + setTxCountNum);
						setTxCount();
					}
				});
		}
	}

	/**
	 * Always reached after `setTxCount`, whether recording succeeded or the retries ran out;
	 * `orderFinish` is set before local data is cleared.
	 */
	void setTxCountDone() {
		sendEmail(); // No waiting for email returned
		AppInfo.orderFinish = true;
		clearDB();
	}

	/**
	 * `sendMailCount` is never reset, so the retry budget is shared by all timeouts and errors of
	 * this page.
	 */
	void sendEmail() {
		Util.updateLog("Send email");
		Map<String, String> data = new HashMap<>(2);
		data.put("app_index", AppInfo.appIndex);
		data.put("order_id", order.order_id);
		Util.ajax(new Util.ajaxArgs(ServerURL.SEND_ORDER_MAIL, data, null, 0),
				new Util.ajaxCallback() {
					@Override
					public void success(String response) {

					}

					@Override
					public void complete() {

					}

					@Override
					public void onProgress(int percent) {

					}

					@Override
					public void timeout(int time) {
						Util.updateLog("Send email with internet timeout");
						if (sendMailCount < sendMailMax) {
							sendMailCount ++;
							sendEmail();
						}
					}

					@Override
					public void error(int code) {
						Util.updateLog("Send email with internet error");
						if (sendMailCount < sendMailMax) {
							sendMailCount ++;
							sendEmail();
						}
					}
				});
	}

	void clearDB() {
		// Clear photos & localStorage
		Main.mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Main.mSpinner.start();
			}
		});
		// Removes the product's saved images and its image and frame lists, so the next order
		// starts empty.
		String productName = ProductInfo.curProduct.productName;
		Util.deleteImage(productName);
		Main.localStorageW.remove(productName + "ImageList");
		Main.localStorageW.remove(productName + "FrameList");
		Main.localStorageW.apply();

		// Update order list
		String orderList = Main.localStorage.getString("orderList", "");
		// Order ids are kept as one comma-separated string: "" becomes "A1", and "A1" becomes
		// "A1,B2".
		if (orderList.length() > 0) {
			orderList = orderList + ",";
		}
		orderList = orderList + order.order_id;
		Main.localStorageW.putString("orderList", orderList);
		Main.localStorageW.apply();

		// Set purchase info
		if (getContext() != null) {
			try {
				AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
				double TWDAmout = order.amount;
				// Amounts of 2 or less are logged as zero revenue. The rest are divided by a fixed
				// 33 to give US dollars, so 660 becomes 20.0.
				if (TWDAmout <= 2) {
					TWDAmout = 0;
				}
				double USDollar = TWDAmout / 33;

				Bundle params = new Bundle();
				params.putString("fb_content", order.order_id);
				logger.logPurchase(new BigDecimal(USDollar), Currency.getInstance("USD"), params);

				if (AppInfo.useAppsFlyer) {
					Map<String, Object> af = new HashMap<>();
					af.put("af_revenue", USDollar);
					af.put("af_currency", "USD");
					af.put("af_order_id", order.order_id);
					AppsFlyerLib.getInstance().trackEvent(getContext(), "af_purchase", af);
				}

				// Firebase gets the raw amount in TWD, while the Facebook and AppsFlyer events
				// above get the converted USD value.
				params = new Bundle();
				params.putString("currency", "TWD");
				params.putDouble("value", order.amount);
				params.putString("transaction_id", order.order_id);
				Main.mFirebaseAnalytics.logEvent("purchase", params);
			} catch (Exception e) {

			}
		}

		Main.mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Main.mSpinner.stop();
			}
		});
		uploadLog();
	}

	/**
	 * Reached from the success dialog. Each paid order raises `useCount`, and the review prompt
	 * appears only while the stored `reviewRequest` flag is true.
	 */
	void showReviewRequest() {
		// Update # of print times
		int useCount = Main.localStorage.getInt("useCount", 0);
		useCount ++;
		Main.localStorageW.putInt("useCount", useCount).apply();

		// Show review request text
		if (Main.localStorage.getBoolean("reviewRequest", false)) {
			new Alert("triple")
					.setTitleId(R.string.order_fill_reviewRequestTitle)
					.setMsgId(R.string.order_fill_reviewRequestMsg)
					.setLeftButton(R.string.order_fill_reviewRequestOk, new Alert.AlertJListener() {
						@Override
						public void onClick() {
							String uri = "market://details?id=" + Main.mContext.getPackageName();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(uri));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							Main.mContext.startActivity(intent);
							// Both "rate now" and "never" clear the flag so the prompt stops
							// appearing; "next time" leaves it set.
							Main.localStorageW.putBoolean("reviewRequest", false).apply();
						}
					})
					.setMiddleButton(R.string.order_fill_reviewRequestNextTime, new Alert.AlertJListener() {
						@Override
						public void onClick() {

						}
					})
					.setRightButton(R.string.order_fill_reviewRequestNo, new Alert.AlertJListener() {
						@Override
						public void onClick() {
							Main.localStorageW.putBoolean("reviewRequest", false).apply();
						}
					})
					.show();
		}

		// Upload log & navigate
		setNavigator();
	}

	/**
	 * When offline, it stops the spinner and shows a no-network alert before returning false.
	 */
	boolean checkOnLine() {
		Util.dismissKeyboard();
		if (Util.isOnline()) {
			return true;
		} else {
			Main.mSpinner.stop();
			new Alert("alert")
				.setMsgId(R.string.alert_noNetworkMsg)
				.show();
			return false;
		}
	}

	void setNavigator() {
		// Rechecks every 100 ms until the upload callback sets `uploadLogDone`; the spinner stays
		// up meanwhile.
		if (uploadLogDone) {
			Main.mActivity.runOnUiThread(new Runnable() {
				public void run() {
					Main.mSpinner.start();
					// Marks the capabilities for renewal, then shows the order list when online or
					// product selection when offline.
					AppInfo.renewAppCaps = true;
					// Point to order list when payment end
					if (checkOnLine()) {
						Main.navigate("OrderList", 1);
					} else {
						Main.navigate("ChooseProduct", 1);
					}
				}
			});
		} else {
			Main.mActivity.runOnUiThread(new Runnable() {
				public void run() {
					Main.mSpinner.start();
				}
			});
			Util.setTimeout(new Util.timeoutCallback() {
				public void runCallback() {
					setNavigator();
				}
			}, 100);
		}
	}

	void uploadLog() {
		Main.mActivity.runOnUiThread(new Runnable() {
			public void run() {
				Main.mSpinner.start(R.string.spinner_uploadLog);
			}
		});
		Util.updateLog("Upload log");
		Date today = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(today);
		// `Calendar.MONTH` is zero-based, so 1 is added to write the calendar month with two
		// digits.
		String fileName = String.format("userLog2-%04d-%02d-%02d-%02d-%02d-%02d.txt",
				cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE),
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		String fileUri = Util.writeLog(fileName) + "/" + fileName;

		Map<String, String> data = new HashMap<>(4);
		data.put("app_index", AppInfo.appIndex);
		// The log is sent to the image server endpoint under the order's `image_path` folder.
		data.put("destDir", "ToPrint\\" + order.image_path);
		data.put("login", "LOGIN_PLACEHOLDER");
		data.put("pwd", "PASSWORD_PLACEHOLDER");
		Map<String, String> file = new HashMap<>(3);
		file.put("uri", fileUri);
		file.put("type", "image/jpeg");
		file.put("field", "file");
		Util.ajax(new Util.ajaxArgs(ServerURL.UPLOAD_IMAGE_SERVER, data, file,1),
				new Util.ajaxCallback() {
					@Override
					public void success(String response) {

					}

					// Only completion advances the flow: it deletes the local log, sends the
					// corrupt-JPG mail if flagged, clears `logInfo` and sets `uploadLogDone` for
					// `setNavigator`. Timeout and error just log.
					@Override
					public void complete() {
						Util.deleteLog();
						if (Main.localStorage.getBoolean("CorruptJPG", false)) {
							Util.sendJPGCorruptMail();
						}
						AppInfo.logInfo = "";
						Main.mSpinner.stop();
						uploadLogDone = true;
					}

					@Override
					public void onProgress(int percent) {

					}

					@Override
					public void timeout(int time) {
						Util.updateLog("Upload log with internet timeout");
					}

					@Override
					public void error(int code) {
						Util.updateLog("Upload log with internet error");
					}
				});
	}

	void goPrev() {
		order.initOrderId();
		Main.navigate("PayCathayCreditCard", -2);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = super.onCreateView(inflater, container, savedInstanceState);
		try {
			this.renderHeader();
			if (body != null) {
				this.initWebView();
			}
			if (AppInfo.autoPooling && !getTxStatusStart) {
				Util.setTimeout(new Util.timeoutCallback() {
					public void runCallback() {
						getTxStatus();
					}
				}, AppInfo.getTxStatusPeriod);
			}
		} catch (Exception e) {
			FragmentActivity activity = this.getActivity();
			if (activity != null) {
				Util.restartApp(activity);
			}
		}
		return mView;
	}

	void renderHeader() {
		Header header = mView.findViewById(R.id.pay_cathay_credit_card_header);
		header.setTitle(R.string.pay_cathay_credit_card_headerTitle);
	}

	void initWebView() {
		final WebView webView = mView.findViewById(R.id.pay_cathay_credit_card_content);
		try {
			// Opens the payment page with a POST of the form body, encoded as UTF-8 bytes.
			webView.postUrl(ServerURL.PAY_CATHAY, body.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		WebSettings webSettings = webView.getSettings();
		// JavaScript must be enabled, and the bridge must be named "JSInterface", because the
		// injected script calls `window.JSInterface.postMessage`.
		webSettings.setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JSInterface(), "JSInterface");

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Main.mSpinner.start();
				// The script is also injected when the payment form starts loading, so the submit
				// message can arrive before the page finishes.
				if (url.indexOf("OrderPayment") >= 0) {
					webView.loadUrl(jsCode);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Main.mSpinner.stop();
				webView.loadUrl(jsCode);
			}

			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Failed subresources are ignored; only a main-frame failure stops the spinner and
				// shows the network error.
				if (! request.isForMainFrame()) {
					return;
				}
				Main.mSpinner.stop();
				networkError();
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new Alert("alert")
					.setMsg(message)
					.setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
						@Override
						public void onClick() {
							result.confirm();
						}
					})
					.show();
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				new Alert("confirm")
					.setMsg(message)
					.setLeftButton(R.string.alert_cancel, new Alert.AlertJListener() {
						@Override
						public void onClick() {
							result.cancel();
						}
					})
					.setRightButton(R.string.alert_ok, new Alert.AlertJListener() {
						@Override
						public void onClick() {
							result.confirm();
						}
					})
					.show();
				return true;
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Stopping polling first means any status poll still pending schedules no further request,
		// and a later `onPaymentEnd` does nothing.
		getTxStatusStop = true;
		goPrev();
	}

	/**
	 * Bridge object exposed to page scripts; its single method forwards the script's messages to
	 * `onPostMessage`.
	 */
	class JSInterface {
		@JavascriptInterface
		public void postMessage(final String message) {
			// Called on the WebView's bridge thread; the handling shows alerts and sets timers, so
			// it runs on the UI thread.
			Main.mActivity.runOnUiThread(new Runnable() {
				public void run() {
					onPostMessage(message);
				}
			});
		}
	}
}
