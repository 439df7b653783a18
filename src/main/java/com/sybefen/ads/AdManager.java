/*
 * Shows interstitial and native express ads for one activity, following the global switches in
 * SybefenAdsManager and the counters kept in AdsPreferencesManager. A builder collects the
 * activity, the unit ids and the native size, and initializeAds then loads an interstitial and
 * adds a native view to a container. Each displayInterstitial call adds points to a stored counter
 * and shows the loaded interstitial once the counter reaches the threshold and the protection time
 * has passed. Closing the ad resets the counter, may pick a new random threshold and, depending on
 * the overload, reloads it. The host activity must forward resume, pause and destroy.
 */
package com.sybefen.ads;

import android.app.Activity;
import android.support.annotation.IdRes;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Each instance owns its own ad objects, but the points counter, threshold and last-shown time
 * live in the shared preferences singleton, so points added on one screen count toward an
 * interstitial shown from another.
 */
public class AdManager {


    /**
     * The callback overloads run this right away when no ad is shown, or from onAdClosed once the
     * shown ad is closed.
     */
    public interface InterstitialAction {
        void doAfterInterstitialAction();
    }

    /**
     * Held weakly so the manager does not keep the activity alive; the ad objects themselves are
     * built with the application context.
     */
    private final WeakReference<Activity> mActivity;

    /**
     * Null when enableInterstitialsWithUnitId was never called; then no interstitial is created,
     * mInterstitialAd stays null, and every display method checks for that.
     */
    private final String mInterstitialUnitId;


    /**
     * Container id set by enableNativeOnView; it stays 0 when that method was not called.
     */
    @IdRes
    private final int mNativeViewId;

    private String mNativeUnitID;

    /**
     * Used both to size the new native view and to restore its height in restoreNatives.
     */
    private final AdSize mNativePreferredAdSize;

    private InterstitialAd mInterstitialAd;

    /**
     * Created only in setUpNative; resumeAds, pauseAds and destroyAds do nothing while it is null.
     */
    private NativeExpressAdView mNativeExpressAdView;

    private final SybefenAdsManager mAppAdManager;
    private final AdsPreferencesManager mAdsPreferencesManager;


    /**
     * SybefenAdsManager.init must have run first, or getInstance throws a RuntimeException.
     */
    private AdManager(AdManagerBuilder builder) {
        mAppAdManager = SybefenAdsManager.getInstance();
        // Whichever getInstance call runs first fixes the context behind the preferences file.
        mAdsPreferencesManager = AdsPreferencesManager.getInstance(builder.activity.getApplicationContext());
        mActivity = new WeakReference<>(builder.activity);
        mInterstitialUnitId = builder.interstitialUnitId;
        mNativeViewId = builder.nativeViewId;
        mNativePreferredAdSize = builder.preferredNativeAdSize;
        mNativeUnitID = builder.nativeUnitID;
    }

    /**
     * Call once after build, before any display method; otherwise mInterstitialAd is null and
     * display calls return false or run the action at once. The flags are read only at this
     * moment, and each call adds another native view to the container.
     */
    public void initializeAds() {
        if (mAppAdManager.areAdsEnabled()) {
            if (mAppAdManager.areInterstitialAdsEnabled() && mInterstitialUnitId != null) {
                setUpInterstitial();
            }
            if (mAppAdManager.areNativesEnabled()) {
                setUpNative(mNativeViewId);
            }
        }
    }


