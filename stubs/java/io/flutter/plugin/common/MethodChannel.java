// Stands in for the Flutter engine's io.flutter.plugin.common.MethodChannel (a host these
// machines lack): a named channel on a BinaryMessenger; the handler receives the Dart side's
// calls, invokeMethod sends a call to the Dart side.
package io.flutter.plugin.common;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public void invokeMethod(String method, Object arguments) {
        messenger.send(name, new MethodCall(method, arguments));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The answer to a call from the Dart side. */
    public interface Result {
        void success(Object result);

        void notImplemented();
    }
}
