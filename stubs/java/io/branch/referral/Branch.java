// Stands in for io.branch.referral.Branch, the Branch deep-link and attribution service (an
// outside service): a session hands its listener the query parameters of the link that opened
// the activity as a JSONObject (no link: no parameters); the tracking switch is kept in the
// app's preferences.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class Branch {
    private static Branch instance;
    private final SharedPreferences preferences;

    private Branch(Context context) {
        preferences = context.getSharedPreferences("branch_referral_shared_pref", Context.MODE_PRIVATE);
    }

    public static synchronized Branch getAutoInstance(Context context) {
        if (instance == null) {
            instance = new Branch(context.getApplicationContext());
        }
        return instance;
    }

    /** The instance made by getAutoInstance, or null before it. */
    public static Branch getInstance() {
        return instance;
    }

    public void initSession(BranchReferralInitListener callback, Uri data, Activity activity) {
        JSONObject params = new JSONObject();
        if (data != null && data.isHierarchical()) {
            try {
                for (String name : data.getQueryParameterNames()) {
                    params.put(name, data.getQueryParameter(name));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        callback.onInitFinished(params, null);
    }

    public boolean isTrackingDisabled() {
        return preferences.getBoolean("tracking_disabled", false);
    }

    public void disableTracking(boolean disableTracking) {
        preferences.edit().putBoolean("tracking_disabled", disableTracking).apply();
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }
}
