/*
 * Started service for older targets: each start requests an ad; it is never bound and is not
 * restarted after being killed.
 */
package ir.norralor.adsdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ConnectionService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AdManager.requestAd(this);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
