package radar.gps.free.gratis;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import radar.gps.free.gratis.model.DBUtils;
import radar.gps.free.gratis.model.dao.Radar;
import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;
import stubserver.StubServer;

/**
 * What the tests share: the stand-in server on loopback with the app's URL settings pointed at it,
 * a wait that runs the main looper while background work goes on, the way into the main screen,
 * and the reset of the app's singletons, which outlive one test's application.
 */
final class AppTestSupport {

    /** Madrid, Puerta del Sol. */
    static final double LAT = 40.4168;
    static final double LNG = -3.7038;

    private static StubServer server;

    static synchronized StubServer server() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
        }
        return server.useForApp();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The splash screen, with automatic updates off so that Enter shows at once. */
    static SplashScreenActivity splash() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("update_auto", false).commit();
        return Robolectric.setupActivity(SplashScreenActivity.class);
    }

    /** Stores the radars, presses Enter with the location permission granted, opens the main screen. */
    static MainActivity enterMain(Radar... radars) {
        return enterMainController(radars).get();
    }

    static ActivityController<MainActivity> enterMainController(Radar... radars) {
        grantLocation();
        SplashScreenActivity splash = splash();
        new DBUtils(splash).replaceCountryRadars("es", Arrays.asList(radars));
        splash.findViewById(R.id.btEnter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    /** The text-to-speech check passes and the engine reports ready. */
    static ShadowTextToSpeech speechReady(Activity screen) {
        shadowOf(screen).receiveResult(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA),
                TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    static Radar radar(String name, double lat, double lng, String type) {
        return new Radar(0, name, new LatLng(lat, lng), type);
    }

    /** A fix at metres north of (LAT, LNG), at speed m/s. */
    static Location location(double metresNorth, float speed) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT + metresNorth / 111195.0);
        location.setLongitude(LNG);
        location.setSpeed(speed);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Delivers the fix 3 s after the last one, past the app's minimum update interval. */
    static void simulateLocation(Location location) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /** A private field of the screen under test. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** Forgets the singletons of the app and its libraries, for the next test's application. */
    static void reset() throws Exception {
        String[][] singletons = {
                {"radar.gps.free.gratis.preferences.SystemConfiguration", "instance"},
                {"radar.gps.free.gratis.model.TrafficRadars", "instance"},
                {"radar.gps.free.gratis.MyApplication", "sInstance"},
                {"com.sybefen.ads.SybefenAdsManager", "sInstance"},
                {"com.sybefen.ads.AdsPreferencesManager", "sInstance"},
                {"com.sybefen.safeguard.SafeguardManager", "sInstance"},
                {"com.sybefen.generics.moreapps.MoreAppsManager", "sInstance"},
                {"com.sybefen.fcm.SybefenFCMManager", "sInstance"},
                {"com.google.firebase.FirebaseApp", "sInstance"},
                {"com.google.firebase.remoteconfig.FirebaseRemoteConfig", "sInstance"},
        };
        for (String[] singleton : singletons) {
            Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
