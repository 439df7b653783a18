/*
 * Drives the splash and main screens under Robolectric: the location permission flow on Enter, the
 * live radar status as simulated fixes arrive, alerts by notification, sound and speech, the
 * footer buttons, the first-start tutorial and banner, and the restart when the main screen is
 * opened directly. Radars are stored for country es before Enter, and each fix is placed some
 * metres north of the same point, so every distance to a radar follows from the two offsets. Each
 * test ends by clearing the singletons, which would otherwise carry one test's configuration into
 * the next.
 */
package radar.gps.free.gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static radar.gps.free.gratis.AppTestSupport.*;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.sybefen.ads.AdsPreferencesManager;
import com.wooplr.spotlight.SpotlightView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import radar.gps.free.gratis.model.TrafficRadars;
import radar.gps.free.gratis.preferences.Preferences;
import radar.gps.free.gratis.preferences.SystemConfiguration;
import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @After
    public void tearDown() throws Exception {
        reset();
    }

    /**
     * Reads a view's current text as a String. The id must belong to a TextView, or the cast
     * fails.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Counts the notifications the shadow notification manager holds, so an alert that was taken
     * down lowers the count.
     */
    private static int notifications() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().size();
    }

    @Test
    public void enterAsksForTheLocationPermissionsRunsTheInterstitialStepAndOpensTheMainScreen() {
        SplashScreenActivity splash = splash();
        // Stores one radar 300 m north of the point where the first fix will land.
        new radar.gps.free.gratis.model.DBUtils(splash).replaceCountryRadars("es",
                java.util.Collections.singletonList(radar("A-6", LAT + 300 / 111195.0, LNG, "SCDB_120kmh")));
        splash.findViewById(R.id.btEnter).performClick();
        // The user allows what the dialog asks for.
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // Grants whatever the splash asked for, then answers with a result array of zeros, which
        // is PERMISSION_GRANTED for each entry.
        shadowOf(app()).grantPermissions(asked);
        splash.onRequestPermissionsResult(0, asked, new int[asked.length]);
        shadowOf(Looper.getMainLooper()).idle();

        // After the grant, the interstitial step has counted one point towards the next
        // interstitial.
        assertEquals(1.0, AdsPreferencesManager.getInstance(splash).getCurrentPointsToInterstitial(), 0);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("A-6", TrafficRadars.getInstance(splash).getRadars().get(0).getName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A fix at the start point at 10 m/s puts A-6 300 m away, and the status reports a radar
        // in range.
        simulateLocation(location(0, 10f));
        assertEquals(main.getString(R.string.txt_main_radar_status_yes), text(main, R.id.txt_main_radar_status));
    }

    @Test
    public void aDeniedPermissionExplainsAndNeverAskAgainAlsoOpensTheAppSettings() {
        SplashScreenActivity splash = splash();
        splash.findViewById(R.id.btEnter).performClick();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // Takes out any activity started so far, so the null check below sees only what the denial
        // starts.
        shadowOf(splash).getNextStartedActivity();

        // When a rationale should be shown, the denial only explains with a toast and starts
        // nothing.
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        splash.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(splash.getString(R.string.mandatory_permission), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // Without a rationale the user chose never to ask again, and the denial opens this app's
        // details page in the system settings.
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        splash.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(splash).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + splash.getPackageName(), settings.getData().toString());
    }

    @Test
    public void liveStatusFollowsTheClosestRadarInRange() {
        MainActivity main = enterMain(radar("A-6", LAT + 300 / 111195.0, LNG, "SCDB_50kmh"));
        TextView speed = main.findViewById(R.id.txt_main_current_speed);

        // Worked example: 10 m/s times 3.6 is 36.0 km/h, under the 50 km/h limit. So the speed is
        // not red, and the status image is animated.
        simulateLocation(location(0, 10f));
        assertEquals(main.getString(R.string.txt_main_radar_status_yes), text(main, R.id.txt_main_radar_status));
        assertEquals("Distance: 300 m", text(main, R.id.txt_main_radar_distance));
        assertEquals("50.0 km/h", text(main, R.id.txt_main_radar_speed));
        assertEquals("36.0 km/h", speed.getText().toString());
        assertTrue(speed.getCurrentTextColor() != Color.RED);
        assertTrue(main.findViewById(R.id.img_main_radar_status).getBackground() instanceof AnimationDrawable);

        // 10 m further north, 13.9 m/s is 50.04 km/h. It shows rounded as 50.0 km/h, but it is
        // above the limit, so the colour turns red.
        simulateLocation(location(10, 13.9f));
        assertEquals("50.0 km/h", speed.getText().toString());
        assertEquals(Color.RED, speed.getCurrentTextColor());

        // At 2000 m south the radar is 2300 m away. The test expects it out of range, with both
        // radar fields at N/A while the speed still shows.
        simulateLocation(location(-2000, 10f));
        assertEquals(main.getString(R.string.txt_main_radar_status_no), text(main, R.id.txt_main_radar_status));
        assertEquals("N/A", text(main, R.id.txt_main_radar_distance));
        assertEquals("N/A", text(main, R.id.txt_main_radar_speed));
        assertEquals("36.0 km/h", speed.getText().toString());
    }

    @Test
    public void withoutGpsTheDialogShowsAndWithoutAnyProviderTheMessage() {
        LocationManager manager = app().getSystemService(LocationManager.class);
        // Both providers are off before Enter, so the main screen starts with no way to get a fix.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = enterMain();

        // Checked before cancelling, because the cancel replaces the latest toast with the
        // still-off message.
        assertEquals(main.getString(R.string.error_no_location_provider), ShadowToast.getTextOfLatestToast());
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("gps_turned_off");
        dialog.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.error_gps_turned_off_still), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRadarEnteringTheRadiusIsNotifiedAndSpokenAndLeavingItDropsTheNotification() {
        // Stores two radars, 300 m north and 300 m south of the first fix.
        MainActivity main = enterMain(radar("A-6", LAT + 300 / 111195.0, LNG, "SCDB_90kmh"),
                radar("Gran Via", LAT - 300 / 111195.0, LNG, "SCDB_50Ampel"));
        ShadowTextToSpeech first = speechReady(main);
        // A second check result creates a new engine, and the test expects the first one to be
        // shut down.
        ShadowTextToSpeech tts = speechReady(main);
        assertTrue(first.isShutdown());
        List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Gives the default notification sound a 500 ms length with no preparation delay. It also
        // records each player the app creates, so the test can see it playing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(main, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        AudioManager audio = main.getSystemService(AudioManager.class);
        // Ring and notification volumes are set above zero before any alert.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);

        simulateLocation(location(0, 10f));
        // The first fix puts A-6 300 m away. The test expects one notification, the sound playing,
        // and the same sentence both spoken and shown as a toast.
        assertEquals(1, notifications());
        assertTrue(sounds.get(0).isReallyPlaying());
        assertEquals("Fixed radar in 300 m, limit 90 kilometres per hour", tts.getLastSpokenText());
        assertEquals(tts.getLastSpokenText(), ShadowToast.getTextOfLatestToast());

        // At 1000 m south the nearer radar, Gran Via, is 700 m away, and the test expects the
        // notification to be gone.
        simulateLocation(location(-1000, 10f));
        assertEquals(0, notifications());

        SystemConfiguration.getInstance(main).setAlertAlways(true);
        // With alert-always on, 600 m south puts Gran Via 300 m away, and one notification is
        // back.
        simulateLocation(location(-600, 10f));
        assertEquals(1, notifications());
        // Each utterance ends with a new engine; the alert waits for it.
        tts = speechReady(main);
        assertEquals("Traffic-light camera in 300 m, limit 50 kilometres per hour", tts.getLastSpokenText());
    }

    @Test
    public void theFooterActionsRunAfterTheInterstitialStep() {
        MainActivity main = enterMain();
        SystemConfiguration conf = SystemConfiguration.getInstance(main);

        // Sound toggles off: the setting, the toast and the button's drawable all change together.
        main.findViewById(R.id.btn_footer_sound).performClick();
        assertFalse(conf.isSoundEnabled());
        assertEquals(main.getString(R.string.txt_sound_disabled), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.btn_sound_off,
                shadowOf(main.findViewById(R.id.btn_footer_sound).getBackground()).getCreatedFromResId());

        main.findViewById(R.id.btn_footer_share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent, whose text is the configured market link.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(conf.getMarketLink(), share.getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.btn_footer_settings).performClick();
        assertEquals(Preferences.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.btn_footer_place).performClick();
        assertEquals(MapsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Close finishes this screen. A second main screen, set up without the splash's intent, is
        // expected to be finishing after the back key.
        main.findViewById(R.id.btn_footer_close).performClick();
        assertTrue(main.isFinishing());
        MainActivity other = Robolectric.setupActivity(MainActivity.class);
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    /**
     * Looks for the tutorial overlay only among the direct children of the window's decor view,
     * and returns null when none is attached.
     */
    private static SpotlightView spotlight(MainActivity main) {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof SpotlightView) {
                return (SpotlightView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Takes the banner as the frame's last child. An empty frame gives getChildAt(-1), which
     * returns null.
     */
    private static View banner(MainActivity main) {
        FrameLayout admob = main.findViewById(R.id.fr_admob);
        return admob.getChildAt(admob.getChildCount() - 1);
    }

    @Test
    public void theTutorialShowsOnTheFirstStartOnlyAndTheBannerFromTheSecond() {
        MainActivity first = enterMain();
        assertTrue(banner(first) instanceof AdView);
        assertFalse(shown(banner(first)));
        // The first click moves the tutorial to its next step, so an overlay is still attached.
        // The second click removes it.
        spotlight(first).performClick();
        assertNotNull(spotlight(first));
        spotlight(first).performClick();
        assertNull(spotlight(first));

        // The second main screen skips the tutorial and shows the banner.
        MainActivity second = Robolectric.setupActivity(MainActivity.class);
        assertNull(spotlight(second));
        assertTrue(shown(banner(second)));
    }

    @Test
    public void mainOpenedWithoutTheSplashRestartsFromTheLauncher() {
        // Built without the splash's intent and only created. The screen finishes itself at once
        // and relaunches the splash with a flag that clears the task.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity main = controller.get();
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Destroys the activity, which was only created.
        controller.destroy();
    }
}
