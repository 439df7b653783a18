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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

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

    private static void change(Preferences settings, String key, Object value) {
        Preference preference = settings.findPreference(key);
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void savedSettingsAreReadAtStartAndChangesApplyAtOnce() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("radius", "1000")
                .putBoolean("map_icon", false).putBoolean("alert_always", true).putString("country", "fr").commit();
        MainActivity main = enterMain();
        SystemConfiguration conf = SystemConfiguration.getInstance(main);
        assertEquals(1000f, conf.getRadius(), 0);
        assertFalse(conf.isShowMapIcon());
        assertTrue(conf.alertOnRadar(radar("r", LAT, LNG, "SCDB_Ampel")));
        assertEquals("fr", conf.getCountryCode());
        assertFalse(conf.isUpdateAuto());

        main.findViewById(R.id.btn_footer_settings).performClick();
        Preferences settings = Robolectric.buildActivity(Preferences.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        change(settings, "radius", "250");
        change(settings, "map_icon", true);
        change(settings, "alert_always", false);
        change(settings, "country", "de");
        change(settings, "update_auto", true);
        change(settings, "ringtone", "content://media/internal/audio/media/7");
        change(settings, "language", "de");
        assertEquals(250f, conf.getRadius(), 0);
        assertTrue(conf.isShowMapIcon());
        assertFalse(conf.alertOnRadar(radar("r", LAT, LNG, "SCDB_Ampel")));
        assertEquals("de", conf.getCountryCode());
        assertTrue(conf.isUpdateAuto());
        assertEquals("content://media/internal/audio/media/7", conf.getRingtone().toString());
        assertEquals("de", conf.getLanguage());

        MainActivity returned = Robolectric.setupActivity(MainActivity.class);
        assertTrue(returned.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(returned).getNextStartedActivity().getComponent().getClassName());
        assertEquals("de", returned.getResources().getConfiguration().locale.getLanguage());

        settings.getPreferenceScreen().onItemClick(null, null, 7, 7);
        assertEquals(DownloadUpdatesActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOverlayServiceKeepsAlertsGoingAndItsIconBringsTheMainScreenBack() throws Exception {
        ActivityController<MainActivity> main = enterMainController(radar("A-6", LAT + 300 / 111195.0, LNG, "SCDB_90kmh"));
        main.pause();
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());

        ShadowSettings.setCanDrawOverlays(true);
        ServiceController<OverlayService> service = Robolectric.buildService(OverlayService.class, started).create();
        simulateLocation(location(0, 10f));
        assertEquals(1, shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().size());

        View icon = field(service.get(), "floatingIcon");
        icon.performClick();
        Intent back = shadowOf(service.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        main.resume();
        assertEquals(OverlayService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertNull(field(service.get(), "floatingIcon"));
    }
}
