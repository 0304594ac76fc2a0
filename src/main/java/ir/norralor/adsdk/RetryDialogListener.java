/*
 * Adds nothing to ConfirmDialogListener, so its button only dismisses the dialog.
 */
package ir.norralor.adsdk;

final class RetryDialogListener extends ConfirmDialogListener {

    RetryDialogListener(AlertDialogHelper helper) {
        super(helper);
    }
}
