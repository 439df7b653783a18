/*
 * Holds the app's user settings in one shared instance, backed by a private preferences file named
 * after the package, plus static helpers for the home-screen shortcut and the SIM country. The
 * constructor loads language and sound from that file and the other settings through Preferences;
 * later changes live in memory, and only sound and language are written back. It also records
 * per-country update metadata under keys built from the country code plus a suffix.
 * getAvailableUpdates compares that stored metadata with a fresh list to decide which countries
 * need downloading.
 */
package radar.gps.free.gratis.preferences;

import static radar.gps.free.gratis.preferences.AppConstants.*;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;

import java.util.ArrayList;
import java.util.Locale;

import radar.gps.free.gratis.SplashScreenActivity;
import radar.gps.free.gratis.model.UpdateItem;
import radar.gps.free.gratis.model.dao.Radar;

public class SystemConfiguration {
	/**
	 * Created on the first getInstance call; the Context given then is kept for the life of the
	 * instance, and contexts passed later are ignored.
	 */
	private static SystemConfiguration instance;
	
	/**
	 * Private file named after the package, separate from the default shared preferences that hold
	 * the shortcut flag.
	 */
	private SharedPreferences prefs;
	
	private boolean soundEnabled;
	private boolean showMapIcon;
	private boolean alertAlways;
	private boolean closeMain;

	private String language;
	private boolean pendingLanguageChange;
	/**
	 * Never loaded in the constructor, so it starts false and speedRingtone starts null until a
	 * setter runs.
	 */
	private boolean speedRingtoneEnabled;
	
	private Uri speedRingtone;

	private String countryCode;
	private boolean updateAuto;
	
	private Context context;
	private Uri ringtone;
	private float radius;
	
	public static SystemConfiguration getInstance(Context context) {
		if (null == instance) {
			instance = new SystemConfiguration(context);
		}
		return instance;
	}
	
	private SystemConfiguration(Context context) {
		this.context = context;
		prefs = this.context.getSharedPreferences(this.context.getPackageName(), Context.MODE_PRIVATE);
		
		// Falls back to the device locale's language code when no language has been saved yet.
		this.language = prefs.getString(LANGUAGE, SystemConfiguration.getDefaultLanguage());
		this.radius = Preferences.getRadius(context);
		this.ringtone = Preferences.getRingtone(context);
		this.pendingLanguageChange = false;
		// Sound is on by default until the user turns it off.
		this.soundEnabled = prefs.getBoolean(SOUND_ENABLED, true);
		this.showMapIcon = Preferences.isMapIconEnabled(context);
		this.alertAlways = Preferences.alertAlways(context);
		this.countryCode = Preferences.getCountryCode(context);
		this.updateAuto = Preferences.isUpdateAutoEnabled(context);
		this.closeMain = false;
	}

	public boolean alertOnRadar(Radar r) {
		// With alertAlways set, every radar triggers an alert; otherwise type ids 1, 2 and 3 are
		// excluded, so a radar of type 4 returns true and one of type 2 returns false.
		if (this.alertAlways) {
			return true;
		} else {
			return (r.getTypeRadarId() != 1 && r.getTypeRadarId() != 2 && r.getTypeRadarId() != 3);
		}
	}

	// Getters & Setters
	public boolean isCloseMain() {
		return closeMain;
	}

	public void setCloseMain(boolean closeMain) {
		this.closeMain = closeMain;
	}

	public boolean isUpdateAuto() {
		return updateAuto;
	}

	public void setUpdateAuto(boolean updateAuto) {
		this.updateAuto = updateAuto;
	}

	public void setAlertAlways(boolean alertAlways) {
		this.alertAlways = alertAlways;
	}
	
	public boolean isSpeedRingtoneEnabled() {
		return speedRingtoneEnabled;
	}
	
	public void setSpeedRingtoneEnabled(boolean ringtoneEnabled) {
		this.speedRingtoneEnabled = ringtoneEnabled;
	}
	
	public Uri getSpeedRingtone() {
		return speedRingtone;
	}
	
	public void setSpeedRingtone(Uri ringtone) {
		this.speedRingtone = ringtone;
	}

	public boolean isPendingLanguageChange() {
		return pendingLanguageChange;
	}

	public void setPendingLanguageChange(boolean pendingLanguageChange) {
		this.pendingLanguageChange = pendingLanguageChange;
	}

	public boolean isShowMapIcon() {
		return showMapIcon;
	}

	public void setShowMapIcon(boolean showMapIcon) {
		this.showMapIcon = showMapIcon;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public Uri getRingtone() {
		return ringtone;
	}

	public void setRingtone(Uri ringtone) {
		this.ringtone = ringtone;
	}
	
	public void toggleSound() {
		// The first call flips and persists the flag; the second passes the value it now holds, so
		// the guard in setSoundEnabled leaves everything unchanged.
		setSoundEnabled(!soundEnabled);
		setSoundEnabled(soundEnabled);
	}
	
	public boolean isSoundEnabled() {
		return soundEnabled;
	}
	
	private void setSoundEnabled(boolean soundEnabled) {
		// Writes to the preferences file only when the value actually changes.
		if (this.soundEnabled != soundEnabled) {
			this.soundEnabled = soundEnabled;
			Editor editor = prefs.edit();
			editor.putBoolean(SOUND_ENABLED, this.soundEnabled);
			editor.commit();
		}
	}
	
	/**
	 * Devuelve si el acceso directo del asistente ha sido instalado o no.
	 * @param ctx
	 */
	public static boolean isHomeScreenShortcutInstalled(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean(HOME_SCREEN_SHORTCUT_ADDED, false);
	}
	
	/**
	 * Se asigna que se ha creado el acceso directo al home screen
	 * @param ctx
	 */
	private static void setHomeScreenShortcutInstalled(Context ctx) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		Editor ed = sp.edit();
		ed.putBoolean(HOME_SCREEN_SHORTCUT_ADDED, true);
		ed.commit();
	}
	
