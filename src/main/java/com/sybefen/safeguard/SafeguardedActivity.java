package com.sybefen.safeguard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

/**
 * A screen that needs the app to have started through its launcher. In a process where it did
 * not, the screen restarts the app from the launcher instead of running onCreateSafeguarded, and
 * onDestroySafeguarded runs only after onCreateSafeguarded did.
 */
public abstract class SafeguardedActivity extends AppCompatActivity {

    private boolean safeguardedCreated;

    protected abstract void onCreateSafeguarded(@Nullable Bundle savedInstanceState);

    protected abstract void onDestroySafeguarded();

    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SafeguardManager safeguard = SafeguardManager.getInstance();
        if (safeguard.isStartedFromLauncher()) {
            safeguardedCreated = true;
            onCreateSafeguarded(savedInstanceState);
        } else {
            startActivity(safeguard.getLaunchIntent());
            finish();
        }
    }

    @Override
    protected final void onDestroy() {
        if (safeguardedCreated) {
            onDestroySafeguarded();
        }
        super.onDestroy();
    }
}
