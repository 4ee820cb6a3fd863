/*
 * Stand-in for the google_mobile_ads plugin: native ad factories kept per engine and id, and the
 * plugin's hand-over of a loaded ad to the factory registered under an id. No ads are requested.
 */
package io.flutter.plugins.googlemobileads;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import io.flutter.embedding.engine.FlutterEngine;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class GoogleMobileAdsPlugin {
    public interface NativeAdFactory {
        NativeAdView createNativeAd(NativeAd nativeAd, Map<String, Object> customOptions);
    }

    private static final Map<FlutterEngine, Map<String, NativeAdFactory>> factories = new WeakHashMap<>();

    public static synchronized boolean registerNativeAdFactory(
            FlutterEngine engine, String factoryId, NativeAdFactory factory) {
        return factories.computeIfAbsent(engine, e -> new HashMap<>()).putIfAbsent(factoryId, factory) == null;
    }

    public static synchronized NativeAdFactory unregisterNativeAdFactory(FlutterEngine engine, String factoryId) {
        Map<String, NativeAdFactory> forEngine = factories.get(engine);
        return forEngine == null ? null : forEngine.remove(factoryId);
    }

    /** The plugin's part once an ad has loaded: the factory under factoryId builds its view. */
    public static NativeAdView showNativeAd(
            FlutterEngine engine, String factoryId, NativeAd ad, Map<String, Object> customOptions) {
        NativeAdFactory factory;
        synchronized (GoogleMobileAdsPlugin.class) {
            Map<String, NativeAdFactory> forEngine = factories.get(engine);
            factory = forEngine == null ? null : forEngine.get(factoryId);
        }
        if (factory == null) {
            throw new IllegalStateException("No NativeAdFactory registered under " + factoryId);
        }
        return factory.createNativeAd(ad, customOptions);
    }
}
