/*
 * Stand-in for Google Mobile Ads (an ad service that can't be reached here): initialization only
 * records the application id.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static String sAppId;

    public static void initialize(Context context, String appId) {
        sAppId = appId;
    }
}
