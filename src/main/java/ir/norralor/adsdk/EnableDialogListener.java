/*
 * Adds nothing to ConfirmDialogListener, so its button only dismisses the dialog.
 */
package ir.norralor.adsdk;

final class EnableDialogListener extends ConfirmDialogListener {

    EnableDialogListener(AlertDialogHelper helper) {
        super(helper);
    }
}
