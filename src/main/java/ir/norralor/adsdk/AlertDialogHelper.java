/*
 * Acts as the callback for an ApiRequestTask and turns its outcome into one alert dialog. A
 * response whose text contains "success" in any case picks one of two confirmation messages by
 * adEnabled, while any other response or a failure shows the retry message. Each button gets its
 * own listener built with this helper. The builder goes into the shared static
 * AdManager.dialogBuilder, so each call replaces whatever builder was there.
 */
package ir.norralor.adsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

final class AlertDialogHelper implements ApiRequestTask.ApiCallback {
    private Context context;
    /**
     * Chooses between the two success messages; it is auto-unboxed, so a null value throws inside
     * the try and no dialog appears.
     */
    private Boolean adEnabled;

    AlertDialogHelper(Context context, Boolean adEnabled) {
        this.context = context;
        this.adEnabled = adEnabled;
    }

    @Override
    public final void onResult(String result) {
        try {
            // The Material alert theme is used only from Lollipop on, where it exists; older
            // devices get the default theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                AdManager.dialogBuilder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
            else
                AdManager.dialogBuilder = new AlertDialog.Builder(context);

            // The substring test ignores case, so "Success" or "SUCCESS: ok" both count; a null
            // result throws and is swallowed below.
            if (result.toLowerCase().contains("success")) {
                if (!adEnabled) {
                    AdManager.dialogBuilder.setTitle("پیغام").setMessage("تا یک ماه آینده برای شما تبلیغ نمایش  داده نخواهد شد.")
                            .setPositiveButton("باشه", new ConfirmDialogListener(this))
                            .show();
                } else {
                    AdManager.dialogBuilder.setTitle("پیغام").setMessage("نمایش تبلیغ برای شما فعال شد.")
                            .setPositiveButton("باشه", new EnableDialogListener(this))
                            .show();
                }
            } else {
                AdManager.dialogBuilder.setTitle("عملیات ناموفق").setMessage("لطفا دسترسی خود به اینترنت را بررسی کرده و مجددا تلاش کنید")
                        .setPositiveButton("باشه", new RetryDialogListener(this))
                        .show();
            }
        } catch (Exception e) {

        }

    }

    /**
     * A request that never produced a response gets the same message as a failed one, but with a
     * different button listener.
     */
    @Override
    public final void onFailure() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                AdManager.dialogBuilder = new AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert);
            else
                AdManager.dialogBuilder = new AlertDialog.Builder(context);

            AdManager.dialogBuilder.setTitle("عملیات ناموفق").setMessage("لطفا دسترسی خود به اینترنت را بررسی کرده و مجددا تلاش کنید")
                    .setPositiveButton("باشه", new ErrorDialogListener(this))
                    .show();
        } catch (Exception e) {

        }

    }
}
