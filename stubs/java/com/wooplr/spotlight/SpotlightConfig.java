/*
 * Stand-in for the Spotlight library (not served by any registry here): how a spotlight looks.
 */
package com.wooplr.spotlight;

import android.graphics.Color;

public class SpotlightConfig {

    long fadingTextDuration = 400L;
    int maskColor = 0x70000000;
    int headingTvColor = Color.WHITE;
    int lineAndArcColor = Color.WHITE;
    boolean performClick;
    /**
     * Stored but never read, so a back press does not remove this stub's spotlight.
     */
    boolean dismissOnBackpress;

    public void setFadingTextDuration(long fadingTextDuration) {
        this.fadingTextDuration = fadingTextDuration;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public void setHeadingTvColor(int headingTvColor) {
        this.headingTvColor = headingTvColor;
    }

    public void setLineAndArcColor(int lineAndArcColor) {
        this.lineAndArcColor = lineAndArcColor;
    }

    public void setPerformClick(boolean performClick) {
        this.performClick = performClick;
    }

    public void setDismissOnBackpress(boolean dismissOnBackpress) {
        this.dismissOnBackpress = dismissOnBackpress;
    }
}
