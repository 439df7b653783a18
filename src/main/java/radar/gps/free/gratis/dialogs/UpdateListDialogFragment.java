/*
 * Shows the countries of the available updates as a multi-choice list and, on Download, hands the
 * ticked UpdateItems to a listener in list order. Ticks are tracked in a boolean array parallel to
 * the list, so index i of the array, of the shown names and of availableUpdates all refer to the
 * same update. Cancel goes through dialog.cancel(), so it reaches the same onCancel path as back
 * and a touch outside.
 */
package radar.gps.free.gratis.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

import radar.gps.free.gratis.events.OnCancelDialogListener;
import radar.gps.free.gratis.model.UpdateItem;
import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;

/**
 * Lets the user tick the country updates to download. Download hands the ticked ones (maybe none)
 * to the listener; Cancel, back or a touch outside tell the cancel listener.
 */
public class UpdateListDialogFragment extends DialogFragment {

    public interface OnUpdatesSelectedListener {
        void onUpdatesSelectedListener(ArrayList<UpdateItem> updates);
    }

    /**
     * Starts empty, so a dialog shown without setAvailableUpdates lists no countries; the list,
     * like both listeners, is held only in fields and not in the arguments.
     */
    private ArrayList<UpdateItem> availableUpdates = new ArrayList<>();
    private OnUpdatesSelectedListener onUpdatesSelectedListener;
    private OnCancelDialogListener onCancelDialogListener;

    public void setAvailableUpdates(ArrayList<UpdateItem> availableUpdates) {
        this.availableUpdates = availableUpdates;
    }

    public void setOnUpdatesSelectedListener(OnUpdatesSelectedListener listener) {
        this.onUpdatesSelectedListener = listener;
    }

    public void setOnCancelDialogListener(OnCancelDialogListener listener) {
        this.onCancelDialogListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Names are copied in order, so the dialog's item positions match the indexes of
        // availableUpdates.
        String[] countries = new String[availableUpdates.size()];
        for (int i = 0; i < countries.length; i++) {
            countries[i] = availableUpdates.get(i).getCountry();
        }
        // Every entry starts unticked, and the array is made anew with each dialog, so ticks from
        // an earlier dialog are not kept.
        final boolean[] checked = new boolean[countries.length];
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.txt_updates_available)
                .setMultiChoiceItems(countries, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.btn_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Example: with Spain, France and Italy listed and items 0 and 2 ticked,
                        // the listener gets the Spain and Italy items; with nothing ticked it
                        // still gets an empty list.
                        ArrayList<UpdateItem> selected = new ArrayList<>();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                selected.add(availableUpdates.get(i));
                            }
                        }
                        if (onUpdatesSelectedListener != null) {
                            onUpdatesSelectedListener.onUpdatesSelectedListener(selected);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // cancel() rather than dismiss(), so onCancel runs and the cancel listener
                        // is told.
                        dialog.cancel();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (onCancelDialogListener != null) {
            onCancelDialogListener.onCancelDialog();
        }
    }
}
