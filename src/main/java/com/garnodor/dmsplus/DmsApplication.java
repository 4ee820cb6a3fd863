/*
 * Sets up the process when the app starts and reacts to memory pressure. Startup registers
 * Firebase once, logging any failure instead of crashing, then calls i_2.b. Moderate or low trim
 * levels go to one G_2 cleanup call and critical to another.
 */
package com.garnodor.dmsplus;

import C.u_2;

import android.util.Log;

import com.google.firebase.FirebaseApp;

import io.flutter.app.FlutterApplication;

import j2.G_2;
import j2.i_2;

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
        i_2.b(this);
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Any other level, such as background or UI-hidden, triggers no cleanup.
        if (level == TRIM_MEMORY_RUNNING_MODERATE || level == TRIM_MEMORY_RUNNING_LOW) {
            try {
                G_2.f.e(this).b();
            } catch (Exception e) {
                u_2.w("onTrimMemory cleanup failed: ", e.getMessage(), "DmsApplication");
            }
        } else if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            try {
                G_2.f.e(this).c();
            } catch (Exception e) {
                u_2.w("onTrimMemory cleanup failed: ", e.getMessage(), "DmsApplication");
            }
        }
    }
}
