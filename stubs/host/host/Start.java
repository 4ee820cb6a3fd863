/*
 * The start: the host's part. It runs the app under Robolectric as Android would (DmsApplication
 * from the manifest, then MainActivity through its lifecycle) on the stand-in device's decoders, and
 * lets a user play the Dart side, one line at a time from standard input:
 *   view ID TYPE {json}          make a platform view of TYPE with JSON creation params
 *   dispose ID                   dispose that view
 *   call CHANNEL METHOD {json}   call a method on player, multi_player or short_video_pool
 *   ad FACTORY {json}            the ads plugin hands a loaded ad (headline, body, callToAction,
 *                                advertiser, starRating, icon and media as colours) to FACTORY
 *   wait MS                      let MS milliseconds pass
 *   trim LEVEL                   onTrimMemory(LEVEL), e.g. 5, 10 or 15
 *   failhw                       make the hardware AVC decoder fail from now on
 *   quit                         destroy the activity and stop
 * It prints each reply, error and notImplemented, and every event sent to Dart. Between lines and
 * during a wait the main looper runs in step with real time.
 */
package host;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garnodor.dmsplus.MainActivity;
import com.google.android.gms.ads.nativead.MediaContent;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
    public static final String CHANNEL_PREFIX = "com.garnodor.dmsplus/";

    public static void main(String[] args) {
        org.junit.runner.Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("start failed: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        Device.install();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        FlutterEngine engine = controller.get().getFlutterEngine();
        engine.getDartExecutor().setDartReceiver((channel, call) ->
                System.out.println("event " + channel.substring(CHANNEL_PREFIX.length()) + " " + call.method + " "
                        + call.arguments));
        System.out.println("started: type a command, or quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            try {
                run(controller, engine, line);
            } catch (RuntimeException e) {
                System.out.println("failed: " + e);
            }
            idle(50);
        }
        controller.pause().stop().destroy();
        idle(50);
        System.out.println("quit: activity destroyed");
    }

    private static void run(ActivityController<MainActivity> controller, FlutterEngine engine, String line)
            throws Exception {
        String[] words = line.split("\\s+", 4);
        switch (words[0]) {
            case "view":
                int id = Integer.parseInt(words[1]);
                try {
                    engine.getPlatformViewsController().createView(id, words[2], json(words, 3));
                    System.out.println("view " + id + " created: " + words[2]);
                } catch (IllegalArgumentException | IllegalStateException e) {
                    System.out.println("view " + id + " refused: " + e.getMessage());
                }
                break;
            case "dispose":
                engine.getPlatformViewsController().disposeView(Integer.parseInt(words[1]));
                System.out.println("view " + words[1] + " disposed");
                break;
            case "call":
                String label = words[1] + " " + words[2];
                engine.getDartExecutor().callFromDart(CHANNEL_PREFIX + words[1], new MethodCall(words[2], json(words, 3)),
                        reply(label));
                break;
            case "ad":
                String[] ad = line.split("\\s+", 3);
                showAd(controller, engine, ad[1], ad.length > 2 ? ad[2] : "{}");
                break;
            case "wait":
                idle(Long.parseLong(words[1]));
                break;
            case "trim":
                controller.get().getApplication().onTrimMemory(Integer.parseInt(words[1]));
                System.out.println("trimmed: " + words[1]);
                break;
            case "failhw":
                Device.failHardware();
                System.out.println("hardware AVC decoder fails from now on");
                break;
            default:
                System.out.println("unknown command: " + words[0]);
        }
    }

    /** The Dart side's view of a reply. */
    private static MethodChannel.Result reply(String label) {
        return new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                System.out.println("reply " + label + ": " + result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println("error " + label + ": " + errorCode + " " + errorMessage);
            }

            @Override
            public void notImplemented() {
                System.out.println("notImplemented " + label);
            }
        };
    }

    private static void showAd(ActivityController<MainActivity> controller, FlutterEngine engine, String factoryId,
            String fields) throws Exception {
        Map<?, ?> f = (Map<?, ?>) fromJson(new JSONTokener(fields).nextValue());
        Number stars = (Number) f.get("starRating");
        NativeAd ad = new NativeAd((String) f.get("headline"), (String) f.get("body"), (String) f.get("callToAction"),
                f.get("icon") == null ? null : new NativeAd.Image(colour(f.get("icon"))),
                stars == null ? null : stars.doubleValue(), (String) f.get("advertiser"),
                f.get("media") == null ? null : new MediaContent(colour(f.get("media"))));
        NativeAdView view = GoogleMobileAdsPlugin.showNativeAd(engine, factoryId, ad, Collections.emptyMap());
        ((ViewGroup) controller.get().findViewById(android.R.id.content)).addView(view);
        System.out.println("ad shown by " + factoryId);
        print("headline", view.getHeadlineView());
        print("body", view.getBodyView());
        print("callToAction", view.getCallToActionView());
        print("icon", view.getIconView());
        print("starRating", view.getStarRatingView());
        print("advertiser", view.getAdvertiserView());
        print("media", view.getMediaView());
    }

    private static String describe(Drawable drawable) {
        return drawable instanceof ColorDrawable
                ? String.format("colour #%08X", ((ColorDrawable) drawable).getColor()) : String.valueOf(drawable);
    }

    private static ColorDrawable colour(Object name) {
        return new ColorDrawable(Color.parseColor(name.toString()));
    }

    private static void print(String asset, View view) {
        String shows;
        if (view == null) {
            shows = "no view";
        } else if (view.getVisibility() != View.VISIBLE) {
            shows = "hidden";
        } else if (view instanceof TextView) {
            shows = ((TextView) view).getText().toString();
        } else if (view instanceof RatingBar) {
            shows = ((RatingBar) view).getRating() + " stars";
        } else if (view instanceof ImageView) {
            shows = describe(((ImageView) view).getDrawable());
        } else if (view instanceof MediaView) {
            MediaContent media = ((MediaView) view).getMediaContent();
            shows = media == null ? "nothing" : describe(media.getMainImage());
        } else {
            shows = view.toString();
        }
        System.out.println("  " + asset + ": " + shows);
    }

    /** Runs the main looper in small steps while real time passes, so the players' callbacks arrive. */
    public static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private static Object json(String[] words, int at) throws Exception {
        return words.length > at ? fromJson(new JSONTokener(words[at]).nextValue()) : null;
    }

    /** JSON as the standard codec hands it over: Integer or Long, Double, String, Boolean, List, Map. */
    private static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
