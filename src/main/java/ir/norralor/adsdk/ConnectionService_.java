/*
 * Job-based ad request for Android 8.0+ hosts: enqueueWork schedules it under one fixed job id,
 * and each work item, whatever its intent, requests an ad.
 */
package ir.norralor.adsdk;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

public class ConnectionService_ extends JobIntentService {
    private static final int JOB_ID = 1000;

    static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ConnectionService_.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        AdManager.requestAd(this);
    }
}
