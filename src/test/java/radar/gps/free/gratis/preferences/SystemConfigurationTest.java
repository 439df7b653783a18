/*
 * Unit tests of SystemConfiguration taken one behaviour at a time: the language and sound
 * settings, saved country metadata and the filtering of the update index, the alert rule per radar
 * type, the network check, the store link and the home-screen shortcut. Every test gets the
 * singleton through conf(), and after each test the app's test support reset() is called, so state
 * comes back only from what was stored. The store-link and shortcut tests read the results from
 * Robolectric shadows of the intents that were started or broadcast.
 */
package radar.gps.free.gratis.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import radar.gps.free.gratis.SplashScreenActivity;
import radar.gps.free.gratis.model.UpdateItem;
import radar.gps.free.gratis.model.dao.Radar;

@RunWith(RobolectricTestRunner.class)
public class SystemConfigurationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        resetSingletons();
    }

    private static void resetSingletons() throws Exception {
        // AppTestSupport is in another package, so its reset() is found by reflection and made
        // accessible; invoke(null) works because it is static.
        Method reset = Class.forName("radar.gps.free.gratis.AppTestSupport").getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
    }

    /**
     * Asks for the singleton on every call instead of keeping it, so after resetSingletons the
     * next call gets a new instance that has to read the stored values.
     */
    private SystemConfiguration conf() {
        return SystemConfiguration.getInstance(app);
    }

    @Test
    public void aLanguageChangeIsStoredAndFlaggedOnlyWhenItChanges() throws Exception {
        // The language is stored under "language" in the preferences file named after the package,
        // not in the default preferences.
        conf().setLanguage("de");
        assertTrue(conf().isPendingLanguageChange());
        assertEquals("de", app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getString("language", null));
        conf().setPendingLanguageChange(false);
        // Setting the same language again leaves the pending flag unset.
        conf().setLanguage("de");
        assertFalse(conf().isPendingLanguageChange());

        // Sound starts enabled, so one toggle turns it off.
        conf().toggleSound();
        assertFalse(conf().isSoundEnabled());
        // Both values survive a new instance, which shows they were persisted.
        resetSingletons();
        assertEquals("de", conf().getLanguage());
        assertFalse(conf().isSoundEnabled());
        conf().toggleSound();
        assertTrue(conf().isSoundEnabled());
    }

    @Test
    public void countryMetadataIsSavedUpdatedAndFiltersTheAvailableUpdates() {
        conf().saveCountryMetadata(new UpdateItem("u1", "España", "es", 100L));
        UpdateItem saved = conf().getSavedCountryMetadata("es");
        assertEquals("u1", saved.getUrl());
        assertEquals("España", saved.getCountry());
        assertEquals(100L, saved.getDateUpdated());

        // An update replaces the saved entry for a country that is already stored.
        conf().updateCountryMetadata(new UpdateItem("u2", "España", "es", 200L));
        assertEquals(200L, conf().getSavedCountryMetadata("es").getDateUpdated());
        assertEquals("u2", conf().getSavedCountryMetadata("es").getUrl());
        conf().updateCountryMetadata(new UpdateItem("u3", "France", "fr", 300L));
        // For a country that was never saved, an update does nothing.
        assertNull(conf().getSavedCountryMetadata("fr"));

        // España is saved with date 200. Entries for countries not yet saved are kept (a, e). An
        // España entry is kept only if it is newer: 200 is equal and 199 is older, so both go, and
        // 201 stays. Index order is kept.
        ArrayList<UpdateItem> index = new ArrayList<>(Arrays.asList(new UpdateItem("a", "Deutschland", "de", 1L),
                new UpdateItem("b", "España", "es", 200L), new UpdateItem("c", "España", "es", 199L),
                new UpdateItem("d", "España", "es", 201L), new UpdateItem("e", "France", "fr", 1L)));
        ArrayList<String> available = new ArrayList<>();
        for (UpdateItem item : conf().getAvailableUpdates(index)) {
            available.add(item.getUrl());
        }
        assertEquals(Arrays.asList("a", "d", "e"), available);
    }

    @Test
    public void alertsSkipTrafficLightTunnelAndVariableRadarsUnlessAlertAlwaysIsOn() {
        // Only the plain speed type alerts while alert-always is off; the traffic-light, SC and
        // SCM types stay silent. With it on, every type alerts.
        String[] types = {"SCDB_50kmh", "SCDB_50Ampel", "SCDB_50SC", "SCDB_SCM"};
        boolean[] alerts = {true, false, false, false};
        for (int i = 0; i < types.length; i++) {
            Radar radar = new Radar(1, "r", new LatLng(0, 0), types[i]);
            conf().setAlertAlways(false);
            assertEquals(types[i], alerts[i], conf().alertOnRadar(radar));
            conf().setAlertAlways(true);
            assertTrue(types[i], conf().alertOnRadar(radar));
        }
    }

    @Test
    public void theInternetCheckLooksForAnyConnectedNetwork() {
        // The default shadow network counts as connected.
        assertTrue(conf().isConnectedToInternet());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        // With Wi-Fi down the check still passes on the mobile network. It fails only once both
        // are down.
        assertTrue(conf().isConnectedToInternet());
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
        assertFalse(conf().isConnectedToInternet());
    }

    @Test
    public void theStoreLinkOpensOverHttpsOrElseHttp() {
        // As in the app, the splash screen is the first to ask for the configuration.
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        // By default the HTTPS store page opens, started from the splash activity.
        String link = "https://play.google.com/store/apps/details?id=" + app.getPackageName();
        assertEquals(link, conf().getMarketLink());
        conf().showInPlayStore();
        assertEquals(link, shadowOf(splash).getNextStartedActivity().getDataString());

        String http = "http://play.google.com/store/apps/details?id=" + app.getPackageName();
        // Only the HTTP form gets a resolver, and checkActivities(true) makes starting an
        // unresolved intent throw. So the HTTPS attempt fails and the code falls back to HTTP.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(http)), browser);
        shadowOf(app).checkActivities(true);
        conf().showInPlayStore();
        assertEquals(http, shadowOf(splash).getNextStartedActivity().getDataString());
    }

    @Test
    public void theShortcutBroadcastCarriesTheAppsNameAndIconAndIsRemembered() {
        // Nothing is recorded before the first addShortcut.
        assertFalse(SystemConfiguration.isHomeScreenShortcutInstalled(app));
        SystemConfiguration.addShortcut(app);
        // The shortcut is requested through the launcher's install-shortcut broadcast with the app
        // name, the launcher icon and an intent that opens the splash screen. Afterwards the
        // install is recorded.
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
        assertEquals("Speed Cameras", broadcast.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(app.getPackageName() + ":drawable/ic_launcher", icon.resourceName);
        Intent launch = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("radar.gps.free.gratis.SplashScreenActivity", launch.getComponent().getClassName());
        assertTrue(SystemConfiguration.isHomeScreenShortcutInstalled(app));
    }
}
