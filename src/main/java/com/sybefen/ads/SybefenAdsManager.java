/*
 * Holds the process-wide ad configuration and a visibility switch that AdManager instances read
 * before loading or showing ads. init initializes the Mobile Ads SDK on every call but creates the
 * singleton only once, with a default configuration that turns ads, natives and interstitials on,
 * asks for an interstitial every three points and sets 30 seconds of protection; setConfiguration
 * can replace it later. AdsConfiguration holds the builder's values in final fields, except the
 * test device list, which is the builder's own list object.
 */
package com.sybefen.ads;

import android.content.Context;

import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Main ads manager
 */

public class SybefenAdsManager {

    /**
     * Created by the first init call; getInstance throws until then.
     */
    private static SybefenAdsManager sInstance;
    // Ads configuration. A default configuration is set on init.
    private AdsConfiguration mAdsConfiguration = null;
    /**
     * Reads the stored random threshold and the counters.
     */
    private AdsPreferencesManager mAdsPreferencesManager;
    // Set to false to stop showing ads.
    private boolean mVisible;


    /**
     * Built with the application context so the singleton keeps no activity; ads start out
     * visible.
     */
    private SybefenAdsManager(Context context) {
        mAdsPreferencesManager = AdsPreferencesManager.getInstance(context);
        mVisible = true;
    }

    /**
     * Init mobile ads and SybefenAdsManager if no instance has been created yet.
     */
    public static void init(Context context, String appID) {
        // Runs on every init call, even when the instance already exists; later init calls keep
        // the current configuration instead of restoring the default.
        MobileAds.initialize(context, appID);
        if (sInstance == null) {
            // ads will show every three points.
            AdsConfiguration defaultConfig = new AdsConfiguration.AdsConfigurationBuilder(context)
                    .enableAds(true) // enabled
                    .enableNativeAds(true) // natives enabled
                    .enableInterstitialAds(true) // interstitials enabled
                    .showInterstitialsEvery(3) // interstitial every three points added
                    .enableTimeProtection(30) // enabled time protection of 30 seconds
                    .build(); // done. Default configuration set.
            sInstance = new SybefenAdsManager(context.getApplicationContext());

            // Callers who want their own settings call setConfiguration after init.
            sInstance.setConfiguration(defaultConfig);
        }
    }

