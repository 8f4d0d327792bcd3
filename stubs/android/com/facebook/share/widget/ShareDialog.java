// Stand-in for the Facebook SDK's ShareDialog: show only records the content in lastShown.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static ShareLinkContent lastShown;

    public static void show(Activity activity, ShareLinkContent content) {
        lastShown = content;
    }
}
