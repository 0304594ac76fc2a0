/*
 * Dialog button listener that only dismisses the dialog and ignores the helper passed in.
 */
package ir.norralor.adsdk;

import android.content.DialogInterface;

class ConfirmDialogListener implements DialogInterface.OnClickListener {

    ConfirmDialogListener(AlertDialogHelper helper) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
