// Stand-in for OneSignal 3.x's OSNotificationOpenResult: a tapped notification, built by the start
// program or a test and passed to OneSignal.deliverNotificationOpened.
package com.onesignal;

public class OSNotificationOpenResult {
    public OSNotification notification = new OSNotification();
    public OSNotificationAction action = new OSNotificationAction();
}
