/*
 * Keeps the radar list loaded from the database, the last location and the set of radars within
 * the configured radius, shared through one instance built on the application context. Each
 * setCurrentLocation compares every radar's distance with the radius, adding radars that enter the
 * set and removing those that leave; entering ones that conf.alertOnRadar accepts get a
 * notification and a broadcast carrying the radar id. The notification id is the radar id, which
 * is how leaving the range cancels the right one. distanceToRadar and everything built on it need
 * setCurrentLocation to have run first.
 */
package radar.gps.free.gratis.model;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import radar.gps.free.gratis.MainActivity;
import radar.gps.free.gratis.model.dao.Radar;
import radar.gps.free.gratis.preferences.AppConstants;
import radar.gps.free.gratis.preferences.SystemConfiguration;
import radar.gps.free.gratis.utils.ui.Utils;
import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;

/**
 * The radar engine: the loaded radars, the current location and the radars within the configured
 * radius of it. A radar that comes into range and passes SystemConfiguration.alertOnRadar gets a
 * notification and an ACTION_ALERT_CHANGE broadcast; one that leaves the range loses its
 * notification.
 */
public class TrafficRadars {

    private static final String CHANNEL_ID = "radar_alerts";

    private static TrafficRadars instance;

    private final Context context;
    private final SystemConfiguration conf;
    private final NotificationManager notificationManager;
    private List<Radar> radars = new ArrayList<>();
    /**
     * Radars now in range by id, in the order they entered; a radar stays here until a later
     * location puts it outside the radius.
     */
    private final Map<Integer, Radar> radarsInRange = new LinkedHashMap<>();
    private Location currentLocation;
    private float currentSpeed;

    public static synchronized TrafficRadars getInstance(Context context) {
        if (instance == null) {
            instance = new TrafficRadars(context.getApplicationContext());
        }
        return instance;
    }

    private TrafficRadars(Context context) {
        this.context = context;
        this.conf = SystemConfiguration.getInstance(context);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notif_channel_name), NotificationManager.IMPORTANCE_HIGH));
        }
    }

    /**
     * Loads every stored radar into memory.
     */
    public void loadRadars() {
        // Replaces the list wholesale; a fresh DBUtils is used, so the database must already have
        // been set up.
        radars = new DBUtils(context).getRadars();
    }

    public List<Radar> getRadars() {
        return radars;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentSpeed(float currentSpeed) {
        this.currentSpeed = currentSpeed;
    }

    /**
     * Moves to a new location and updates the radars in range, alerting on those that enter it.
     */
    public void setCurrentLocation(Location location) {
        currentLocation = location;
        for (Radar radar : radars) {
            // Example: with a 500 m radius, a radar 480 m away enters the range; a later fix 520 m
            // away makes it leave and cancels its notification.
            boolean inRange = distanceToRadar(radar) <= conf.getRadius();
            boolean wasInRange = radarsInRange.containsKey(radar.getId());
            if (inRange && !wasInRange) {
                // Recorded even when alertOnRadar refuses it, so that radar is not checked again
                // until it leaves and comes back.
                radarsInRange.put(radar.getId(), radar);
                if (conf.alertOnRadar(radar)) {
                    notifyRadar(radar);
                    Intent alert = new Intent(AppConstants.ACTION_ALERT_CHANGE);
                    // setPackage limits the broadcast to this app's own receivers.
                    alert.setPackage(context.getPackageName());
                    alert.putExtra(AppConstants.PARAM_RADAR_ID, radar.getId());
                    context.sendBroadcast(alert);
                }
            } else if (!inRange && wasInRange) {
                radarsInRange.remove(radar.getId());
                notificationManager.cancel(radar.getId());
            }
        }
    }

    private void notifyRadar(Radar radar) {
        Intent main = new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The radar id as request code gives each radar its own PendingIntent instead of all
        // sharing one.
        PendingIntent open = PendingIntent.getActivity(context, radar.getId(), main,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(radar.getIconResource())
                .setContentTitle(context.getString(radar.getTypeResource()))
                .setContentText(String.format(context.getString(R.string.txt_notif_format_distance_simple),
                        distanceToRadarString(distanceToRadar(radar))))
                .setContentIntent(open)
                .setAutoCancel(true);
        // Same id as the cancel in setCurrentLocation, so leaving the range removes this
        // notification; the text keeps the distance at the moment of the alert.
        notificationManager.notify(radar.getId(), builder.build());
    }

    public Radar getClosestRadarInRange() {
        Radar closest = null;
        for (Radar radar : radarsInRange.values()) {
            // Strict less-than keeps the earliest entered radar on ties; the result is null when
            // nothing is in range.
            if (closest == null || distanceToRadar(radar) < distanceToRadar(closest)) {
                closest = radar;
            }
        }
        return closest;
    }

    public Radar getRadarInRangeById(int id) {
        return radarsInRange.get(id);
    }

    public void removeAllRadarsinRange() {
        // After clearing, the next location alerts again on every radar still within the radius.
        radarsInRange.clear();
    }

    public void cancelAllNotifications() {
        // Reads the ids from radarsInRange, so it must run before removeAllRadarsinRange; the set
        // itself is left unchanged.
        for (Integer id : radarsInRange.keySet()) {
            notificationManager.cancel(id);
        }
    }

    /**
     * Metres from the current location to the radar.
     */
    public float distanceToRadar(Radar radar) {
        float[] result = new float[1];
        // distanceBetween writes the distance in metres into result[0]; currentLocation must
        // already be set.
        Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                radar.getPosition().latitude, radar.getPosition().longitude, result);
        return result[0];
    }

    /**
     * "850 m" below a kilometre, else kilometres to two decimals: "1.25 km".
     */
    public String distanceToRadarString(float metres) {
        if (metres < 1000) {
            // Metres are rounded to whole numbers: 850.4 gives "850 m".
            return Math.round(metres) + " m";
        }
        return Utils.roundFloat(metres / 1000, 2) + " km";
    }

    public void playAlertSound(Radar radar) {
        if (conf.isSoundEnabled()) {
            // getRingtone can return null, for instance when the ringtone can't be found, and then
            // nothing plays.
            Ringtone ringtone = RingtoneManager.getRingtone(context, conf.getRingtone());
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }

    /**
     * The spoken alert: the radar's type and distance and its limit when it has one, or that it
     * was passed.
     */
    public String getTextToSpeech(Context ctx, Radar radar, boolean entering) {
        if (!entering) {
            return ctx.getString(R.string.tts_radar_left);
        }
        String text = ctx.getString(R.string.tts_radar_ahead, ctx.getString(radar.getTypeResource()),
                distanceToRadarString(distanceToRadar(radar)));
        // The limit part is added only for a positive speed; Radar parses 50 from a type such as
        // SCDB_50kmh and gives 0 for generic types.
        if (radar.getSpeed() > 0) {
            text += ctx.getString(R.string.tts_radar_limit, radar.getSpeed());
        }
        return text;
    }

    /**
     * GPS when it is on, else the network provider, else null.
     */
    public String getBestAvailableLocationProvider() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        // Null when both providers are off, which callers must handle.
        return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
    }
}
