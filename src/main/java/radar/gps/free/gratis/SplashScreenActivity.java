/*
 * Shows the entry screen. onCreate loads the configuration, prepares the database and radar data,
 * applies the chosen language and builds an interstitial ad manager. If automatic updates are on,
 * it then downloads the update list and offers it in a dialog. The start button is made visible
 * once that flow ends by any route: updates off, none found, dialog cancelled, nothing selected,
 * download finished or any error. Tapping the button goes through
 * SplashScreenActivityPermissionsDispatcher, which calls launchMainActivity only once both
 * location permissions are held; that shows an interstitial, then loads radars and opens
 * MainActivity. The overlay service runs while this screen is paused, and resuming stops it.
 */
package radar.gps.free.gratis;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;

import com.sybefen.ads.AdManager;

import java.io.IOException;
import java.util.ArrayList;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.RuntimePermissions;

import radar.gps.free.gratis.dialogs.UpdateListDialogFragment;
import radar.gps.free.gratis.events.OnCancelDialogListener;
import radar.gps.free.gratis.model.DBUtils;
import radar.gps.free.gratis.model.TrafficRadars;
import radar.gps.free.gratis.model.UpdateItem;
import radar.gps.free.gratis.moreapps.BaseCustomLoaderTask;
import radar.gps.free.gratis.preferences.SystemConfiguration;
import radar.gps.free.gratis.remote.CountryDataLoaderTask;
import radar.gps.free.gratis.remote.UpdateDownloaderTask;
import radar.gps.free.gratis.services.OverlayService;

import timber.log.Timber;

/**
 * Pairs with SplashScreenActivityPermissionsDispatcher, which calls the methods annotated below
 * for the two location permissions.
 */
@RuntimePermissions
public class SplashScreenActivity extends AppCompatActivity {

    /**
     * Tags under which MyApplication holds pending requests; onDestroy cancels both so none
     * outlives the screen.
     */
    private static final String TAG_TASK_CHECK_UPDATE = "task_check_update";
    private static final String TAG_TASK_PERFORM_UPDATE = "task_perform_update";
    private final String TAG = "SplashScreenActivity";
    private Button btStart;
    private SystemConfiguration conf;
    private DBUtils helper;

    private TrafficRadars tr;

    private CountryDataLoaderTask taskCountryDataLoader;
    /**
     * Kept in a field so onDestroy can cancel a still-running update check.
     */
    private UpdateDownloaderTask taskDownloadUpdates;

    private AdManager mAdManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because requesting a window feature after content has
        // been set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Carga de la información de configuración
        conf = SystemConfiguration.getInstance(this);

        // Creación de la base de datos
        helper = new DBUtils(this);
        // On IOException the error is only logged.
        try {
            helper.setupDatabase();
        } catch (IOException e) {
            Timber.e(e);
        }
        // Obtained even if database setup failed above; radars are only loaded later, in
        // launchMainActivity.
        tr = TrafficRadars.getInstance(this);

        // Cambio de idioma si es necesario
        // Runs before setContentView, so the layout is inflated after any language change.
        conf.changeApplicationLanguage();

        setContentView(R.layout.activity_splash);

        // Load Ad Manager
        mAdManager = new AdManager.AdManagerBuilder(this)
                .enableInterstitialsWithUnitId(R.string.INTERSTITIAL_UNIT_ID)
                .build();

        // Interstitials are enabled here so launchMainActivity can show one before leaving this
        // screen.
        mAdManager.initializeAds();

