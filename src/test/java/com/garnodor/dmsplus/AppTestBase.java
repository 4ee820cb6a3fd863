/*
 * Base for the app tests, run under Robolectric. Before each test it starts MainActivity through
 * its lifecycle and takes its engine, and it destroys the activity afterwards unless the test
 * already did. Tests act as the Dart side: call sends a method call into a named channel and
 * records the reply in a Reply, and every method call the app sends toward Dart is stored in
 * events. waitFor polls a condition between idle steps, and playerOf and playersIn read players
 * out of platform view containers.
 */
package com.garnodor.dmsplus;

import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import host.Device;
import host.Start;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/** Starts the app as Android does and plays the Dart side over the stand-in engine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Channel names without Start.CHANNEL_PREFIX; call adds the prefix and the Dart receiver
     * strips it.
     */
    static final String PLAYER = "player";
    static final String MULTI = "multi_player";
    static final String POOL = "short_video_pool";

    protected MediaServer server;
    protected ActivityController<MainActivity> controller;
    protected FlutterEngine engine;
    /** Every onPlayerEvent sent to Dart: channel, event, data. */
    protected final List<Object[]> events = new CopyOnWriteArrayList<>();
    /**
     * Set by destroy, so stopApp skips a second destroy when the test already destroyed the
     * activity.
     */
    private boolean destroyed;

    /**
     * Records whichever Result callback ran; if none ran, value and error stay null and
     * notImplemented stays false.
     */
    static final class Reply {
        Object value;
        String error;
        boolean notImplemented;
    }

    @Before
    public void startApp() throws Exception {
        // One server is shared by every test in the JVM, so state that outlives a test must not
        // reuse the same URL.
        server = MediaServer.get();
        Device.install();
        // Robolectric's setup moves the activity through create, start, postCreate, resume and
        // visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        engine = controller.get().getFlutterEngine();
        // Assumes every outgoing call carries a map with event and data keys, and stores channel
        // (prefix removed), event and data.
        engine.getDartExecutor().setDartReceiver((channel, call) -> {
            Map<?, ?> event = (Map<?, ?>) call.arguments;
            events.add(new Object[] {channel.substring(Start.CHANNEL_PREFIX.length()), event.get("event"),
                    event.get("data")});
        });
    }

    @After
    public void stopApp() throws Exception {
        if (!destroyed) {
            destroy();
        }
    }

    protected void destroy() throws Exception {
        destroyed = true;
        // Pauses, stops and destroys in Android's order, then idles so that work posted during
        // teardown can run.
        controller.pause().stop().destroy();
        Start.idle(20);
    }

    protected Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // Tests read the returned Reply at once, so they rely on the handler replying before
        // callFromDart returns.
        engine.getDartExecutor().callFromDart(Start.CHANNEL_PREFIX + channel, new MethodCall(method, arguments),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply.value = result;
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        // Keeps only the error code; the message and details are dropped.
                        reply.error = errorCode;
                    }

                    @Override
                    public void notImplemented() {
                        reply.notImplemented = true;
                    }
                });
        return reply;
    }

    protected Object value(String channel, String method, Object arguments) {
        return call(channel, method, arguments).value;
    }

    protected PlatformView view(int id, String type, Object params) {
        return engine.getPlatformViewsController().createView(id, type, params);
    }

    /** The player that a custom-video-player view shows. */
    protected static Player playerOf(PlatformView view) {
        // Reads the first child of the view's container as the PlayerView, so the
        // custom-video-player view must put its PlayerView at index 0.
        return ((PlayerView) ((ViewGroup) view.getView()).getChildAt(0)).getPlayer();
    }

    /**
     * Casts every child to PlayerView, so the container must hold nothing else.
     */
    protected static List<Player> playersIn(View container) {
        List<Player> players = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) container).getChildCount(); i++) {
            players.add(((PlayerView) ((ViewGroup) container).getChildAt(i)).getPlayer());
        }
        return players;
    }

    protected List<Object> events(String channel, String event) {
        List<Object> data = new ArrayList<>();
        for (Object[] e : events) {
            if (e[0].equals(channel) && e[1].equals(event)) {
                data.add(e[2]);
            }
        }
        return data;
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 s. The assert fails only when the condition is still false after it;
        // Start.idle(20) runs between checks.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Start.idle(20);
        }
    }

    protected void waitReady(Player player) throws InterruptedException {
        waitFor("player ready", () -> player.getPlaybackState() == Player.STATE_READY);
    }

    /**
     * Reads the arguments as key, value pairs in insertion order, for example map("url", u,
     * "language", "id") gives {url=u, language=id}; an odd count throws on the last key.
     */
    protected static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
