package com.sybefen.ads;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the interstitial counters in a private preferences file, so they survive restarts.
 */
public class AdsPreferencesManager {

    private static final String ADS_INTERSTITIAL_LAST_TIME_SHOWED = "ads_interstitial_last_time_showed";
    private static final String ADS_CURRENT_POINTS_TO_INTERSTITIAL = "ads_current_points_to_show_interstitial";
    private static final String ADS_POINTS_TO_SHOW_INTERSTITIALS = "ads_points_to_show_interstitial";
    private SharedPreferences mAdsSharedPreferences;
    private static AdsPreferencesManager sInstance;

    private static final String ADS_SHARED_PREFERENCES = "sp_ads_library";

    /**
     * The first call fixes the instance. Contexts passed later are ignored.
     */
    public static AdsPreferencesManager getInstance(Context context) {
        if (sInstance == null)
            sInstance = new AdsPreferencesManager(context);
        return sInstance;
    }
    private AdsPreferencesManager(Context context) {
        mAdsSharedPreferences = context.getSharedPreferences(ADS_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }


    /**
     * Store in shared preferences the last time a interstitial was shown
     * @param lastTimeAdTriggered time to save
     */
    public void saveLastTimeShowedInterstitial(long lastTimeAdTriggered){
        mAdsSharedPreferences.edit().putLong(ADS_INTERSTITIAL_LAST_TIME_SHOWED,lastTimeAdTriggered).apply();
    }

    /**
     * Store current times to show interstitial to reach a number. If the value to compare
     * is bigger the interstitial will be shown.
     */
    public void saveCurrentPointsForInterstitial(double pointForIntent) {
        // SharedPreferences has no double type, so the raw bits are stored as a long. They must be
        // read back with longBitsToDouble.
        mAdsSharedPreferences.edit().putLong(ADS_CURRENT_POINTS_TO_INTERSTITIAL, Double.doubleToRawLongBits(pointForIntent)).apply();
    }

    /**
     * Get current times to show interstitial
     * @return current times store in shared preferences
     */
    public double getCurrentPointsToInterstitial(){
        // The default long 0 decodes to 0.0 points.
        return Double.longBitsToDouble(mAdsSharedPreferences.getLong(ADS_CURRENT_POINTS_TO_INTERSTITIAL, 0));
    }

    public int getTimesToShowInterstitial(int pointForIntent){
        // Returns the given fallback until a random threshold has been saved.
        return mAdsSharedPreferences.getInt(ADS_POINTS_TO_SHOW_INTERSTITIALS,pointForIntent);
    }

    public void savePointsToShowInterstitial(int pointsForIntent){
        mAdsSharedPreferences.edit().putInt(ADS_POINTS_TO_SHOW_INTERSTITIALS,pointsForIntent).apply();
    }

    public long getLasTimeInterstitialShowed(){
        // Returns 0 when no interstitial has been recorded.
        return mAdsSharedPreferences.getLong(ADS_INTERSTITIAL_LAST_TIME_SHOWED,0);
    }

}
