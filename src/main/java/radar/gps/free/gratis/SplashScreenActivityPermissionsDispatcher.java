/*
 * A single static pending request links the two entry points. The click path stores it and asks
 * the system, and the result path, fed by the activity's onRequestPermissionsResult, grants it
 * with the stored timeout or routes the denial to the never-ask or denied handler. The field is
 * cleared after each result for this request code.
 */
package radar.gps.free.gratis;

import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Gates launchMainActivity on ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION. It either calls it
 * directly or requests the permissions and resumes once the result arrives.
 */
final class SplashScreenActivityPermissionsDispatcher {
    /**
     * The request code matched in onRequestPermissionsResult; any other code is ignored.
     */
    private static final int REQUEST_LAUNCHMAINACTIVITY = 0;

    private static final String[] PERMISSION_LAUNCHMAINACTIVITY = new String[] {"android.permission.ACCESS_FINE_LOCATION","android.permission.ACCESS_COARSE_LOCATION"};

    /**
     * Only one pending request is held, so a second tap before the result arrives replaces the
     * first.
     */
    private static GrantableRequest PENDING_LAUNCHMAINACTIVITY;

    static void launchMainActivityWithPermissionCheck(@NonNull SplashScreenActivity target, long timeout) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_LAUNCHMAINACTIVITY)) {
            target.launchMainActivity(timeout);
        } else {
            // Stores the timeout so grant() can reuse it after the asynchronous system prompt.
            PENDING_LAUNCHMAINACTIVITY = new SplashScreenActivityLaunchMainActivityPermissionRequest(target, timeout);
            ActivityCompat.requestPermissions(target, PERMISSION_LAUNCHMAINACTIVITY, REQUEST_LAUNCHMAINACTIVITY);
        }
    }

    static void onRequestPermissionsResult(@NonNull SplashScreenActivity target, int requestCode, @NonNull int[] grantResults) {
        switch (requestCode) {
        case REQUEST_LAUNCHMAINACTIVITY:
            // Every requested entry must be granted to proceed.
            if (PermissionUtils.verifyPermissions(grantResults)) {
                if (PENDING_LAUNCHMAINACTIVITY != null) {
                    PENDING_LAUNCHMAINACTIVITY.grant();
                }
            } else {
                // After a denial, a false rationale flag means the user chose not to be asked
                // again, so the settings route is taken.
                if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_LAUNCHMAINACTIVITY)) {
                    target.showNeverAskForLocation();
                } else {
                    target.showDeniedForLocation();
                }
            }
            // Cleared after every result for this code so a stale request is never granted later.
            PENDING_LAUNCHMAINACTIVITY = null;
            break;
        default:
            break;
        }
    }

    private SplashScreenActivityPermissionsDispatcher() {
    }

    private static final class SplashScreenActivityLaunchMainActivityPermissionRequest implements GrantableRequest {
        /**
         * Weak so the static pending field does not keep a destroyed activity in memory; each
         * method below does nothing once it has been collected.
         */
        private final WeakReference<SplashScreenActivity> weakTarget;

        private final long timeout;

        private SplashScreenActivityLaunchMainActivityPermissionRequest(@NonNull SplashScreenActivity target, long timeout) {
            this.weakTarget = new WeakReference<SplashScreenActivity>(target);
            this.timeout = timeout;
        }

        @Override
        public void proceed() {
            SplashScreenActivity target = weakTarget.get();
            if (target == null) return;
            // Repeats the same request with the same code, so its result returns through
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(target, PERMISSION_LAUNCHMAINACTIVITY, REQUEST_LAUNCHMAINACTIVITY);
        }

        @Override
        public void cancel() {
            SplashScreenActivity target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForLocation();
        }

        @Override
        public void grant() {
            SplashScreenActivity target = weakTarget.get();
            if (target == null) return;
            target.launchMainActivity(timeout);
        }
    }
}
