/*
 * Adds nothing to ConfirmDialogListener, so its button only dismisses the dialog.
 */
package ir.norralor.adsdk;

final class ErrorDialogListener extends ConfirmDialogListener {

    ErrorDialogListener(AlertDialogHelper helper) {
        super(helper);
    }
}
