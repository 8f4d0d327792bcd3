// Stand-in for the Branch deep-link SDK: initSession hands the listener the referring params or
// error that the start program or a test set in nextParams/nextError (none → empty params).
package io.branch.referral;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;

public class Branch {
    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    // hooks
    public static JSONObject nextParams;
    public static BranchError nextError;

    private static final Branch instance = new Branch();

    public static Branch getInstance() {
        return instance;
    }

    public void initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        if (nextError != null) callback.onInitFinished(null, nextError);
        else callback.onInitFinished(nextParams != null ? nextParams : new JSONObject(), null);
    }
}
