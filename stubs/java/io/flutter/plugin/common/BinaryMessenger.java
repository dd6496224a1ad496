// Stands in for the Flutter engine's io.flutter.plugin.common.BinaryMessenger (a host these
// machines lack): the link between the Android side and the Dart side of the engine, on which
// each channel name has one handler.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** A call the Android side sends to the Dart side on a channel. */
    void send(String channel, MethodCall call);

    /** The handler for the Dart side's calls on a channel; null removes it. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
