/*
 * Tests the ad screen's buttons through their view indexes: closing, installing after a download,
 * installing an APK already on /sdcard, and a failed download. Each install path must open the
 * package installer with a content Uri, report the click, enqueue the connection job again and
 * finish the screen.
 */
package ir.norralor.adsdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import okio.Okio;

import java.io.IOException;
import java.nio.file.Files;

public class AdShowActivityTest extends BackEndTest {

    @Test
    public void closeEndsPlayingAndStartsTheServiceForTheNextAd() {
        // View 2 is the close button.
        AdShowActivity ad = runConnectionService();
        adView(ad, 2).performClick();
        assertFalse(AdShowActivity.atPlaying);
        assertServiceStartedAgain();
        assertTrue(ad.isFinishing());
    }

    @Test
    public void installDownloadsTheApkThenOpensTheInstallerAndReportsTheClick() throws IOException {
        AdShowActivity ad = runConnectionService();
        // BackEndTest deleted /sdcard/adsdktest.apk, so filePath falls back to the url.
        assertTrue(ad.filePath.toString().startsWith("http"));
        adView(ad, 1).performClick();
        // The progress area shows as soon as install is clicked; idling then runs the download and
        // delivers its callbacks.
        assertEquals(View.VISIBLE, adView(ad, 3).getVisibility());
        shadowOf(getMainLooper()).idle();

        assertEquals(100, ad.downloadProgress);
        assertEquals("100%", ((TextView) ((android.view.ViewGroup) adView(ad, 3)).getChildAt(0)).getText().toString());
        assertArrayEquals(APK, Files.readAllBytes(SAVED_APK.toPath()));
        assertInstallerOpenedAndClickReported(ad);
    }

    @Test
    public void installOfAnAlreadyDownloadedApkOpensTheInstallerAtOnce() throws IOException {
        // Written before the screen opens, so onCreate finds the file and uses the /sdcard path.
        // No download starts, so the progress area stays hidden.
        Files.write(SAVED_APK.toPath(), APK);
        AdShowActivity ad = runConnectionService();
        assertEquals(SAVED_APK, ad.filePath);
        adView(ad, 1).performClick();
        assertEquals(View.GONE, adView(ad, 3).getVisibility());
        assertInstallerOpenedAndClickReported(ad);
    }

    @Test
    public void aFailedDownloadOpensNoInstaller() {
        AdShowActivity ad = runConnectionService();
        // The server answers 404 for a file that is not in its folder.
        ad.fileUrl = server.address() + "files/missing.apk";
        adView(ad, 1).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(SAVED_APK.exists());
    }

    /**
     * The installer intent must carry a content Uri whose stream yields the APK bytes. Idling
     * afterwards delivers the answer to the click report.
     */
    private void assertInstallerOpenedAndClickReported(AdShowActivity ad) throws IOException {
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertEquals("content", installer.getData().getScheme()); // a file:// Uri throws on Android 7+
        assertArrayEquals(APK, Okio.buffer(Okio.source(app.getContentResolver().openInputStream(installer.getData()))).readByteArray());
        shadowOf(getMainLooper()).idle();
        assertEquals(Integer.valueOf(1), server.clicks.get("adsdktest.apk"));
        assertServiceStartedAgain();
        assertTrue(ad.isFinishing());
    }

    /**
     * Exactly one pending job means the connection service was enqueued again for the next ad.
     */
    private void assertServiceStartedAgain() {
        assertEquals(1, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
    }
}
