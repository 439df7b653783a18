/*
 * Drives the main screen, the settings screen and the overlay service end to end. Saved
 * preferences must be read at startup, and changes made through each preference's change listener
 * must reach the shared SystemConfiguration at once. A language change makes the main screen
 * finish and start again in the new language, and the spoken alert follows that language. Pausing
 * the main screen starts OverlayService, which keeps alerting and brings the main screen back;
 * resuming the main screen stops the service again.
 */
package radar.gps.free.gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static radar.gps.free.gratis.AppTestSupport.*;

import android.app.NotificationManager;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

import radar.gps.free.gratis.model.dao.Radar;
import radar.gps.free.gratis.preferences.Preferences;
import radar.gps.free.gratis.preferences.SystemConfiguration;
import radar.gps.free.gratis.services.OverlayService;
import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndOverlayTest {

    @After
    public void tearDown() throws Exception {
        reset();
    }

    /**
     * Calls the preference's own change listener, as a user edit would, so the value reaches the
     * configuration only through the app's handling.
     */
    private static void change(Preferences settings, String key, Object value) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void savedSettingsAreReadAtStartAndChangesApplyAtOnce() {
        // These are written before the main screen starts, so the checks below show they were read
        // at startup; "radius" is stored as a string and read as a float.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("radius", "1000")
                .putBoolean("map_icon", false).putBoolean("alert_always", true).putString("country", "fr").commit();
        MainActivity main = enterMain();
        SystemConfiguration conf = SystemConfiguration.getInstance(main);
        assertEquals(1000f, conf.getRadius(), 0);
        assertFalse(conf.isShowMapIcon());
        assertTrue(conf.alertOnRadar(radar("r", LAT, LNG, "SCDB_Ampel")));
        assertEquals("fr", conf.getCountryCode());
        // update_auto was not written, so the default of off is expected.
        assertFalse(conf.isUpdateAuto());

        main.findViewById(R.id.btn_footer_settings).performClick();
        // The settings screen is built from the intent the footer button started.
        Preferences settings = Robolectric.buildActivity(Preferences.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        change(settings, "radius", "250");
        change(settings, "map_icon", true);
        change(settings, "alert_always", false);
        change(settings, "country", "de");
        change(settings, "update_auto", true);
        change(settings, "ringtone", "content://media/internal/audio/media/7");
        // The same conf instance reflects every change without a restart.
        assertEquals(250f, conf.getRadius(), 0);
        assertTrue(conf.isShowMapIcon());
        assertFalse(conf.alertOnRadar(radar("r", LAT, LNG, "SCDB_Ampel")));
        assertEquals("de", conf.getCountryCode());
        assertTrue(conf.isUpdateAuto());
        assertEquals("content://media/internal/audio/media/7", conf.getRingtone().toString());

        // Row 7 of the preference screen opens the updates screen.
        settings.getPreferenceScreen().onItemClick(null, null, 7, 7);
        assertEquals(DownloadUpdatesActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the settings from the main screen, chooses the language, and returns to a main screen. */
    private static ActivityController<MainActivity> chooseLanguage(ActivityController<MainActivity> main, String language) {
        main.get().findViewById(R.id.btn_footer_settings).performClick();
        Preferences settings = Robolectric.buildActivity(Preferences.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        change(settings, "language", language);
        // The pause and resume make the main screen notice the pending language change, so it
        // finishes and starts a fresh MainActivity; that new activity is built from the intent it
        // started.
        main.pause().resume();
        assertTrue(main.get().isFinishing());
        return Robolectric.buildActivity(MainActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
    }

    @Test
    public void aChosenLanguageShowsTheScreensAndTheSpokenAlertInItAndEnglishComesBack() {
        ActivityController<MainActivity> german = chooseLanguage(
                enterMainController(radar("A-6", LAT + 300 / 111195.0, LNG, "SCDB_90kmh")), "de");
        MainActivity main = german.get();
        assertEquals("Kein Blitzer in der Nähe", ((TextView) main.findViewById(R.id.txt_main_radar_status)).getText().toString());
        assertEquals("Einstellungen", main.findViewById(R.id.btn_footer_settings).getContentDescription());
        main.findViewById(R.id.btn_footer_settings).performClick();
        Preferences settings = Robolectric.buildActivity(Preferences.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        assertEquals("Sprache", settings.findPreference("language").getTitle());

        // German has to be marked available before the speech engine is ready, or German could not
        // be chosen as the speech language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        ShadowTextToSpeech tts = speechReady(main);
        simulateLocation(location(0, 10f));
        assertEquals("Fester Blitzer in 300 m, Tempolimit 90 Kilometer pro Stunde", tts.getLastSpokenText());
        assertEquals("de", tts.getCurrentLanguage().getLanguage());

        main = chooseLanguage(german, "en").get();
        // After switching back to English, the restarted screen shows the English status text.
        assertEquals("Radar ahead", ((TextView) main.findViewById(R.id.txt_main_radar_status)).getText().toString());
    }

    @Test
    public void theOverlayServiceKeepsAlertsGoingAndItsIconBringsTheMainScreenBack() throws Exception {
        ActivityController<MainActivity> main = enterMainController(radar("A-6", LAT + 300 / 111195.0, LNG, "SCDB_90kmh"));
        // Pausing the main screen is what starts the overlay service.
        main.pause();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());

        // Overlay permission is granted before the service is created, so the service can add its
        // floating icon.
        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class, started).create();
        simulateLocation(location(0, 10f));
        // One location fix near the radar makes the service post one notification.
        assertEquals(1, shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().size());

        // field() reads the service's private floatingIcon field.
        View icon = field(service.get(), "floatingIcon");
        icon.performClick();
        Intent back = shadowOf(service.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        main.resume();
        // Resuming the main screen stops the service. Destroying the service then clears its
        // floating icon.
        assertEquals(OverlayService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(field(service.get(), "floatingIcon"));
    }
}
