/*
 * Shows the host side by printing rather than asserting: an activity that calls AdManager.init in
 * onCreate, the ad screen that the queued job opens, and the dialog after turning ads off.
 */
package ir.norralor.adsdk;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start, as a host app does it, with Robolectric as the host: mvn -q test -Dtest=ExampleHost
 * (BackEndTest starts the stub back end, sets adsdk.server and gives the device an ANDROID_ID).
 */
public class ExampleHost extends BackEndTest {

    /**
     * A host needs only this one call; init chooses the job or the plain service itself.
     */
    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AdManager.init(this);
        }
    }

    @Test
    public void hostStartsTheSdkAndTurnsAdsOff() {
        Activity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        AdShowActivity ad = runConnectionService(); // as Android runs the job that init enqueued
        System.out.println("ad screen: " + ((TextView) adView(ad, 0)).getText()
                + " [" + ((TextView) adView(ad, 1)).getText() + "] [" + ((TextView) adView(ad, 2)).getText() + "]");

        AdManager.setAdEnabled(host, false);
        // Delivers the "ads" answer so the dialog exists before it is read.
        shadowOf(getMainLooper()).idle();
        System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()
                + ": " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
