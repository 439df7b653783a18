/*
 * Robolectric tests of AdManager and SybefenAdsManager. They cover interstitial point counting,
 * protection time, the after-show action, random thresholds, native ad sizing in a container view,
 * and the configuration builder and init. Each test builds managers on a bare Activity whose only
 * content is one FrameLayout, and reads AdsPreferencesManager to see what was stored. The tests
 * change the shared SybefenAdsManager instance, and tearDown calls AppTestSupport's reset after
 * every one.
 */
package com.sybefen.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.NativeExpressAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Method;

import static org.robolectric.Shadows.shadowOf;

/**
 * The ads library as the app configures it at start (remote_defaults.xml: interstitials every 3
 * points, 30 s of protection, no random mode).
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * An id given to the FrameLayout so enableNativeOnView can find it with findViewById.
     */
    private static final int CONTAINER = 0x7f990001;

    private Activity activity;
    private AdsPreferencesManager prefs;

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
        FrameLayout container = new FrameLayout(activity);
        container.setId(CONTAINER);
        activity.setContentView(container);
        prefs = AdsPreferencesManager.getInstance(activity);
    }

    @After
    public void tearDown() throws Exception {
        // Looked up by name through reflection, so this class compiles without a reference to
        // AppTestSupport; setAccessible allows a private method.
        Method reset = Class.forName("radar.gps.free.gratis.AppTestSupport").getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
    }

    private AdManager interstitials() {
        AdManager manager = new AdManager.AdManagerBuilder(activity).enableInterstitialsWithUnitId("interstitial").build();
        manager.initializeAds();
        return manager;
    }

    @Test
    public void interstitialsShowOnceThePointsAreReachedAndTheProtectionTimeHasPassed() {
        AdManager manager = interstitials();
        // With 3 points needed, 1.0 + 1.0 = 2.0 stays below. The third call reaches 3.0, shows the
        // ad and resets the count to 0.
        assertFalse(manager.displayInterstitial(1.0));
        assertFalse(manager.displayInterstitial(1.0));
        assertTrue(manager.displayInterstitial(1.0));
        assertEquals(0.0, prefs.getCurrentPointsToInterstitial(), 0);

        // Just after a show, points still add up (0.1 + 0.2 is expected back as 0.3, then 5.3),
        // but the 30 s protection keeps the ad from showing even past 3.
        assertFalse(manager.displayInterstitial(0.1));
        assertFalse(manager.displayInterstitial(0.2));
        assertEquals(0.3, prefs.getCurrentPointsToInterstitial(), 0);
        assertFalse(manager.displayInterstitial(5.0));
        assertEquals(5.3, prefs.getCurrentPointsToInterstitial(), 0);

        // Moving the last show 31 s back puts it past the 30 s protection, so a call adding 0.0
        // points shows the ad on the 5.3 already stored.
        long protectionOver = System.currentTimeMillis() - 31000;
        prefs.saveLastTimeShowedInterstitial(protectionOver);
        assertTrue(manager.displayInterstitial(0.0));
        assertEquals(0.0, prefs.getCurrentPointsToInterstitial(), 0);

        prefs.saveLastTimeShowedInterstitial(protectionOver);
        // This shows the ad with 0 points; with false, the stored show time stays at
        // protectionOver, as the last assertion checks.
        assertTrue(manager.displayInterstitialNow(false));
        assertEquals(0.0, prefs.getCurrentPointsToInterstitial(), 0);
        assertEquals(protectionOver, prefs.getLasTimeInterstitialShowed());
    }

    @Test
    public void theActionRunsExactlyOnceWhetherTheAdShowsOrNot() {
        AdManager manager = interstitials();
        final int[] runs = new int[1];
        AdManager.InterstitialAction action = () -> runs[0]++;
        // The action runs on every call: twice while the points are below 3, then once more with
        // the ad that shows.
        manager.displayInterstitial(1.0, true, action);
        manager.displayInterstitial(1.0, true, action);
        assertEquals(2, runs[0]);
        manager.displayInterstitial(1.0, true, action);
        assertEquals(3, runs[0]);
        assertEquals(0.0, prefs.getCurrentPointsToInterstitial(), 0);
        assertTrue(prefs.getLasTimeInterstitialShowed() > 0);

        // With ads hidden, neither the points nor the cleared protection time lead to a show, yet
        // the three-argument call still runs the action and stores no show time.
        SybefenAdsManager.getInstance().setVisibility(false);
        prefs.saveLastTimeShowedInterstitial(0);
        assertFalse(manager.displayInterstitial(5.0));
        assertFalse(manager.displayInterstitialNow(true));
        manager.displayInterstitialNow(true, true, action);
        assertEquals(4, runs[0]);
        assertEquals(0, prefs.getLasTimeInterstitialShowed());
    }

    @Test
    public void inRandomModeClosingAnAdStoresANewThresholdBetweenMinAndMax() {
        // Random mode makes the threshold a value from 5 to 7 instead of the fixed 3.
        SybefenAdsManager.getInstance().setConfiguration(new SybefenAdsManager.AdsConfiguration.AdsConfigurationBuilder(activity)
                .enableAds(true).enableInterstitialAds(true).enableRandomModeBetween(true, 5, 7).build());
        AdManager manager = interstitials();
        assertFalse(manager.displayInterstitial(4.0));
        // 4.0 + 1.0 = 5.0 points is expected to show the ad.
        assertTrue(manager.displayInterstitial(1.0));
        // -1 comes back if nothing was stored, and the range check would then reject it.
        int threshold = prefs.getTimesToShowInterstitial(-1);
        assertTrue(String.valueOf(threshold), threshold >= 5 && threshold <= 7);
    }

    private static int height(AdManager manager) throws Exception {
        java.lang.reflect.Field view = AdManager.class.getDeclaredField("mNativeExpressAdView");
        view.setAccessible(true);
        return ((NativeExpressAdView) view.get(manager)).getLayoutParams().height;
    }

    @Test
    public void aNativeGoesIntoItsContainerAndCollapsesWhenItFailsOrAdsAreHidden() throws Exception {
        AdManager loaded = new AdManager.AdManagerBuilder(activity).enableNativeOnView(CONTAINER, "native").build();
        loaded.initializeAds();
        ViewGroup container = activity.findViewById(CONTAINER);
        assertTrue(container.getChildAt(0) instanceof NativeExpressAdView);
        // MATCH_PARENT right after initializeAds; resumeAds then sets 80, and 0 once ads are
        // hidden.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, height(loaded));
        loaded.resumeAds();
        assertEquals(80, height(loaded));
        SybefenAdsManager.getInstance().setVisibility(false);
        loaded.resumeAds();
        assertEquals(0, height(loaded));
        SybefenAdsManager.getInstance().setVisibility(true);

        // With the network disconnected, the second native fails and collapses to height 0; it is
        // still added, which gives the container two children.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        AdManager failed = new AdManager.AdManagerBuilder(activity).enableNativeOnView(CONTAINER, "native").build();
        failed.initializeAds();
        assertEquals(0, height(failed));
        assertEquals(2, container.getChildCount());
    }

    @Test
    public void theBuilderRefusesARandomRangeWithoutRoomAndInitHasItsDefaults() throws Exception {
        for (int[] range : new int[][]{{4, 4}, {6, 2}}) {
            try {
                // Equal bounds (4, 4) and a reversed range (6, 2) must both throw with this
                // message.
                new SybefenAdsManager.AdsConfiguration.AdsConfigurationBuilder(activity).enableRandomModeBetween(range[0], range[1]);
                fail(range[0] + ".." + range[1]);
            } catch (RuntimeException expected) {
                assertEquals("The min value must be less than the max value", expected.getMessage());
            }
        }

        SybefenAdsManager.getInstance().setConfiguration(
                new SybefenAdsManager.AdsConfiguration.AdsConfigurationBuilder(activity).build());
        SybefenAdsManager.init(RuntimeEnvironment.getApplication(), "app");
        // A builder with nothing enabled leaves ads off, and init does not replace an instance
        // that is already set.
        assertFalse("init keeps the configured instance", SybefenAdsManager.getInstance().areAdsEnabled());

        java.lang.reflect.Field instance = SybefenAdsManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Clearing the private static sInstance makes the next init build the default
        // configuration: 3 points, 30 s protection and no random mode.
        instance.set(null, null);
        SybefenAdsManager.init(RuntimeEnvironment.getApplication(), "app");
        SybefenAdsManager defaults = SybefenAdsManager.getInstance();
        assertTrue(defaults.areAdsEnabled() && defaults.areNativesEnabled() && defaults.areInterstitialAdsEnabled());
        assertEquals(3, defaults.getPointsToShowInterstitial());
        assertTrue(defaults.isProtectionTimeEnabled());
        assertEquals(30, defaults.getProtectionTime());
        assertFalse(defaults.isRandomModeEnabled());
    }
}
