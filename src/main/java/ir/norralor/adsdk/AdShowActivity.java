/*
 * Builds the ad screen in code from the intent that requestAd sends: the ad text, an install
 * button, a close button and a hidden progress area, in that order. The tests reach these views by
 * that index. The screen marks atPlaying so no second ad opens, and it works out where the APK
 * behind the url would be saved. Its fields and runThread are package-private, so other classes of
 * the package can use them.
 */
package ir.norralor.adsdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

public class AdShowActivity extends Activity {
    static boolean atPlaying;
    File filePath;
    String fileUrl;
    View rlDownloadPrg;
    int downloadProgress;
    private TextView progressText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that AdManager refuses further ads from now on. The flag is static, so it
        // stays true across instances until other code clears it.
        atPlaying = true;
        fileUrl = getIntent().getStringExtra("url");
        String extension = FileDownloadTask.extension(fileUrl);
        // Takes the last path segment without its extension: for ".../files/adsdktest.apk" with an
        // extension of ".apk" this gives "adsdktest". A url without '/' makes lastIndexOf return
        // -1, so the name starts at index 0.
        String fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1, fileUrl.length() - extension.length());
        filePath = new File("/sdcard/", fileName + extension); // where FileDownloadTask saves it
        // When the file is not yet downloaded, filePath holds the url itself as a path, which the
        // tests see as starting with "http".
        if (!filePath.exists())
            filePath = new File(fileUrl);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("text"));
        layout.addView(text);
        Button install = new Button(this);
        install.setText("نصب");
        install.setOnClickListener(new InstallClickListener(this, fileName));
        layout.addView(install);
        Button close = new Button(this);
        close.setText("بستن");
        close.setOnClickListener(new CloseAdClickListener(this));
        layout.addView(close);
        // Stays hidden until an install starts a download; it is kept in rlDownloadPrg so it can
        // be shown later.
        RelativeLayout progressLayout = new RelativeLayout(this);
        progressText = new TextView(this);
        progressLayout.addView(progressText);
        progressLayout.setVisibility(View.GONE);
        layout.addView(progressLayout);
        rlDownloadPrg = progressLayout;
        setContentView(layout);
    }

    String getDeviceId() {
        return AdManager.deviceId(this);
    }

    /**
     * Posts to the UI thread because setText must run there, so this may be called from any
     * thread. It shows whatever downloadProgress holds when the runnable runs.
     */
    void runThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressText.setText(downloadProgress + "%");
            }
        });
    }
}
