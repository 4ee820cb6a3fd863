/*
 * Stand-in for the Flutter embedding's FlutterActivity: onCreate makes the engine, shows a root for
 * its platform views and calls configureFlutterEngine; onDestroy calls cleanUpFlutterEngine, then
 * destroys the engine.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        flutterEngine = new FlutterEngine(this, root);
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        cleanUpFlutterEngine(flutterEngine);
        flutterEngine.destroy();
        super.onDestroy();
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
    }

    public Context getContext() {
        return this;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
