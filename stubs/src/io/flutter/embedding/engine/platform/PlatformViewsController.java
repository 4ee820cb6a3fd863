/*
 * Stand-in for the Flutter engine's platform views controller. Dart asks for a view of a type with
 * its creation params; the factory registered for that type makes it, and its view is shown in the
 * activity until Dart disposes it or the engine goes.
 */
package io.flutter.embedding.engine.platform;

import android.content.Context;
import android.view.ViewGroup;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlatformViewsController {
    /** Stand-in for the engine's PlatformViewRegistry. */
    public static class PlatformViewRegistry {
        private final Map<String, PlatformViewFactory> factories = new LinkedHashMap<>();

        public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
            return factories.putIfAbsent(viewTypeId, factory) == null;
        }

        public PlatformViewFactory getFactory(String viewTypeId) {
            return factories.get(viewTypeId);
        }
    }

    private final Context context;
    private final ViewGroup host;
    private final PlatformViewRegistry registry = new PlatformViewRegistry();
    private final Map<Integer, PlatformView> views = new LinkedHashMap<>();

    public PlatformViewsController(Context context, ViewGroup host) {
        this.context = context;
        this.host = host;
    }

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public PlatformView createView(int viewId, String viewType, Object creationParams) {
        PlatformViewFactory factory = registry.getFactory(viewType);
        if (factory == null) {
            throw new IllegalStateException("No factory registered for view type " + viewType);
        }
        PlatformView view = factory.create(context, viewId, creationParams);
        views.put(viewId, view);
        host.addView(view.getView());
        return view;
    }

    public void disposeView(int viewId) {
        PlatformView view = views.remove(viewId);
        if (view != null) {
            host.removeView(view.getView());
            view.dispose();
        }
    }

    public void disposeAll() {
        for (Integer viewId : new ArrayList<>(views.keySet())) {
            disposeView(viewId);
        }
    }
}
