/*
 * Checks Google Play services on the device and, when they are missing or unusable, explains why
 * in an InfoDialogFragment.
 */
package radar.gps.free.gratis.utils.ui;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import radar.gps.free.gratis.dialogs.InfoDialogFragment;
import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;

/**
 * Checks for Google Play services, which the map's location needs.
 */
public class LocationUtils {

    private static final String TAG_ERROR_DIALOG = "play_services_error";

    /**
     * True when Google Play services are available; otherwise shows why and returns false.
     */
    public static boolean servicesConnected(Activity activity, FragmentManager fm) {
        // Any result but SUCCESS, such as a version that needs an update, leads to the dialog with
        // that numeric code.
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        showErrorDialog(activity, fm, resultCode);
        return false;
    }

    public static void showErrorDialog(Activity activity, FragmentManager fm, int errorCode) {
        // The error code is formatted into the message string, and the fixed tag lets a shown
        // dialog be found again through the FragmentManager.
        InfoDialogFragment.newInstance(activity.getString(R.string.error_play_services_title),
                activity.getString(R.string.error_play_services_message, errorCode),
                android.R.drawable.ic_dialog_alert).show(fm, TAG_ERROR_DIALOG);
    }
}
