/*
 * A started service (onBind returns null) that forwards location fixes to the shared TrafficRadars
 * instance from onCreate to onDestroy, and may put a floating launcher icon over other apps.
 * Updates are requested only when TrafficRadars names a provider and fine location is granted. The
 * icon is added only when SystemConfiguration enables it and the overlay permission is held.
 * onDestroy undoes both, so the icon stays until the service is stopped.
 */
package radar.gps.free.gratis.services;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import radar.gps.free.gratis.MainActivity;
import radar.gps.free.gratis.model.TrafficRadars;
import radar.gps.free.gratis.preferences.AppConstants;
import radar.gps.free.gratis.preferences.SystemConfiguration;
import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;

/**
 * Runs while no screen of the app is in front: location updates keep reaching TrafficRadars so
 * that radar alerts go on, and with the map icon setting on, a floating icon brings the main
 * screen back.
 */
public class OverlayService extends Service {

    private LocationManager locationManager;
    private TrafficRadars tr;
    private View floatingIcon;

    /**
     * Each fix goes straight to TrafficRadars; provider and status changes are ignored.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            tr.setCurrentLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    @SuppressWarnings("MissingPermission")
    public void onCreate() {
        super.onCreate();
        tr = TrafficRadars.getInstance(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String provider = tr.getBestAvailableLocationProvider();
        // Without a provider or the permission, the service still runs, but TrafficRadars gets no
        // fixes from it.
        if (provider != null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(provider, AppConstants.UPDATES_MIN_TIME_INTERVAL,
                    AppConstants.UPDATES_MIN_DISTANCE_INTERVAL, locationListener);
        }
        // Before Android M the overlay permission is granted at install, so only later versions
        // ask Settings.canDrawOverlays; adding the view without that permission would throw.
        if (SystemConfiguration.getInstance(this).isShowMapIcon()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))) {
            showFloatingIcon();
        }
    }

    @SuppressWarnings("deprecation")
    private void showFloatingIcon() {
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.ic_launcher);
        icon.setContentDescription(getString(R.string.app_name));
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK;
                // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a
                // new one.
                startActivity(new Intent(OverlayService.this, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            }
        });
        // From Android O on, apps cannot use TYPE_PHONE for overlays and use
        // TYPE_APPLICATION_OVERLAY instead. FLAG_NOT_FOCUSABLE leaves key input to the app
        // underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Pinned to the top-start corner, which is top-left in left-to-right layouts.
        params.gravity = Gravity.TOP | Gravity.START;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(icon, params);
        floatingIcon = icon;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(locationListener);
        // floatingIcon is null when the icon was never added, so removeView is never called on a
        // view the window manager does not hold.
        if (floatingIcon != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(floatingIcon);
            floatingIcon = null;
        }
        super.onDestroy();
    }
}
