/*
 * Builds an alert dialog from a title, message and icon kept in the fragment's arguments, and
 * passes cancellation on to an optional listener.
 */
package radar.gps.free.gratis.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import radar.gps.free.gratis.events.OnCancelDialogListener;

/**
 * A message with a title, an icon and an OK button. Cancelling it (back, or a touch outside) is
 * reported to the listener.
 */
public class InfoDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_ICON = "icon";

    private OnCancelDialogListener onCancelDialogListener;

    /**
     * The values go into the arguments bundle, so the system can rebuild the dialog from them when
     * it recreates the fragment.
     */
    public static InfoDialogFragment newInstance(String title, String message, @DrawableRes int icon) {
        InfoDialogFragment fragment = new InfoDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putInt(ARG_ICON, icon);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener lives only in this field, not in the arguments, so a fragment the system
     * recreates has none until it is set again.
     */
    public void setOnCancelDialogListner(OnCancelDialogListener listener) {
        this.onCancelDialogListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // OK has no click listener and only dismisses the dialog; that is not a cancel, so neither
        // onCancel nor the listener is reached.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setIcon(getArguments().getInt(ARG_ICON))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Nothing is reported when no listener was set.
        if (onCancelDialogListener != null) {
            onCancelDialogListener.onCancelDialog();
        }
    }
}
