/*
 * Stand-in for Flutter's StandardMessageCodec. No bytes cross here: values reach this side already
 * as the codec decodes them (Integer or Long, Double, String, Boolean, List, Map).
 */
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