    private void setUpNative(@IdRes int nativeContainerID) {
        if (mActivity != null && !mActivity.get().isFinishing()) {
            // The container must be a ViewGroup; a missing id gives null and no view is added.
            ViewGroup nativeContainer = (ViewGroup) mActivity.get().findViewById(nativeContainerID);
            if (nativeContainer != null) {
                // With no native unit id the field stays null, so no listener is set and no
                // request is sent.
                if (!TextUtils.isEmpty(mNativeUnitID)) {
                    mNativeExpressAdView = new NativeExpressAdView(mActivity.get().getApplicationContext());
                    mNativeExpressAdView.setAdSize(mNativePreferredAdSize);
                    mNativeExpressAdView.setAdUnitId(mNativeUnitID);
                    nativeContainer.addView(mNativeExpressAdView);
                }
            }
            if (mNativeExpressAdView != null) {
                // When loading fails the view's height is set to 0 so the container shows no empty
                // gap; resumeAds brings the height back while ads are visible.
                mNativeExpressAdView.setAdListener(new AdListener(){
                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        collapseNative();
                    }
                });
                mNativeExpressAdView.loadAd(createAdRequest());
            }
        }
    }
    /**
     * Needs layout params on the view; addView without params gives it the container's defaults.
     */
    private void collapseNative() {
        ViewGroup.LayoutParams layoutParams = mNativeExpressAdView.getLayoutParams();
        layoutParams.height = 0;
        mNativeExpressAdView.setLayoutParams(layoutParams);
    }

    private void restoreNatives() {
        ViewGroup.LayoutParams layoutParams = mNativeExpressAdView.getLayoutParams();
        // Converts the AdSize height from dp to pixels for this activity; the default 80 dp height
        // becomes 240 px at a density of 3.
        layoutParams.height = mNativePreferredAdSize.getHeightInPixels(mActivity.get());
        mNativeExpressAdView.setLayoutParams(layoutParams);
    }


    /**
     * Each request marks every configured test device; an empty list gives a plain request.
     */
    private AdRequest createAdRequest() {
        AdRequest.Builder adBuilder = new AdRequest.Builder();
        Timber.d("Creating ad request...");

        // Register the configured test devices.
        Timber.d("How many test devices are available? %d", mAppAdManager.getTestDevices().size());
        for (String deviceID : mAppAdManager.getTestDevices()) {
            adBuilder.addTestDevice(deviceID);
        }
        return adBuilder.build();
    }

    /**
     * Set up interstitial ad.
     */
    private void setUpInterstitial() {
        mInterstitialAd = new InterstitialAd(mActivity.get().getApplicationContext());
        mInterstitialAd.setAdUnitId(mInterstitialUnitId);
        // Loading starts here, and isLoaded stays false until it finishes, so display calls made
        // before then show nothing.
        mInterstitialAd.loadAd(createAdRequest());
    }

    /**
     *
     * @param show if show interstitial register time to manage things.
     */
    private void showInterstitial(boolean show) {
        // Callers check isLoaded first. The timestamp is saved after show(), and the protection
        // time is measured from it; with show false the protection window is not restarted.
        mInterstitialAd.show();
        if (show)
            mAdsPreferencesManager.saveLastTimeShowedInterstitial(System.currentTimeMillis());
    }

    /**
     * Default Interstitial ad listener.
     */
    private void setDefaultAdListener() {
        // Set just before a show, so the close handler belongs to that showing; it always reloads,
        // resets the counter and then removes itself.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Ready for next interstitial.
                mInterstitialAd.loadAd(createAdRequest());
                resetInterstitialAdsTimes();
                // After removal the reload's onAdLoaded is not logged and later events reach no
                // handler.
                mInterstitialAd.setAdListener(null);
                super.onAdClosed();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                Timber.d("Mediation className : %s",mInterstitialAd.getMediationAdapterClassName());
            }
        });
    }

    /**
     * Returns true only when an ad was shown. Because shouldShowInterstitial runs before isLoaded,
     * points are added even while no ad is loaded; with a threshold of 3 and one point per call,
     * the third call shows the ad if one is loaded, and later calls keep trying while the counter
     * stays at or above 3.
     */
    public boolean displayInterstitial(double pointsToAdd) {
        boolean success = false;
        if (mAppAdManager.areAdsVisible() && mAppAdManager.areAdsEnabled() && mInterstitialAd != null) {
            if (shouldShowInterstitial(pointsToAdd) && mInterstitialAd.isLoaded()) {
                setDefaultAdListener();
                showInterstitial(true);
                success = true;
            }
        }
        return success;
    }

    /**
     * Same gating and point counting as the boolean overload, but the action always runs, either
     * at once or after the ad is closed.
     */
    public void displayInterstitial(double pointsToAdd, final boolean reload, final InterstitialAction action) {
        if (mAppAdManager.areAdsVisible() && mAppAdManager.areAdsEnabled() && mInterstitialAd != null) {
            if (shouldShowInterstitial(pointsToAdd) && mInterstitialAd.isLoaded()) {
                // A one-shot listener that replaces any earlier one for this showing.
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        // Without reload the shown ad stays spent and isLoaded stays false, so
                        // later calls go straight to the action until something loads it again.
                        if (reload) {
                            // Ready for next interstitial.
                            mInterstitialAd.loadAd(createAdRequest());
                        }
                        resetInterstitialAdsTimes();
                        // Runs after the counter reset, so the action sees a counter of 0.
                        action.doAfterInterstitialAction();
                        super.onAdClosed();
                        mInterstitialAd.setAdListener(null);
                    }
                });
                showInterstitial(true);
            } else {
                // Threshold, protection time or loading not met: the action runs in this call.
                action.doAfterInterstitialAction();
            }
        } else {
            // Ads hidden, disabled or not set up: the action runs in this call.
            action.doAfterInterstitialAction();
        }
    }

    /**
     * Skips the points and the protection time, so the interstitial flag is checked here, since
     * shouldShowInterstitial is not used. The counter is not touched until the ad is closed.
     */
    public boolean displayInterstitialNow(boolean registerTime) {
        boolean success = false;
        if (mAppAdManager.areAdsVisible() && mAppAdManager.areAdsEnabled() && mAppAdManager.areInterstitialAdsEnabled() && mInterstitialAd != null) {
            if (mInterstitialAd.isLoaded()) {
                setDefaultAdListener();
                showInterstitial(registerTime);
                success = true;
            }
        }
        return success;
    }

    /**
     * Forced show with a callback; the action runs at once unless an ad is actually shown.
     */
    public void displayInterstitialNow(boolean registerTime, final boolean reload, final InterstitialAction action) {
        if (mAppAdManager.areAdsVisible() && mAppAdManager.areAdsEnabled() && mAppAdManager.areInterstitialAdsEnabled() && mInterstitialAd != null) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        if (reload) {
                            // Ready for next interstitial.
                            mInterstitialAd.loadAd(createAdRequest());
                        }
                        resetInterstitialAdsTimes();
                        action.doAfterInterstitialAction();
                        super.onAdClosed();
                        mInterstitialAd.setAdListener(null);
                    }
                });
                showInterstitial(registerTime);
            } else {
                action.doAfterInterstitialAction();
            }
        } else {
            action.doAfterInterstitialAction();
        }
    }


    /**
     * Save the point to interstitial  to 0 and if random mode is enabled generate new point to interstitial.
     */
    private void resetInterstitialAdsTimes() {
        // The counter is reset when the ad is closed, not when it is shown.
        mAdsPreferencesManager.saveCurrentPointsForInterstitial(0);

        // Only random mode picks a new threshold; otherwise the configured count keeps applying.
        if (mAppAdManager.isRandomModeEnabled()) {
            int minPointsToShowInterstitial = mAppAdManager.getRandomMinPoints();
            int maxPointsToShowInterstitial = mAppAdManager.getRandomMaxPoints();

            generateRandomPointsToShowInterstitial(minPointsToShowInterstitial, maxPointsToShowInterstitial);
        }
    }

    /**
     * Get the number of time of each action that must trigger the show of an interstitial
     *
     * @return generated random points number if random mode is enabled otherwise points to show interstitial (established in config)
     */
    private int getPointsToShowInterstitial() {
        boolean enabledRandomMode = mAppAdManager.isRandomModeEnabled();

        // A threshold saved under the preference key wins over either default, even when random
        // mode is off. In random mode, before the first close nothing has been saved, so the
        // random minimum applies.
        return mAdsPreferencesManager.getTimesToShowInterstitial((enabledRandomMode) ? mAppAdManager.getRandomMinPoints() : mAppAdManager.getPointsToShowInterstitial());
    }

    /**
     * Generate a new random number between min and max (inclusive) and store it in preferences as well
     */
    private void generateRandomPointsToShowInterstitial(int min, int max) {
        // Math.random() is in [0,1), so for min 2 and max 4 the product is in [0,3), adding 2
        // gives [2,5), and the cast yields 2, 3 or 4.
        int randomNumber = (int) (Math.random() * (max - (min - 1)) + min);
        Timber.d("Next random number to show ads : %d",randomNumber);
        mAdsPreferencesManager.savePointsToShowInterstitial(randomNumber);
    }

    /**
     * @param valueToAdd if this event does not depend on times you can set value to add to interstitial.
     * @return true if times bigger equals than times set to show ad and the protection time has passed, false otherwise
     */
    private boolean shouldShowInterstitial(double valueToAdd) {
        double currentPoints = mAdsPreferencesManager.getCurrentPointsToInterstitial();
        // Rounding keeps repeated fractions from drifting: 2.9 + 0.1 is 2.9999999999999996 in
        // double, which rounds to 3.0 and meets a threshold of 3.
        currentPoints = round(currentPoints + valueToAdd, 1);
        // Saved before any check, so points add up even when this returns false.
        mAdsPreferencesManager.saveCurrentPointsForInterstitial(currentPoints);
        Timber.d("Current points to show interstitial : %f of %d",currentPoints,getPointsToShowInterstitial());
        // The wait must be strictly longer: with 30 seconds of protection, 30 elapsed seconds
        // still blocks and 31 allows.
        return mAppAdManager.areInterstitialAdsEnabled() && (currentPoints >= getPointsToShowInterstitial())
                && (!mAppAdManager.isProtectionTimeEnabled()
                || getSecondsSinceLastInterstitial() > mAppAdManager.getProtectionTime());
    }




    private long getSecondsSinceLastInterstitial() {
        // With no show recorded the last time is 0, so the elapsed seconds count from the epoch
        // and exceed any protection time.
        long secondsSinceLastInterstitial = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - getInterstitialLastTime());

        Timber.d("Seconds since last interstitial : %d ; Protection time : %d",secondsSinceLastInterstitial,mAppAdManager.getProtectionTime());
        return secondsSinceLastInterstitial;
    }



    private long getInterstitialLastTime() {
        return mAdsPreferencesManager.getLasTimeInterstitialShowed();
    }



    /**
     * Method to call from activity class
     */
    public void resumeAds() {
        // Must be called from the activity's onResume; when ads were hidden meanwhile the view is
        // collapsed instead of resumed.
        if (mNativeExpressAdView != null) {
            if (mAppAdManager.areAdsVisible() && mAppAdManager.areAdsEnabled()) {
                // Set correct height and resume ads
                restoreNatives();
                mNativeExpressAdView.resume();
            } else {
                collapseNative();
            }
        }
    }

    /**
     * Method to call from activity class
     */
    public void pauseAds() {
        if (mNativeExpressAdView != null)
            mNativeExpressAdView.pause();
    }

    /**
     * Method to call from activity class
     */
    public void destroyAds() {
        if (mNativeExpressAdView != null)
            mNativeExpressAdView.destroy();
    }


    /**
     * new BigDecimal(double) takes the exact binary value before HALF_UP rounding; negative places
     * are rejected.
     */
    private double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    /**
     * The activity is used both to resolve string resources in the int overloads and as the
     * manager's weak reference.
     */
    public static class AdManagerBuilder {
        private Activity activity;
        @IdRes
        private int nativeViewId;
        private String nativeUnitID;

        private String interstitialUnitId;
        private AdSize preferredNativeAdSize;

        public AdManagerBuilder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Enable to insert a native on view.
         *
         * @param nativeViewId viewId of native container.
         */
        public AdManagerBuilder enableNativeOnView(@IdRes int nativeViewId, String adUnitID) {
            this.nativeViewId = nativeViewId;
            this.nativeUnitID = adUnitID;
            // Default size is full width and 80 dp high.
            this.preferredNativeAdSize = new AdSize(AdSize.FULL_WIDTH, 80);
            return this;
        }

        /**
         * Enable to insert a native on view.
         *
         * @param nativeViewId viewId of native container.
         */
        public AdManagerBuilder enableNativeOnView(@IdRes int nativeViewId, @StringRes int adUnitID) {
            this.nativeViewId = nativeViewId;
            // The resource is resolved at once through the activity, so later changes to the
            // resource do not reach this builder.
            this.nativeUnitID = activity.getString(adUnitID);
            this.preferredNativeAdSize = new AdSize(AdSize.FULL_WIDTH, 80);
            return this;
        }

        /**
         * Enable to insert a native on view.
         *
         * @param nativeViewId viewId of native container.
         */
        public AdManagerBuilder enableNativeOnView(@IdRes int nativeViewId, String adUnitID, AdSize preferredSize) {
            // The size is used as given, with no default.
            this.nativeViewId = nativeViewId;
            this.preferredNativeAdSize = preferredSize;
            this.nativeUnitID = adUnitID;
            return this;
        }
        /**
         * Enable to insert a native on view.
         *
         * @param nativeViewId viewId of native container.
         */
        public AdManagerBuilder enableNativeOnView(@IdRes int nativeViewId, @StringRes int adUnitID, AdSize preferredSize) {
            this.nativeViewId = nativeViewId;
            this.preferredNativeAdSize = preferredSize;
            this.nativeUnitID = activity.getString(adUnitID);
            return this;
        }

        /**
         * Without calling this, initializeAds creates no interstitial.
         */
        public AdManagerBuilder enableInterstitialsWithUnitId(String unitId) {
            this.interstitialUnitId = unitId;
            return this;
        }

        public AdManagerBuilder enableInterstitialsWithUnitId(@StringRes int unitId) {
            this.interstitialUnitId = activity.getString(unitId);
            return this;
        }



        /**
         *
         * @return built object of <b>AdManager</b> class
         */
        public AdManager build() {
            // No validation happens; when a setter is called twice, the last values win.
            return new AdManager(this);
        }
    }

}
