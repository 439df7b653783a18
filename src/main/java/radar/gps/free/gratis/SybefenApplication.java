/*
 * Runs the start-up steps: onCreate creates the shared Remote Config instance, loads defaults from
 * an XML resource and applies any values already fetched. It then starts the Safeguard, more-apps,
 * FCM and ads libraries in that order. Ads are configured twice, first from the values available
 * at start-up and again when a fetch succeeds and its values are activated. Every helper reads the
 * static sFirebaseRemoteConfig, so it must be assigned before any of them runs.
 */
package radar.gps.free.gratis;

import android.app.Application;
import android.support.annotation.NonNull;

import renralio.de.radares.moviles.fijos.gratis.speed.cameras.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.sybefen.ads.SybefenAdsManager;
import com.sybefen.fcm.SybefenFCMManager;
import com.sybefen.generics.moreapps.MoreAppsManager;
import com.sybefen.safeguard.SafeguardManager;

import timber.log.Timber;

public class SybefenApplication extends Application {

    /**
     * Static and set in onCreate; subclasses and the helpers below read it.
     */
    protected static FirebaseRemoteConfig sFirebaseRemoteConfig;

    /**
     * Must run before setUpAds reads keys; a key missing from both defaults and fetched values
     * reads as false or 0.
     */
    protected void initializeRemoteConfigDefaults() {
        // Set default Remote Config parameter values.
        sFirebaseRemoteConfig.setDefaults(R.xml.remote_defaults);
    }

    protected void firebaseAdsInitialization() {
        // The fetch is asynchronous; on failure nothing changes and the start-up ad configuration
        // stays in effect.
        sFirebaseRemoteConfig.fetch().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {

                if (task.isSuccessful()) {
                    // Activates the fetched values so the setUpAds call that follows sees them.
                    sFirebaseRemoteConfig.activateFetched();

                    setUpAds();
                }

            }
        });
    }

    protected void setUpAds() {
        // Long values are narrowed to int, so a value beyond int range wraps; in-range values such
        // as 5 pass through unchanged.
        SybefenAdsManager.AdsConfiguration adsConfiguration = new SybefenAdsManager
                .AdsConfiguration.AdsConfigurationBuilder(this)
                .enableAds(sFirebaseRemoteConfig.getBoolean("ads_enabled"))
                .enableNativeAds(sFirebaseRemoteConfig.getBoolean("ads_natives_enabled"))
                .enableInterstitialAds(sFirebaseRemoteConfig.getBoolean("ads_interstitials_enabled"))
                .showInterstitialsEvery((int) sFirebaseRemoteConfig.getLong("ads_show_interstitial_every"))
                .enableRandomModeBetween(sFirebaseRemoteConfig.getBoolean("ads_interstitial_random_mode"),
                        (int) sFirebaseRemoteConfig.getLong("ads_interstitial_random_min"),
                        (int) sFirebaseRemoteConfig.getLong("ads_interstitial_random_max"))
                .enableTimeProtection(sFirebaseRemoteConfig.getBoolean("ads_time_protection_enabled"),
                        (int) sFirebaseRemoteConfig.getLong("ads_time_protection_seconds"))
                .addTestDevices(getResources().getStringArray(R.array.test_devices))
                .build();

        // Replaces the configuration on the shared manager, so the call after a successful fetch
        // overrides the start-up one.
        SybefenAdsManager.getInstance()
                .setConfiguration(adsConfiguration);
    }

    protected void initializeSybefenAds() {
        Timber.d("Default initialization : Ads");
        SybefenAdsManager
                .init(this, getString(R.string.APP_ID));

        // Configures ads at once from defaults or previously activated values, so ads work before
        // the fetch returns.
        setUpAds();

        firebaseAdsInitialization();
    }

    protected void initializeSybefenFCM() {
        Timber.d("Default initialization : FCM");
        SybefenFCMManager.getInstance(this)
                .init();
    }

    void initializeSybefenGenerics() {
        Timber.d("Default initialization : Generics");
        MoreAppsManager.getInstance(this)
                .preloadJsonAndImages();
    }

    private void initializeSybefenSafeguard() {
        Timber.d("Default initialization : Safeguard");
        SafeguardManager.getInstance()
                .init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        initializeRemoteConfigDefaults();

        // Applies values fetched in an earlier session before any library reads them.
        sFirebaseRemoteConfig.activateFetched();

        initializeSybefenSafeguard();

        // Initialize libraries
        initializeSybefenGenerics();

        initializeSybefenFCM();

        initializeSybefenAds();

        // A second fetch with no listener; its values take effect only through a later
        // activateFetched call, such as the one above on the next start.
        sFirebaseRemoteConfig.fetch();
    }
}
