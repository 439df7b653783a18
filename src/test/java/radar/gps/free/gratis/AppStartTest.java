/*
 * Checks what the app does on its first start: the ads manager's settings after the remote
 * defaults are applied, the splash screen's update dialog, and the preloading of the more-apps
 * list and images into its cache. The local server starts once for the class. Each test ends by
 * clearing the app and library singletons, so the next test's application builds them again.
 */
package radar.gps.free.gratis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static radar.gps.free.gratis.AppTestSupport.*;

import com.sybefen.ads.SybefenAdsManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;

import com.sybefen.generics.moreapps.MoreAppsManager;
import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Before the application of each test is created. */
    @BeforeClass
    public static void startServer() throws Exception {
        server();
    }

    @After
    public void tearDown() throws Exception {
        reset();
    }

    /**
     * Calls a private no-argument getter of the ads manager singleton by name through reflection.
     * Primitive results come back boxed, so the int and boolean expectations below compare as
     * Integer and Boolean.
     */
    private static Object ads(String setting) throws Exception {
        Method method = SybefenAdsManager.class.getDeclaredMethod(setting);
        method.setAccessible(true);
        return method.invoke(SybefenAdsManager.getInstance());
    }

    @Test
    public void theAppStartsWithTheAdsOfRemoteDefaultsAndShowsTheSplashScreen() throws Exception {
        assertTrue(app() instanceof MyApplication);
        assertEquals(true, ads("areAdsEnabled"));
        assertEquals(true, ads("areNativesEnabled"));
        assertEquals(true, ads("areInterstitialAdsEnabled"));
        assertEquals(3, ads("getPointsToShowInterstitial"));
        assertEquals(false, ads("isRandomModeEnabled"));
        assertEquals(2, ads("getRandomMinPoints"));
        assertEquals(4, ads("getRandomMaxPoints"));
        assertEquals(true, ads("isProtectionTimeEnabled"));
        assertEquals(30, ads("getProtectionTime"));

        // Automatic updates are not switched off here, so Enter stays hidden. The test then runs
        // the main looper until the update dialog fragment is attached.
        final SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        assertFalse(shown(splash.findViewById(R.id.btEnter)));
        waitFor(() -> splash.getSupportFragmentManager()
                .findFragmentByTag("radar.gps.free.gratis.dialogs.UpdateListDialogFragment") != null);
    }

    @Test
    public void theStartPreloadsTheMoreAppsListAndImages() throws Exception {
        final File dir = MoreAppsManager.getInstance(app()).getCacheDir();
        // The images are fetched in the background, so the test polls until both files exist. The
        // list file is checked only after that.
        waitFor(() -> new File(dir, "compass.png").isFile() && new File(dir, "level.png").isFile());
        assertTrue(new File(dir, "more_apps.json").length() > 0);
    }
}
