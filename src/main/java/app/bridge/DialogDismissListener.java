/*
 * Dialog button handler that closes the dialog whichever button was pressed.
 */
package app.bridge;

public final class DialogDismissListener implements android.content.DialogInterface.OnClickListener {
    @Override
    public void onClick(android.content.DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
