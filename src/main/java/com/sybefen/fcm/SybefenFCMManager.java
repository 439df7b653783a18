/*
 * Subscribes the app to the push topic named after its package name and logs whether that worked,
 * through a single shared instance that holds the application context.
 */
package com.sybefen.fcm;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import timber.log.Timber;

/**
 * Registers the app for push messages: it subscribes to the app's topic, its package name.
 */
public class SybefenFCMManager {

    private static SybefenFCMManager sInstance;

    private final Context mContext;

    private SybefenFCMManager(Context context) {
        // Keeps the application context rather than the caller's, so the shared instance never
        // holds on to an activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized SybefenFCMManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SybefenFCMManager(context);
        }
        return sInstance;
    }

    public void init() {
        final String topic = mContext.getPackageName();
        // The subscription completes asynchronously; its result is only logged, and a failed one
        // is not retried here.
        FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Timber.d("Subscribed to topic %s", topic);
                } else {
                    Timber.w(task.getException(), "Could not subscribe to topic %s", topic);
                }
            }
        });
    }
}
