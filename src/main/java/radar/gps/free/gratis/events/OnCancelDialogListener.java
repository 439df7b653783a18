package radar.gps.free.gratis.events;

/**
 * Told when the user cancels a dialog.
 */
public interface OnCancelDialogListener {
    void onCancelDialog();
}
