/*
 * Stand-in for the Flutter engine's Dart executor. It is the messenger between this side and the
 * Dart side, which the start or a test plays: callFromDart reaches the handler set for the channel
 * and hands its reply back; calls sent from this side reach the receiver that Dart set.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    /** What Dart does with a call that reaches it. */
    public interface DartReceiver {
        void onMethodCall(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartReceiver dart;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void send(String channel, MethodCall call) {
        DartReceiver receiver = dart;
        if (receiver != null) {
            receiver.onMethodCall(channel, call);
        }
    }

    public void setDartReceiver(DartReceiver receiver) {
        dart = receiver;
    }

    /** A call from Dart; with no handler on the channel, Dart gets notImplemented. */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
