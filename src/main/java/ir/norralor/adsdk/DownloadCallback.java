/*
 * Receives events from FileDownloadTask for the APK fetched after an install click. Progress is
 * copied into the activity's downloadProgress and handed to runThread. A finished file opens the
 * system installer, reports the click through AdManager, restarts ConnectionService and closes the
 * activity. The activity is reached through the InstallClickListener passed in, so both work on
 * one AdShowActivity.
 */
package ir.norralor.adsdk;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

final class DownloadCallback implements FileDownloadTask.DownloadListener {
    /**
     * Starts true and only ever turns false; once onError has run, a later onFinished is ignored,
     * so no installer opens for a failed download.
     */
    private boolean active;
    private InstallClickListener clickListener;

    DownloadCallback(InstallClickListener clickListener) {
        this.clickListener = clickListener;
        active = true;
    }

    @Override
    public final void onFinished(File outputFile) {
        if (active) {
            // From Nougat on, a file URI handed to another app throws for apps targeting N or
            // higher, so the file is shared through FileProvider; the authority is the package
            // name plus ".adsdk.fileprovider" and must match a provider declared in the manifest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(FileProvider.getUriForFile(clickListener.activity, clickListener.activity.getPackageName() + ".adsdk.fileprovider", outputFile));
                // Lets the installer read the content URI without a broad storage permission.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                clickListener.activity.startActivity(intent);
                // The click is reported once the installer has been launched, whether or not the
                // user goes on to install.
                AdManager.reportClick(clickListener.activity.getDeviceId(), clickListener.activity);
                try {
                    ApplicationInfo appInfo = clickListener.activity.getPackageManager().getApplicationInfo(clickListener.activity.getPackageName(), 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appInfo.targetSdkVersion > Build.VERSION_CODES.N_MR1)
                        ConnectionService_.enqueueWork(clickListener.activity, new Intent());
                    else {
                        Intent serviceIntent = new Intent(clickListener.activity.getApplicationContext(), ConnectionService.class);
                        clickListener.activity.startService(serviceIntent);
                    }
                } catch (Exception ignored) {

                }

                clickListener.activity.finish();
            } else {
                // Older devices accept a plain file URI with the APK MIME type.
                Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                clickListener.activity.startActivity(intent);
                AdManager.reportClick(clickListener.activity.getDeviceId(), clickListener.activity);
                try {
                    ApplicationInfo appInfo = clickListener.activity.getPackageManager().getApplicationInfo(clickListener.activity.getPackageName(), 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appInfo.targetSdkVersion > Build.VERSION_CODES.N_MR1)
                        ConnectionService_.enqueueWork(clickListener.activity, new Intent());
                    else {
                        Intent serviceIntent = new Intent(clickListener.activity.getApplicationContext(), ConnectionService.class);
                        clickListener.activity.startService(serviceIntent);
                    }
                } catch (Exception ignored) {

                }

                clickListener.activity.finish();
            }
        }
    }

    @Override
    public final void onProgress(int progress) {
        // The value is stored exactly as FileDownloadTask reports it, with no range check.
        clickListener.activity.downloadProgress = progress;
        clickListener.activity.runThread();
    }

    @Override
    public final void onError(Exception e) {
        active = false;
    }
}
