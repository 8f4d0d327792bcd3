/*
 * Shows the recharge payment site in a WebView and follows one payment to its end. The first page
 * is loaded by POSTing the logged-in user's phone and country. After every page load, jsCode is
 * injected, and it reports back through JSInterface with "kind,value" messages: the chosen payment
 * option, the order number, a submit click or a finish result. onPostMessage turns these into
 * payType and order_id and starts getTxStatus, which polls the server on a timer. Polling ends
 * when the order is flagged paid, when the user gives up, or when getTxStatusStop is set.
 * onPaymentEnd shows the result once and then posts the outcome to the order query page.
 */
package tw.com.valreto.valreto.views.settings;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import java.io.UnsupportedEncodingException;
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
import tw.com.valreto.valreto.models.CountryInfo;
import tw.com.valreto.valreto.models.ServerURL;
import tw.com.valreto.valreto.valreToPage;

public class PayRechargeWeb extends valreToPage {
  View mView;

  String jsCode;
  String body;
  /**
   * Index into payTypesName and payTypesId of the option the page reported. It stays -1 until a
   * "pay" message arrives, and onPaymentEnd sends pay_id only when it holds a valid index.
   */
  int payType;
  String[] payTypesName;
  int[] payTypesId;
  /**
   * Order number taken from the payment page. It is null until a "payId" message arrives, and it
   * is cleared again whenever a new payment option is picked.
   */
  String order_id;
  /**
   * Polls made since the last reset. Once this exceeds AppInfo.getTxStatusMax, the user is asked
   * whether to keep waiting.
   */
  int getTxStatusCount;
  /**
   * Set when the payment ends or the user leaves the page. It stops polling from being rescheduled
   * and lets onPaymentEnd act only once.
   */
  boolean getTxStatusStop;
  /**
   * Marks that a polling chain has begun. The submit and finish paths check it so they do not
   * start a second chain.
   */
  boolean getTxStatusStart;
  boolean paymentSuccess;

  public PayRechargeWeb() {
    try {
      mPageLayoutId = R.layout.pay_recharge;
      mContentLayoutId = R.id.pay_recharge_content;
      withHeader = true;
      withFooter = false;
      showNaviBar = false;

      // The script branches on the current URL. On the finish page it posts "payEnd,false" or
      // "payEnd,true" from the result text. On the recharge page it hooks the pay button to post
      // the index of the checked payment radio. On the payment page it posts "payId" with the text
      // between the ORDERNUMBER tags of the request XML. On any other page it hooks element Image2
      // to post "submit,click".
      jsCode = "javascript: " +
        "var uri = location.href;" +
        "if (uri.indexOf('411_CathaybkCreditCardFinish.php') >= 0) {" +
        "\tvar result = document.getElementById('trans_result').innerHTML;" +
        "\tif (result.indexOf('CATHAY_BANK_CREDIT_CARD_FAIL') >= 0) {" +
        "\t\twindow.JSInterface.postMessage('payEnd,false');" +
        "\t}" +
        "\tif (result.indexOf('CATHAY_BANK_CREDIT_CARD_SUCCEED') >= 0) {" +
        "\t\twindow.JSInterface.postMessage('payEnd,true');" +
        "\t}" +
        "} else if (uri.indexOf('recharge.php') >= 0) {" +
        "\tdocument.getElementById('pay_submit').addEventListener('click', function() {" +
        "\t\tvar payment = document.getElementsByName('payment');" +
        "\t\tvar type = 0;" +
        "\t\tfor (var i = 0; i < payment.length; i++) {" +
        "\t\t\tif (payment[i].checked) {" +
        "\t\t\t\twindow.JSInterface.postMessage('pay,' + i);" +
        "\t\t\t}" +
        "\t\t}" +
        "\t});" +
        "} else if (uri.indexOf('205_payment.php') >= 0) {" +
        "\tvar xml = document.getElementsByName('strRqXML')[0].value;" +
        "\tvar keyword = '<ORDERNUMBER>';" +
        "\tvar keyword2 = '</ORDERNUMBER>';" +
        "\tvar startIndex = xml.indexOf(keyword) + keyword.length;" +
        "\tvar stopIndex = xml.indexOf(keyword2);" +
        "\twindow.JSInterface.postMessage('payId,' + xml.slice(startIndex, stopIndex));" +
        "} else {" +
        "\tvar submit = document.getElementById('Image2');" +
        "\tsubmit.addEventListener('click', function() {" +
        "\t\twindow.JSInterface.postMessage('submit,click');" +
        "\t});" +
        "};";

      // Body for the first page. Phone fields are sent only when the user is logged in. A stored
      // country of -1 means none, so tel_country is left out and phoneConvert gets 0. With country
      // 3, countries[3].countryIso is sent.
      Map<String, String> m = new HashMap<>();
      if (Main.localStorage.getBoolean("userLogin", false)) {
        int country = Main.localStorage.getInt("userCountry", -1);
        if (country != -1) {
          m.put("tel_country", CountryInfo.countries[country].countryIso);
        }
        m.put("uphone", Util.phoneConvert(Main.localStorage.getString("userPhone", ""), (country == -1) ? 0 : country));
      }
      m.put("comp", Integer.toString(AppInfo.comp_resp));
      body = Util.genPostBody(m);

      order_id = null;
      getTxStatusCount = 0;
      getTxStatusStop = false;
      getTxStatusStart = false;
      paymentSuccess = false;
      payType = -1;
      // Parallel arrays indexed by the radio position the page reports. For example, "pay,1"
      // selects the second entry, so pay_id 2 is later sent.
      payTypesName = new String[] {
        "信用卡", // 0
        "轉帳", // 1
      };
      payTypesId = new int[] {
        1, // credit card
        2, // transfer
      };

    } catch (Exception e) {
      // Any failure while building the script or the body restarts the app, but only when an
      // activity is available.
      FragmentActivity activity = getActivity();
      if (activity != null)
        Util.restartApp(activity);
    }
  }