        btStart = (Button) findViewById(R.id.btEnter);
        btStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A timeout of 0 posts the MainActivity start with no extra delay once the ad step
                // ends; the call may instead ask for permissions and resume through
                // onRequestPermissionsResult.
                SplashScreenActivityPermissionsDispatcher.launchMainActivityWithPermissionCheck(SplashScreenActivity.this, 0);
            }
        });

        // Runs last in onCreate, after btStart is bound, because every branch of checkUpdates ends
        // by touching btStart.
        checkUpdates();
    }

    private void checkUpdates() {
        // With automatic updates off, the button appears at once.
        if (conf.isUpdateAuto()) {
            taskDownloadUpdates = new UpdateDownloaderTask(SplashScreenActivity.this);
            taskDownloadUpdates.setShowDialog(false);
            taskDownloadUpdates
                    .setOnOperationPerformedListener(new BaseCustomLoaderTask.OnOperationPerformedListener<ArrayList<UpdateItem>>() {

                        @Override
                        public void onOperationPerformed(
                                ArrayList<UpdateItem> result) {
                            // An empty list skips the dialog and shows the button directly.
                            if (result.size() > 0) {
                                UpdateListDialogFragment dialog = new UpdateListDialogFragment();

                                dialog.setAvailableUpdates(result);

                                dialog.setOnUpdatesSelectedListener(new UpdateListDialogFragment.OnUpdatesSelectedListener() {

                                    @Override
                                    public void onUpdatesSelectedListener(
                                            ArrayList<UpdateItem> updates) {
                                        // The user may confirm with nothing chosen; that case only
                                        // shows the button.
                                        if (updates.size() > 0) {
                                            taskCountryDataLoader = new CountryDataLoaderTask(SplashScreenActivity.this);
                                            taskCountryDataLoader.setDialogMessage(R.string.async_downloading_updates);
                                            taskCountryDataLoader.setOnOperationPerformedListener(new BaseCustomLoaderTask.OnOperationPerformedListener<Void>() {

                                                @Override
                                                public void onOperationPerformed(Void result) {
                                                    btStart.setVisibility(View.VISIBLE);
                                                }
                                            });
                                            taskCountryDataLoader.setOnLoaderErrorListener(new BaseCustomLoaderTask.OnLoaderErrorListener() {

                                                @Override
                                                public void onLoaderError(String errorMessage) {
                                                    Toast.makeText(SplashScreenActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                                                    btStart.setVisibility(View.VISIBLE);
                                                }
                                            });

                                            // execute takes UpdateItem varargs, so the selection
                                            // is copied into an array; for example, three
                                            // selections fill items[0] to items[2].
                                            UpdateItem[] items = new UpdateItem[updates.size()];
                                            for (int i = 0; i < updates.size(); i++) {
                                                items[i] = updates.get(i);
                                            }
                                            taskCountryDataLoader.execute(items);
                                        } else {
                                            btStart.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });

                                // Dismissing the dialog without choosing still lets the user
                                // continue.
                                dialog.setOnCancelDialogListener(new OnCancelDialogListener() {

                                    @Override
                                    public void onCancelDialog() {
                                        btStart.setVisibility(View.VISIBLE);
                                    }
                                });
                                // The fragment tag is the dialog's class name.
                                dialog.show(getSupportFragmentManager(), UpdateListDialogFragment.class.getName());
                            } else {
                                btStart.setVisibility(View.VISIBLE);
                            }
                        }
                    });

            taskDownloadUpdates.setOnLoaderErrorListener(new BaseCustomLoaderTask.OnLoaderErrorListener() {

                @Override
                public void onLoaderError(String errorMessage) {
                    // Errors from the check are only logged, whereas download errors above are
                    // shown as a toast.
                    Log.e(TAG, errorMessage);
                    btStart.setVisibility(View.VISIBLE);
                }
            });
            // Returns at once; the listeners above fire when the task reports back.
            taskDownloadUpdates.execute((Void) null);
            Log.e("elKsa", "Task execution requested");
        } else {
            btStart.setVisibility(View.VISIBLE);
        }
    }

    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void showDeniedForLocation() {
        Toast.makeText(this, R.string.mandatory_permission,
                Toast.LENGTH_SHORT).show();
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void showNeverAskForLocation() {
        Toast.makeText(this, R.string.mandatory_permission,
                Toast.LENGTH_SHORT).show();

        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        // Started whenever this screen leaves the foreground, including when MainActivity opens
        // over it, and stopped again in onResume.
        startService(new Intent(this, OverlayService.class));
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        MyApplication.getInstance().cancelpendingRequests(TAG_TASK_CHECK_UPDATE);
        MyApplication.getInstance().cancelpendingRequests(TAG_TASK_PERFORM_UPDATE);
        if (taskDownloadUpdates != null) {
            taskDownloadUpdates.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        stopService(new Intent(SplashScreenActivity.this, OverlayService.class));

        // The flag is cleared before finishing so a later resume of another instance does not
        // close at once.
        if (conf.isCloseMain()) {
            conf.setCloseMain(false);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so the dispatcher can launch or run the denial handling.
        SplashScreenActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void launchMainActivity(final long timeout) {
        mAdManager.displayInterstitial(1.0, false, new AdManager.InterstitialAction() {

            @Override
            public void doAfterInterstitialAction() {
                // Handler() binds to the looper of the thread running this callback.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        tr.loadRadars();
                        startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
                    }
                }, timeout);
            }
        });
    }
}
