/*
 * Base class for the SDK tests. Before each test it serves one ad file from a temporary folder,
 * fixes the device id, resets static state that earlier tests may have left, and deletes any saved
 * APK; afterwards it stops the server. Its helpers run the connection job directly and open
 * whatever ad screen that job started, so a test can walk the whole flow on the main looper.
 */
package ir.norralor.adsdk;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import stubs.AdServer;

/** Starts the stub back end, points the SDK at it and gives the device an ANDROID_ID. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackEndTest {
    static final String DEVICE = "5f3c2a1b9d8e7f60";
    /**
     * This is where a download of adsdktest.apk is saved, as FileDownloadTaskTest checks. It is
     * deleted before and after each test so no download carries over.
     */
    static final File SAVED_APK = new File("/sdcard/adsdktest.apk");
    /**
     * 50000 bytes from a fixed seed: the same on every run and, unlike a zero-filled file of the
     * same size, told apart by byte comparisons.
     */
    static final byte[] APK = new byte[50000];

    static {
        new Random(1).nextBytes(APK);
    }

    @Rule
    public final TemporaryFolder apkFolder = new TemporaryFolder();
    AdServer server;
    Application app;

    @Before
    public void startBackEnd() throws IOException {
        // Named adsdktest.apk, so the server's only ad has the text "adsdktest" and the url
        // files/adsdktest.apk.
        Files.write(apkFolder.newFile(SAVED_APK.getName()).toPath(), APK);
        // Port 0 picks a free port; the property must be set before the SDK makes any request.
        server = new AdServer(0, apkFolder.getRoot());
        System.setProperty("adsdk.server", server.address());
        app = RuntimeEnvironment.getApplication();
        // AdManager.deviceId reads this value, so every request carries DEVICE.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // each AsyncTask runs where it is executed
        // An earlier test may have left this static flag true, which would block every ad.
        AdShowActivity.atPlaying = false;
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear(); // holds an earlier test's JobScheduler
        SAVED_APK.delete();
    }

    @After
    public void stopBackEnd() {
        server.stop();
        SAVED_APK.delete();
    }

    /** Runs the connection service as Android would, then opens the ad screen that it started, if any. */
    AdShowActivity runConnectionService() {
        // Calls onHandleWork directly instead of waiting for JobScheduler, so the ad request runs
        // at once.
        Robolectric.buildService(ConnectionService_.class).create().get().onHandleWork(new Intent());
        return openStartedAd();
    }

    /** The ad screen's views: its text, the install button, the close button and the download progress. */
    static View adView(AdShowActivity ad, int index) {
        return ((ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
    }

    AdShowActivity openStartedAd() {
        // Idling first lets the posted answer reach requestAd's callback. getNextStartedActivity
        // consumes the intent, so each started screen is returned only once.
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : Robolectric.buildActivity(AdShowActivity.class, started).setup().get();
    }
}
