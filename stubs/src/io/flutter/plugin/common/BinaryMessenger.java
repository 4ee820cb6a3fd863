/*
 * Stand-in for the Flutter engine's messenger: it carries method calls between the Dart side and
 * the handlers set on this side, by channel name. Values pass as the standard codec hands them over.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets the handler that calls from Dart under this channel name reach; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call from this side to Dart. */
    void send(String channel, MethodCall call);
}
