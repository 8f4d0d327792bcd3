// Stand-in for OneSignal 3.x's OSNotificationAction: how the notification was opened.
package com.onesignal;

public class OSNotificationAction {
    public enum ActionType {
        Opened
    }

    public ActionType type = ActionType.Opened;
}
