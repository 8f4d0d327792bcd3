// Stand-in for the AppsFlyer attribution SDK (5.x API): takes the calls and sends nothing.
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public AppsFlyerLib init(String devKey, Object conversionListener, Context context) {
        return this;
    }

    public void startTracking(Context context) {
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
    }
}
