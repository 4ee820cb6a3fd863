/*
 * Checks the app's start and teardown through the running activity. The first test confirms that a
 * repeated Application.onCreate keeps a single FirebaseApp, that the three channels and three view
 * factories answer before any view exists, that the native ad factory is registered, and that
 * destroying the activity drops the pool singleton and the ad factory. The second test calls
 * onTrimMemory at three levels while MediaServer's slowGate holds preload downloads open, and
 * reads isVideoPreloaded to see which preloads each level keeps or stops.
 */
package com.garnodor.dmsplus;

import android.app.Application;
import android.content.ComponentCallbacks2;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.firebase.FirebaseApp;

import io.flutter.embedding.engine.platform.PlatformViewsController.PlatformViewRegistry;
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class AppStartTest extends AppTestBase {

    @Test
    public void startRegistersChannelsViewsAndAdFactoryAndCleanUpReleasesThem() throws Exception {
        Application app = controller.get().getApplication();
        // The test calls onCreate on this object again below, so it has to be the app's own
        // Application class.
        assertTrue(app instanceof DmsApplication);
        assertEquals(1, FirebaseApp.getApps(app).size());
        app.onCreate();
        // A second onCreate still leaves exactly one FirebaseApp, so running startup twice does
        // not add a second default app.
        assertEquals(1, FirebaseApp.getApps(app).size());
        assertTrue(ShadowLog.getLogsForTag("DmsApplication").isEmpty());

        // No view exists yet, so player and multi_player answer NO_PLAYER, while the pool channel
        // still answers isPlaying with false.
        assertEquals("NO_PLAYER", call(PLAYER, "play", null).error);
        assertEquals("NO_PLAYER", call(MULTI, "play", null).error);
        assertEquals(false, value(POOL, "isPlaying", null));
        PlatformViewRegistry registry = engine.getPlatformViewsController().getRegistry();
        assertTrue(registry.getFactory("custom-video-player") instanceof CustomVideoPlayerFactory);
        assertTrue(registry.getFactory("multi-video-player") instanceof MultiPlayerFactory);
        assertTrue(registry.getFactory("short-video-item") instanceof ShortVideoItemViewFactory);
        // Only the headline is set and every other asset is null, yet the factory still returns a
        // view.
        NativeAd ad = new NativeAd("Headline", null, null, null, null, null, null);
        assertNotNull(GoogleMobileAdsPlugin.showNativeAd(engine, "adFactoryExample", ad, Collections.emptyMap()));

        ShortVideoPlayerPool pool = ShortVideoPlayerPool.Companion.getInstance(app);
        // One URL with initialIndex 0 is enough for the pool to build the player for index 0
        // before the call returns.
        call(POOL, "initialize", map("urls", List.of(server.url("240p.m3u8")), "initialIndex", 0));
        assertNotNull(pool.getPlayer(0));
        // After the activity is destroyed, index 0 is no longer ready, getInstance returns a
        // different pool, and showNativeAd under the same factory id throws IllegalStateException.
        destroy();
        assertFalse(pool.isReady(0));
        assertNotSame(pool, ShortVideoPlayerPool.Companion.getInstance(app));
        assertThrows(IllegalStateException.class,
                () -> GoogleMobileAdsPlugin.showNativeAd(engine, "adFactoryExample", ad, Collections.emptyMap()));
    }

    @Test
    public void trimMemoryReachesThePreloaderCleanupForItsLevel() throws Exception {
        Application app = controller.get().getApplication();
        // The nanoTime query makes each URL unique, so no preload state left by another test can
        // match it.
        String done = server.url("240p_0.ts?trim=" + System.nanoTime());
        String slow = server.url("slow/a?trim=" + System.nanoTime());
        // A fresh latch holds back the second half of each slow/ body until countDown is called
        // below.
        server.slowGate = new java.util.concurrent.CountDownLatch(1);
        call(PLAYER, "preloadVideos", map("urls", List.of(done, slow)));
        waitFor("first preload", () -> Boolean.TRUE.equals(value(PLAYER, "isVideoPreloaded", map("url", done))));

        // At UI_HIDDEN the finished preload is kept.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertEquals(true, value(PLAYER, "isVideoPreloaded", map("url", done)));
        server.slowGate.countDown();
        waitFor("slow preload", () -> Boolean.TRUE.equals(value(PLAYER, "isVideoPreloaded", map("url", slow))));

        // At RUNNING_MODERATE the finished preload is dropped, so done now reads false.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertEquals(false, value(PLAYER, "isVideoPreloaded", map("url", done)));

        String cancelled = server.url("slow/b?trim=" + System.nanoTime());
        server.slowGate = new java.util.concurrent.CountDownLatch(1);
        call(PLAYER, "preloadVideos", map("urls", List.of(cancelled)));
        waitFor("slow request", () -> server.requestsFor("slow/b") > 0);
        // CRITICAL arrives while slow/b is still held open; the gate then opens and 500 ms pass,
        // and the URL still reads false, so the download in flight was stopped rather than
        // finished.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        server.slowGate.countDown();
        Thread.sleep(500);
        assertEquals(false, value(PLAYER, "isVideoPreloaded", map("url", cancelled)));
        assertTrue(ShadowLog.getLogsForTag("DmsApplication").isEmpty());
    }
}