	public static void addShortcut(Context ctx) {

		Intent shortcutIntent = new Intent(ctx, SplashScreenActivity.class);
		shortcutIntent.setAction(Intent.ACTION_MAIN);

		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				ctx.getString(R.string.app_name));
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(ctx, R.drawable.ic_launcher));

		// Broadcast action read by the launcher to create the icon; the flag is set right after
		// sending, without any confirmation that the launcher added it.
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		ctx.sendBroadcast(addIntent);
		setHomeScreenShortcutInstalled(ctx);
	}

	/**
	 * Devuelve el enlace de la aplicacion.
	 */
	public String getMarketLink() {
		return "https://play.google.com/store/apps/details?id=" + context.getPackageName(); 
	}
	
	/**
	 * Devuelve el idioma por defecto del sistema
	 */
	private static String getDefaultLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	public String getLanguage() {
		return language;
	}
	
	/**
	 * Abre la aplicacion en la Tienda del dispositivo.
	 */
	public void showInPlayStore() {
		final String appPackageName = context.getPackageName(); // gets the package name of package
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		} catch (ActivityNotFoundException anfe) {
			// Retries with an http URL when no activity accepts the https one; an
			// ActivityNotFoundException from this second call is not caught.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	/**
	 * Cambia el Locale.default a #language;
	 */
	public void changeApplicationLanguage() {
		// Uses the language stored by setLanguage, so call that first; it changes the JVM default
		// locale and the resources of the stored context.
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
	    context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}
	
	public void setLanguage(String language) {
		// Same-language calls do nothing; a real change is saved and marks pendingLanguageChange
		// so callers know the locale has not been applied yet.
		if (!this.language.equals(language)) {
			this.language = language;
			Editor editor = prefs.edit();
			editor.putString(LANGUAGE, language);
			editor.commit();
			this.pendingLanguageChange = true;
		}
	}
	
	/**
	 * Devuelve si hay conexion a internet.
	 */
    public boolean isConnectedToInternet() {
        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null) {
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            if (info != null) {
                // Does not stop at the first match: the result is true if any network reports
                // CONNECTED, and false when the manager or its list is null.
                for (int i = 0; i < info.length ; i++) {
                    if (info[i].getState() == State.CONNECTED){
                        connected = true;
                    }
                }
            }
        }
        return connected;
    }

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	
	public static String getDefaultCountryCode(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Reads the ISO country code of the SIM through TelephonyManager.
		return tm.getSimCountryIso();
	}

	public void saveCountryMetadata(UpdateItem cm) {
		Editor editor = prefs.edit();

		// Keys are the country code plus a suffix, so code "es" stores its name under
		// "es_suffix_country".
		editor.putString(cm.getCountryCode() + SUFFIX_COUNTRY, cm.getCountry());
		editor.putString(cm.getCountryCode() + SUFFIX_URL, cm.getUrl());
		editor.putLong(cm.getCountryCode() + SUFFIX_DATE, cm.getDateUpdated());
		editor.commit();
	}

	public void updateCountryMetadata(UpdateItem cm) {
		// Writes only URL and date, leaving any stored country name in place.
		Editor editor = prefs.edit();
		editor.putString(cm.getCountryCode() + SUFFIX_URL, cm.getUrl());
		editor.putLong(cm.getCountryCode() + SUFFIX_DATE, cm.getDateUpdated());
		editor.commit();
	}

	public UpdateItem getSavedCountryMetadata(String countryCode) {
		UpdateItem cm;
		String countryString = prefs.getString(countryCode + SUFFIX_COUNTRY, null);

		// The country-name key alone decides whether metadata exists, so a code that only has a
		// URL and date stored still returns null.
		if (countryString != null) {
			String url = prefs.getString(countryCode + SUFFIX_URL, null);
			// A missing date reads as 0, which makes any later offered date count as newer.
			long date = prefs.getLong(countryCode + SUFFIX_DATE, 0);

			cm = new UpdateItem(url, countryString, countryCode, date);
		} else {
			cm = null;
		}

		return cm;
	}

	/**
	 * Devuelve los paises sin datos guardados o con una fecha de actualizacion mas reciente.
	 */
	public ArrayList<UpdateItem> getAvailableUpdates(ArrayList<UpdateItem> countryList) {
		ArrayList<UpdateItem> lista = new ArrayList<UpdateItem>();
		
		for (UpdateItem ui : countryList) {
			UpdateItem geo = getSavedCountryMetadata(ui.getCountryCode());
			
			// Offered date 150 against stored 100 is added, an equal date is skipped, and a
			// country with no saved name is always added.
			if (geo == null || ui.getDateUpdated() > geo.getDateUpdated()) {
				lista.add(ui);
			}
		}
		
		return lista;
	}
}
