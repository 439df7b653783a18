package com.sybefen.safeguard;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

/**
 * Knows whether this process started the app through its launcher activity. A process that the
 * system restores straight into a later screen (after it died in the background) did not, so the
 * work that the launcher does first was never done.
 */
public class SafeguardManager {

    private static SafeguardManager sInstance;

    private Application application;
    private boolean startedFromLauncher;

    public static synchronized SafeguardManager getInstance() {
        if (sInstance == null) {
            sInstance = new SafeguardManager();
        }
        return sInstance;
    }

    public void init(Application application) {
        this.application = application;
        final ComponentName launcher = getLaunchIntent().getComponent();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                if (activity.getComponentName().equals(launcher)) {
                    startedFromLauncher = true;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public boolean isStartedFromLauncher() {
        return startedFromLauncher;
    }

    /**
     * The launcher activity in a new task, in place of whatever was there.
     */
    Intent getLaunchIntent() {
        return application.getPackageManager().getLaunchIntentForPackage(application.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }
}
