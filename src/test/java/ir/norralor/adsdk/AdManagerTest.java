/*
 * Tests AdManager against the AdServer that BackEndTest starts. It checks which service init
 * starts, that ads open only while none is playing, that clicks are counted, that turning ads off
 * blocks them until they are turned on, and that a missing back end shows the failure dialog.
 */
package ir.norralor.adsdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AdManagerTest extends BackEndTest {

    /**
     * Relies on Robolectric running at Android 8.0 or later with the app targeting above 25, so
     * that init takes the job path. The ad text is the served file's name without its extension,
     * and the url points at the server's files/ path.
     */
    @Test
    public void initStartsTheConnectionServiceWhichShowsTheDevicesAd() {
        AdManager.init(app);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertEquals(ConnectionService_.class.getName(), jobs.getAllPendingJobs().get(0).getService().getClassName());

        AdShowActivity ad = runConnectionService();
        assertTrue(AdShowActivity.atPlaying);
        assertEquals("adsdktest", ((TextView) adView(ad, 0)).getText().toString());
        assertEquals(server.address() + "files/adsdktest.apk", ad.fileUrl);
    }

    @Test
    public void initStartsThePlainServiceForAnOldTargetAndNoAdOpensWhilePlaying() {
        // A target of 25 makes init fall back to startService, whose intent Robolectric records
        // instead of running it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.targetSdkVersion = 25;
        AdManager.init(app);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ConnectionService.class.getName(), service.getComponent().getClassName());

        // With atPlaying set, the server still sends an ad but requestAd opens nothing; clearing
        // the flag lets the next start open the screen.
        AdShowActivity.atPlaying = true;
        Robolectric.buildService(ConnectionService.class, service).create().startCommand(0, 1);
        assertNull(openStartedAd());
        AdShowActivity.atPlaying = false;
        Robolectric.buildService(ConnectionService.class, service).create().startCommand(0, 2);
        assertTrue(openStartedAd() != null);
    }

    @Test
    public void reportClickRecordsTheClickAgainstTheDevicesAdAndEndsPlaying() {
        // Running the service first gives DEVICE a last ad. Without it the server answers that no
        // ad was given and counts nothing.
        runConnectionService();
        AdManager.reportClick(DEVICE, app);
        shadowOf(getMainLooper()).idle();
        assertEquals(Integer.valueOf(1), server.clicks.get("adsdktest.apk"));
        assertFalse(AdShowActivity.atPlaying);
    }

    @Test
    public void adsTurnedOffForAMonthBringNoAdUntilTurnedOn() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AdManager.setAdEnabled(host, false);
        shadowOf(getMainLooper()).idle();
        assertEquals("تا یک ماه آینده برای شما تبلیغ نمایش  داده نخواهد شد.", dialogMessage());
        assertNull(runConnectionService());

        AdManager.setAdEnabled(host, true);
        shadowOf(getMainLooper()).idle();
        assertEquals("نمایش تبلیغ برای شما فعال شد.", dialogMessage());
        assertTrue(runConnectionService() != null);
    }

    @Test
    public void noBackEndShowsTheFailureDialog() {
        server.stop();
        AdManager.setAdEnabled(Robolectric.buildActivity(Activity.class).setup().get(), false);
        shadowOf(getMainLooper()).idle();
        assertEquals("لطفا دسترسی خود به اینترنت را بررسی کرده و مجددا تلاش کنید", dialogMessage());
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
