/*
 * Stand-in for the Spotlight library (not served by any registry here).
 */
package com.wooplr.spotlight.utils;

public interface SpotlightListener {
    void onUserClicked(String spotlightViewId);
}
