/*
 * Handles the close button of AdShowActivity: it clears the shared atPlaying flag, restarts
 * ConnectionService, then finishes the activity.
 */
package ir.norralor.adsdk;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.View;

final class CloseAdClickListener implements View.OnClickListener {
    private AdShowActivity activity;

    CloseAdClickListener(AdShowActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AdShowActivity.atPlaying = false;

        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0);
            // Apps targeting API 26 or higher on Oreo and later may not start background services
            // directly, so they go through ConnectionService_.enqueueWork; failures are ignored so
            // finish() still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appInfo.targetSdkVersion > Build.VERSION_CODES.N_MR1)
                ConnectionService_.enqueueWork(activity, new Intent());
            else {
                Intent serviceIntent = new Intent(activity.getApplicationContext(), ConnectionService.class);
                activity.startService(serviceIntent);
            }
        } catch (Exception ignored) {

        }

        activity.finish();
    }
}
