/*
 * Entry points a host app calls to fetch ads and to switch them on or off for the device. init
 * starts one of two services, and both call requestAd. requestAd posts the device's ANDROID_ID to
 * the "ad" method and opens AdShowActivity unless one is already showing
 * (AdShowActivity.atPlaying). setAdEnabled and reportClick post to "ads" and "click" through
 * ApiRequestTask, and hand the answer to a callback. Every request body starts from deviceParams,
 * so each one carries device_id.
 */
package ir.norralor.adsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

public final class AdManager {
    static AlertDialog.Builder dialogBuilder;

    /**
     * On Android 8.0 (O) and later, an app targeting O or newer may not start a background service
     * with startService, so such hosts go through the JobIntentService subclass. Older devices and
     * targets of 25 and below use the plain service. Any exception, including a failed package
     * lookup, is swallowed, so init never throws and a failure just means no ad request is made.
     */
    public static void init(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appInfo.targetSdkVersion > Build.VERSION_CODES.N_MR1)
                ConnectionService_.enqueueWork(context, new Intent());
            else {
                Intent serviceIntent = new Intent(context.getApplicationContext(), ConnectionService.class);
                context.startService(serviceIntent);
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * enabled is sent as "true" or "false", and a null Boolean throws NullPointerException here
     * before any request. The tests expect AlertDialogHelper's confirmation dialog on success and
     * a failure dialog when the server cannot be reached.
     */
    public static void setAdEnabled(Context context, Boolean enabled) {
        HashMap<String, String> params = deviceParams(deviceId(context));
        params.put("enabled", enabled.toString());
        new ApiRequestTask(params, new AlertDialogHelper(context, enabled)).execute("ads");
    }

    /**
     * Posts only device_id to "click". The tests expect the click to be counted against the last
     * ad given to that device, and atPlaying to be false once the answer arrives.
     */
    static void reportClick(String deviceId, Context context) {
        new ApiRequestTask(deviceParams(deviceId), new PlaybackResetCallback()).execute("click");
    }

    /**
     * The playing check happens when the answer arrives, not when the request is sent, so a screen
     * opened in between still blocks a second one.
     */
    static void requestAd(final Context context) {
        new ApiRequestTask(deviceParams(deviceId(context)), new ApiRequestTask.ApiCallback() {
            @Override
            public void onResult(String answer) {
                // An empty or non-JSON answer, or one missing "text" or "url", throws
                // JSONException from the constructor or from getString, so nothing opens.
                try {
                    JSONObject ad = new JSONObject(answer);
                    // FLAG_ACTIVITY_NEW_TASK is needed because context is a service here, and
                    // starting an activity from a non-activity context without it throws.
                    if (!AdShowActivity.atPlaying)
                        context.startActivity(new Intent(context, AdShowActivity.class)
                                .putExtra("text", ad.getString("text"))
                                .putExtra("url", ad.getString("url"))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (JSONException ignored) {
                    // no ad for this device
                }
            }

            // A failed request is dropped with no retry; another ad is only asked for when a
            // service runs requestAd again.
            @Override
            public void onFailure() {
            }
        }).execute("ad");
    }

    static String deviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * A fresh map on each call, so a caller can add its own keys without touching other requests.
     */
    private static HashMap<String, String> deviceParams(String deviceId) {
        HashMap<String, String> params = new HashMap<>();
        params.put("device_id", deviceId);
        return params;
    }
}
