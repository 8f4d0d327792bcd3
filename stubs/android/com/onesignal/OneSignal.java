// Stand-in for the OneSignal 3.x push SDK: keeps the NotificationOpenedHandler the app registers;
// deliverNotificationOpened hands it a tapped notification. Tags are taken and dropped.
package com.onesignal;

import android.content.Context;

public class OneSignal {
    public enum OSInFocusDisplayOption {
        Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    static NotificationOpenedHandler openedHandler;

    public static class Builder {
        private NotificationOpenedHandler handler;

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public void init() {
            openedHandler = handler;
        }
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static void sendTag(String key, String value) {
    }

    // hook: returns false when no handler was registered yet
    public static boolean deliverNotificationOpened(OSNotificationOpenResult result) {
        if (openedHandler == null) return false;
        openedHandler.notificationOpened(result);
        return true;
    }
}
