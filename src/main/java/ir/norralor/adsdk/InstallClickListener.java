/*
 * Handles the install button of AdShowActivity. When the activity's filePath is a local file, it
 * opens the system installer right away. When the path still looks like a URL, it shows the
 * download progress layout and starts a FileDownloadTask, whose DownloadCallback repeats the
 * install steps once the file arrives. Either install path reports the click, restarts
 * ConnectionService and finishes the activity.
 */
package ir.norralor.adsdk;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.view.View;

final class InstallClickListener implements View.OnClickListener{
    /**
     * Package-visible so DownloadCallback can reach the activity after the download.
     */
    final AdShowActivity activity;
    private String fileName;

    InstallClickListener(AdShowActivity activity, String fileName) {
        this.activity = activity;
        this.fileName = fileName;

    }

    @Override
    public final void onClick(View view) {

        // A path whose text starts with "http" is treated as not yet downloaded; anything else is
        // taken as a file already on disk.
        if (!activity.filePath.toString().startsWith("http")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                // A FileProvider URI is used from Nougat on, since file URIs cannot leave an app
                // targeting N or higher; the authority must match the manifest's provider.
                intent.setData(FileProvider.getUriForFile(activity, activity.getPackageName() + ".adsdk.fileprovider", activity.filePath));
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
                // Reported after startActivity returns, so it counts the installer being opened,
                // not the package being installed.
                AdManager.reportClick(activity.getDeviceId(), activity);

                try {
                    ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0);
                    // This is the same service restart as on close: enqueueWork for apps targeting
                    // Oreo or later, startService otherwise.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appInfo.targetSdkVersion > Build.VERSION_CODES.N_MR1)
                        ConnectionService_.enqueueWork(activity, new Intent());
                    else {
                        Intent serviceIntent = new Intent(activity.getApplicationContext(), ConnectionService.class);
                        activity.startService(serviceIntent);
                    }
                } catch (Exception ignored) {

                }

                activity.finish();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(activity.filePath), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(intent);
                AdManager.reportClick(activity.getDeviceId(), activity);
                try {
                    ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0);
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
        } else {
            try {
                activity.rlDownloadPrg.setVisibility(View.VISIBLE);
                // No reference to the task is kept; results come back only through
                // DownloadCallback.
                new FileDownloadTask(activity.fileUrl, fileName, new DownloadCallback(this));
            } catch (Exception e) {
                // If the download cannot be started, the ad is treated as over: the service is
                // restarted and atPlaying cleared. The activity is not finished, and its progress
                // layout may stay visible.
                try {
                    ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && appInfo.targetSdkVersion > Build.VERSION_CODES.N_MR1)
                        ConnectionService_.enqueueWork(activity, new Intent());
                    else {
                        Intent serviceIntent = new Intent(activity.getApplicationContext(), ConnectionService.class);
                        activity.startService(serviceIntent);
                    }
                } catch (Exception ignored) {

                }
                AdShowActivity.atPlaying = false;
            }

        }

    }
}
