/* Stand-in for the Flutter engine: its Dart executor and platform views, no Dart VM. */
package io.flutter.embedding.engine;

import android.content.Context;
import android.view.ViewGroup;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.platform.PlatformViewsController;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController;

    public FlutterEngine(Context context, ViewGroup host) {
        platformViewsController = new PlatformViewsController(context, host);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    /** Disposes the views still shown, as the engine does when it goes. */
    public void destroy() {
        platformViewsController.disposeAll();
    }
}