    public static SybefenAdsManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("You must initialize SybefenAdsManager before use it");
        }
        return sInstance;
    }

    /**
     * Replaces the whole configuration; AdManager reads it on each check, so the change applies
     * from the next call on.
     */
    public void setConfiguration(AdsConfiguration configuration) {
        this.mAdsConfiguration = configuration;
    }


    boolean areAdsEnabled() {
        return mAdsConfiguration.mAdsEnabled;
    }

    /**
     * @param visible true if ads state is visible. Otherwise false. This boolean responsibility is force to not show ads.
     */
    public void setVisibility(boolean visible) {
        // Separate from the configuration; AdManager needs both visible and enabled to show
        // interstitials and to restore natives on resume.
        this.mVisible = visible;
    }

    /**
     *
     * @return if ads are visible
     */
    boolean areAdsVisible() {
        return mVisible;
    }


    /**
     *
     * @return true if interstitial ads mode is enabled, false otherwise.
     */
    boolean areInterstitialAdsEnabled() {
        return mAdsConfiguration.mInterstitialsEnabled;
    }

    /**
     *
     * @return true if natives are enabled, false otherwise.
     */
    boolean areNativesEnabled() {
        return mAdsConfiguration.mNativesEnabled;
    }

    boolean isRandomModeEnabled() {
        return mAdsConfiguration.mRandomModeEnabled;

    }

    int getRandomMinPoints() {
        return mAdsConfiguration.mMinPointsToShowInterstitial;
    }

    int getRandomMaxPoints() {
        return mAdsConfiguration.mMaxPointsToShowInterstitial;
    }

    int getPointsToShowInterstitial() {
        // In random mode returns the stored threshold, or the random minimum before one is saved;
        // otherwise the configured count.
        return isRandomModeEnabled() ? mAdsPreferencesManager.getTimesToShowInterstitial(getRandomMinPoints()) : mAdsConfiguration.mPointsToShowInterstitial;
    }

    boolean isProtectionTimeEnabled() {
        return mAdsConfiguration.mTimeProtectionEnabled;
    }

    int getProtectionTime() {
        return mAdsConfiguration.mProtectionTime;

    }

    List<String> getTestDevices() {
        // Returns the configuration's own list, not a copy.
        return mAdsConfiguration.mTestDevices;
    }

    double getCurrentInterstitialPoints() {
        return mAdsPreferencesManager.getCurrentPointsToInterstitial();
    }
    long getLastInterstitialDisplayedTime() {
        return mAdsPreferencesManager.getLasTimeInterstitialShowed();
    }


    /**
     * Instances come only from AdsConfigurationBuilder.build, since the constructor is
     * package-private.
     */
    public static class AdsConfiguration {
        private final boolean mAdsEnabled;
        private final boolean mInterstitialsEnabled;
        private final boolean mNativesEnabled;
        private final boolean mTimeProtectionEnabled;
        private final int mProtectionTime;
        private final int mPointsToShowInterstitial;
        private final int mMinPointsToShowInterstitial;
        private final int mMaxPointsToShowInterstitial;
        private final boolean mRandomModeEnabled;
        /**
         * Same list object as the builder's, so devices added to the builder after build also
         * appear here.
         */
        private ArrayList<String> mTestDevices;
        private Context mContext;

        AdsConfiguration(AdsConfigurationBuilder builder) {
            this.mAdsEnabled = builder.adsEnabled;
            this.mContext = builder.mContext;
            this.mInterstitialsEnabled = builder.interstitialsEnabled;
            this.mNativesEnabled = builder.nativesEnabled;

            this.mTimeProtectionEnabled = builder.timeProtectionEnabled;
            this.mProtectionTime = builder.timeToProtect;

            this.mPointsToShowInterstitial = builder.pointsToShowInterstitial;

            this.mMinPointsToShowInterstitial = builder.minPointsToShowInterstitial;
            this.mMaxPointsToShowInterstitial = builder.maxPointsToShowInterstitial;
            this.mRandomModeEnabled = builder.randomModeEnabled;

            this.mTestDevices = builder.testDevices;
        }

        public static class AdsConfigurationBuilder {
            private boolean adsEnabled;
            private boolean interstitialsEnabled;
            private boolean nativesEnabled;

            private boolean timeProtectionEnabled;
            private int timeToProtect; // Seconds of protection.
            private int pointsToShowInterstitial; // Points to show interstitial.

            private int minPointsToShowInterstitial; // Min points in random mode.
            private int maxPointsToShowInterstitial; // Max points in random mode.
            private boolean randomModeEnabled; // true if random mode is enabled.
            private ArrayList<String> testDevices;

            private Context mContext;

            /**
             * Defaults: everything off, threshold 3, no protection, no random mode and an empty
             * test device list; the random bounds start at 0.
             */
            public AdsConfigurationBuilder(Context context) {
                this.mContext = context.getApplicationContext();
                this.adsEnabled = false;
                this.nativesEnabled = false;
                this.interstitialsEnabled = false;
                this.pointsToShowInterstitial = 3;
                this.testDevices = new ArrayList<>(0);
            }

            public AdsConfigurationBuilder enableAds(boolean enableAds) {
                this.adsEnabled = enableAds;
                return this;
            }

            public AdsConfigurationBuilder enableNativeAds(boolean enableNativeAds) {
                this.nativesEnabled = enableNativeAds;
                return this;
            }

            public AdsConfigurationBuilder enableInterstitialAds(boolean enableInterstitialAds) {
                this.interstitialsEnabled = enableInterstitialAds;
                return this;
            }

            /**
             * Turns protection on and sets how many seconds must pass after a show before the next
             * one.
             */
            public AdsConfigurationBuilder enableTimeProtection(int seconds) {
                this.timeProtectionEnabled = true;
                this.timeToProtect = seconds;
                return this;
            }
            public AdsConfigurationBuilder enableTimeProtection(boolean enableTimeProtection, int seconds) {
                this.timeProtectionEnabled = enableTimeProtection;
                this.timeToProtect = seconds;
                return this;
            }

            public AdsConfigurationBuilder showInterstitialsEvery(int pointsToShow) {
                this.pointsToShowInterstitial = pointsToShow;
                return this;
            }

            /**
             * Throws when min is not less than max, such as 4 and 4; for 2 and 5 each new
             * threshold is any integer from 2 to 5.
             */
            public AdsConfigurationBuilder enableRandomModeBetween(int minTimes, int maxTimes) {
                if (minTimes >= maxTimes) {
                    throw new RuntimeException("The min value must be less than the max value");
                }
                this.randomModeEnabled = true;
                this.minPointsToShowInterstitial = Math.abs(minTimes);
                this.maxPointsToShowInterstitial = Math.abs(maxTimes);
                return this;
            }
            public AdsConfigurationBuilder enableRandomModeBetween(boolean enableRandomMode, int minTimes, int maxTimes) {
                // Bounds are checked even when random mode is switched off here.
                if (minTimes >= maxTimes) {
                    throw new RuntimeException("The min value must be less than the max value");
                }
                this.randomModeEnabled = enableRandomMode;
                this.minPointsToShowInterstitial = Math.abs(minTimes);
                this.maxPointsToShowInterstitial = Math.abs(maxTimes);
                return this;
            }

            /**
             * Enable random mode from 2 to 4 times to show interstitials
             */
            public AdsConfigurationBuilder enableRandomMode(boolean enableRandomMode) {
                // Sets the fixed range 2 to 4, replacing any bounds set earlier.
                this.randomModeEnabled = enableRandomMode;
                this.minPointsToShowInterstitial = 2;
                this.maxPointsToShowInterstitial = 4;
                return this;
            }

            public AdsConfigurationBuilder addTestDevice(String testDeviceID) {
                // Duplicates are kept; ids are appended to any added before.
                this.testDevices.add(testDeviceID);
                return this;
            }

            public AdsConfigurationBuilder addTestDevices(String[] testDeviceIDs) {
                this.testDevices.addAll(Arrays.asList(testDeviceIDs));
                return this;
            }

            public AdsConfiguration build() {
                return new AdsConfiguration(this);
            }
        }
    }

}
