// Stand-in for OneSignal 3.x's OSNotificationPayload: the custom data of a notification.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public JSONObject additionalData;
}