  /**
   * Shows the network error alert, and OK returns to the Setting page.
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
   * Handles one bridge message of the form "kind,value". A null message is dropped, and so is one
   * without a comma. For example, "pay,0" selects the first payment option.
   */
  void onPostMessage(String message) {
    if (message == null) {
      return;
    }
    String[] array = message.split(",");
    if (array.length < 2) {
      return;
    }
    if (array[0].equals("pay")) {
      int index;
      try {
        index = Integer.parseInt(array[1].trim());
      } catch (NumberFormatException e) {
        return;
      }
      // A non-numeric or out-of-range index is ignored, so payType stays either -1 or a valid
      // index.
      if (index < 0 || index >= payTypesId.length) {
        return;
      }
      payType = index;
      // A new choice means a new order, so the submit path cannot poll an old order number.
      order_id = null;

    } else if (array[0].equals("payId")) {
      order_id = array[1];
      // In auto-polling mode, the order number alone schedules the first poll after
      // AppInfo.getTxStatusPeriod.
      if (order_id != null && AppInfo.autoPooling && ! getTxStatusStart) {
        getTxStatusCount = 0;

        Util.setTimeout(new Util.timeoutCallback() {
          @Override
          public void runCallback() {
            getTxStatus();
          }}, AppInfo.getTxStatusPeriod);
      }

    } else if (array[0].equals("submit")) {

      // In manual mode, polling waits for the submit click and an order number. The start flag is
      // set at once, so repeated clicks do not start more chains.
      if (order_id != null && ! AppInfo.autoPooling && ! getTxStatusStart) {
        getTxStatusStart = true;
        getTxStatusCount = 0;

        Util.setTimeout(new Util.timeoutCallback() {
          @Override
          public void runCallback() {
            getTxStatus();
          }}, AppInfo.getTxStatusPeriod);
      }

    } else {
      // Any other kind is treated as the finish result. "false" ends the payment as failed at
      // once. Any other value checks the order right now with the spinner showing, unless polling
      // is already running.
      if (array[1].equals("false")) {
        onPaymentEnd(false);

      } else {
        if (! getTxStatusStart) {
          Main.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              Main.mSpinner.start();
            }});

          getTxStatus();
        }
      }
    }
  }

  /**
   * One poll: posts order_id with app_index 10 to GET_TX_STATUS, and a successful response goes to
   * getTxStatusDone. Timeouts and errors are only logged. In complete, the next poll is scheduled
   * unless the payment succeeded or polling was stopped.
   */
  void getTxStatus() {
    getTxStatusStart = true;
    getTxStatusCount++;

    Map<String, String> m = new HashMap<>(2);
    m.put("app_index", "10");
    m.put("order_id", order_id);

    Util.ajax(new Util.ajaxArgs(ServerURL.GET_TX_STATUS, m, null, 0), new Util.ajaxCallback() {
      @Override
      public void success(String responseText) {
        getTxStatusDone(responseText);
      }
      @Override
      public void timeout(int status) {
        Util.updateLog("Get Tx status with internet timeout");
      }
      @Override
      public void error(int status) {
        Util.updateLog("Get Tx status with internet error");
      }
      @Override
      public void complete() {
        if (! paymentSuccess && ! getTxStatusStop) {
          // With a max of 10, the completion of the 11th poll asks the user. Cancel ends the
          // payment as failed, and OK resets the count and resumes polling.
          if (getTxStatusCount > AppInfo.getTxStatusMax) {
            new Alert("confirm")
              .setMsgId(R.string.pay_recharge_transactionPending)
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
                    @Override
                    public void runCallback() {
                      getTxStatus();
                    }}, AppInfo.getTxStatusPeriod);
                }
              })
              .show();

          } else {
            Util.setTimeout(new Util.timeoutCallback() {
              @Override
              public void runCallback() {
                getTxStatus();
              }}, AppInfo.getTxStatusPeriod);
          }
        }
      }
      @Override
      public void onProgress(int loaded) {}
    });
  }

  /**
   * Expects a JSON array whose first element has an integer "flag". Flag 1 ends the payment as
   * successful. Any other flag does nothing, so polling continues. A response that is not valid
   * JSON ends the payment as failed.
   */
  void getTxStatusDone(String responseText) {
    try {
      JSONArray responseArray = new JSONArray(responseText);
      JSONObject response = (JSONObject) responseArray.get(0);
      if (response.getInt("flag") == 1) {
        paymentSuccess = true;
        onPaymentEnd(true);
      }

    } catch (JSONException e) {
      e.printStackTrace();
      paymentSuccess = false;
      onPaymentEnd(false);
    }
  }

  /**
   * The first call wins: setting getTxStatusStop here also halts polling. The parameter shadows
   * the field of the same name. On OK, the page posts pay_id, when payType is known, and msg "0"
   * for success or "1" for failure to QUERY_ORDER.
   */
  void onPaymentEnd(boolean paymentSuccess) {
    if (! getTxStatusStop) {
      getTxStatusStop = true;

      new Alert("alert")
        .setMsgId(paymentSuccess ? R.string.pay_recharge_transactionOK : R.string.pay_recharge_transactionFail)
        .setLeftButton(R.string.alert_ok, new Alert.AlertJListener() {
          @Override
          public void onClick() {
            final WebView webView = (WebView) mView.findViewById(R.id.pay_recharge_content);

            Map<String, String> m = new HashMap<>();
            if (payType >= 0 && payType < payTypesId.length) {
              m.put("pay_id", Integer.toString(payTypesId[payType]));
            }
            m.put("msg", paymentSuccess ? "0" : "1");
            body = Util.genPostBody(m);

            // WebView calls must be made on the UI thread.
            Main.mActivity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                try {
                  webView.postUrl(ServerURL.QUERY_ORDER, body.getBytes("UTF-8"));

                } catch (UnsupportedEncodingException e) {
                  e.printStackTrace();
                }
              }});
          }
        })
        .show();
    }
  }

  void goPrev() {
    Main.navigate("Setting", -1);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mView = super.onCreateView(inflater, container, savedInstanceState);

    // Any failure while building the header or the WebView restarts the app, if an activity is
    // available.
    try {
      renderHeader();
      initWebView();

    } catch (Exception e) {
      FragmentActivity activity = getActivity();
      if (activity != null)
        Util.restartApp(activity);
    }

    return mView;
  }

  void renderHeader() {
    ((Header) mView.findViewById(R.id.pay_recharge_header))
      .setPrevButton(R.string.pay_recharge_headerPrev, new Header.HeaderListener() {
        @Override
        public void onClick() {
          goPrev();
        }
      })
      .setTitle(R.string.pay_recharge_headerTitle);
  }

  void initWebView() {
    final WebView webView = (WebView) mView.findViewById(R.id.pay_recharge_content);

    try {
      webView.postUrl(ServerURL.PAY_RECHARGE, body.getBytes("UTF-8"));

    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    // JavaScript and the bridge named "JSInterface" must be present for jsCode to post messages
    // back as window.JSInterface.
    webView.getSettings().setJavaScriptEnabled(true);
    webView.addJavascriptInterface(new JSInterface(), "JSInterface");
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favIcon) {
        Main.mSpinner.start();
      }
      @Override
      public void onPageFinished(WebView view, String url) {
        Main.mSpinner.stop();

        // Each navigation discards the previous page's script and listeners, so the script is
        // injected again after every load.
        webView.loadUrl(jsCode);
      }
      @Override
      public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // This overload also fires for failed subresources. Only a main frame failure shows the
        // network alert, and OK leaves the page.
        if (! request.isForMainFrame()) {
          return;
        }
        Main.mSpinner.stop();
        networkError();
      }
    });

    webView.setWebChromeClient(new WebChromeClient() {
      // Page dialogs are shown as app alerts. Returning true means the app handles the dialog, so
      // the page waits until result.confirm or result.cancel is called.
      @Override
      public boolean onJsAlert(WebView view, String url, String  message, JsResult result) {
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
      public boolean onJsConfirm(WebView view, String url, String  message, final JsResult result) {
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
    // Stopping first keeps a pending poll from rescheduling or showing dialogs after the user
    // leaves.
    getTxStatusStop = true;
    goPrev();
  }

  class JSInterface {
    @JavascriptInterface
    public void postMessage(final String message) {
      // Called on the WebView's bridge thread; the handling shows alerts and sets timers, so it
      // runs on the UI thread.
      Main.mActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          onPostMessage(message);
        }});
    }
  }
}
