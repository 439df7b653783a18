/*
 * Shows the settings screen from R.xml.preferences and passes each change to SystemConfiguration
 * as it happens. Because onPreferenceChange returns true, the activity also saves the new value in
 * the default shared preferences. The static getters read those same shared preferences with fixed
 * defaults, so they work without the activity. The language and country lists are filled from
 * SystemConfiguration and getCountryCode, so the screen shows the values in use.
 */
package radar.gps.free.gratis.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;

/**
 * The settings screen. Its values live in the default shared preferences, where
 * SystemConfiguration reads them at start through the static methods below; a change on the
 * screen also goes to SystemConfiguration at once. The language is kept by SystemConfiguration
 * itself.
 */
@SuppressWarnings("deprecation")
public class Preferences extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    /**
     * These keys must match those in R.xml.preferences: findPreference returns null for an unknown
     * key, and onCreate would then fail on it.
     */
    static final String KEY_RADIUS = "radius";
    static final String KEY_RINGTONE = "ringtone";
    static final String KEY_MAP_ICON = "map_icon";
    static final String KEY_ALERT_ALWAYS = "alert_always";
    static final String KEY_COUNTRY = "country";
    static final String KEY_UPDATE_AUTO = "update_auto";
    static final String KEY_LANGUAGE = "language";

    private SystemConfiguration conf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conf = SystemConfiguration.getInstance(this);
        addPreferencesFromResource(R.xml.preferences);
        ((ListPreference) findPreference(KEY_LANGUAGE)).setValue(conf.getLanguage());
        ((ListPreference) findPreference(KEY_COUNTRY)).setValue(getCountryCode(this));
        // Each preference listed here reports to onPreferenceChange; a key left out would still be
        // saved but would never reach SystemConfiguration.
        for (String key : new String[]{KEY_RADIUS, KEY_RINGTONE, KEY_MAP_ICON, KEY_ALERT_ALWAYS, KEY_COUNTRY,
                KEY_UPDATE_AUTO, KEY_LANGUAGE}) {
            findPreference(key).setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        switch (preference.getKey()) {
            case KEY_RADIUS:
                // List values arrive as strings, e.g. "1000" becomes 1000.0 metres; a non-number
                // would throw NumberFormatException here.
                conf.setRadius(Float.parseFloat((String) newValue));
                break;
            case KEY_RINGTONE:
                conf.setRingtone(Uri.parse((String) newValue));
                break;
            case KEY_MAP_ICON:
                conf.setShowMapIcon((Boolean) newValue);
                break;
            case KEY_ALERT_ALWAYS:
                conf.setAlertAlways((Boolean) newValue);
                break;
            case KEY_COUNTRY:
                conf.setCountryCode((String) newValue);
                break;
            case KEY_UPDATE_AUTO:
                conf.setUpdateAuto((Boolean) newValue);
                break;
            case KEY_LANGUAGE:
                conf.setLanguage((String) newValue);
                break;
        }
        // Returning true lets the preference store newValue; false would keep the old value both
        // on screen and in storage.
        return true;
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Alert radius in metres, 500 by default. */
    public static float getRadius(Context context) {
        // The radius is stored as a string, so it is parsed on every read.
        return Float.parseFloat(prefs(context).getString(KEY_RADIUS, "500"));
    }

    /** The alert sound, the default notification sound until one is chosen. */
    public static Uri getRingtone(Context context) {
        return Uri.parse(prefs(context).getString(KEY_RINGTONE, Settings.System.DEFAULT_NOTIFICATION_URI.toString()));
    }

    public static boolean isMapIconEnabled(Context context) {
        return prefs(context).getBoolean(KEY_MAP_ICON, true);
    }

    public static boolean alertAlways(Context context) {
        return prefs(context).getBoolean(KEY_ALERT_ALWAYS, false);
    }

    /** The chosen country, else the SIM's, else AppConstants.DEFAULT_COUNTRY_CODE. */
    public static String getCountryCode(Context context) {
        String country = prefs(context).getString(KEY_COUNTRY, SystemConfiguration.getDefaultCountryCode(context));
        // The fallback applies when both the stored value and the SystemConfiguration default are
        // empty; any other value is lowercased, so "ES" reads as "es".
        return TextUtils.isEmpty(country) ? AppConstants.DEFAULT_COUNTRY_CODE : country.toLowerCase();
    }

    public static boolean isUpdateAutoEnabled(Context context) {
        return prefs(context).getBoolean(KEY_UPDATE_AUTO, true);
    }
}
