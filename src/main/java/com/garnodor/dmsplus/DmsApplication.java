/*
 * Sets up the process when the app starts and reacts to memory pressure. Startup registers
 * Firebase once, logging any failure instead of crashing, then opens the shared video cache.
 * Moderate or low trim levels clear the VideoPreloader's tracking and critical cancels its preloads.
 */
package com.garnodor.dmsplus;

import android.util.Log;

import com.google.firebase.FirebaseApp;

import io.flutter.app.FlutterApplication;

public class DmsApplication extends FlutterApplication {
    @Override
    public final void onCreate() {
        super.onCreate();
        try {
            // Skips registration when an app already exists, so a second initializeApp call never
            // happens.
            if (FirebaseApp.getApps(this).isEmpty()) {
                FirebaseApp.initializeApp(this);
            }
        } catch (Exception e) {
            Log.e("DmsApplication", "FirebaseApp.initializeApp failed: " + e.getMessage(), e);
        }
        // Runs even if Firebase setup threw, since the catch swallows the error.
        CustomVideoPlayerView.Companion.getCache(this);
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Any other level, such as background or UI-hidden, triggers no cleanup.
        if (level == TRIM_MEMORY_RUNNING_MODERATE || level == TRIM_MEMORY_RUNNING_LOW) {
            try {
                VideoPreloader.Companion.getInstance(this).clearTracking();
            } catch (Exception e) {
                Log.w("DmsApplication", "onTrimMemory cleanup failed: " + e.getMessage());
            }
        } else if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            try {
                VideoPreloader.Companion.getInstance(this).cancelAll();
            } catch (Exception e) {
                Log.w("DmsApplication", "onTrimMemory cleanup failed: " + e.getMessage());
            }
        }
    }
}
