// Stand-in for Flutter's method channel: a name on a messenger.
package io.flutter.plugin.common;

public class MethodChannel {
    /** Handles the calls that come from the Dart side. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** How a handler answers one call. */
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler of calls from the Dart side. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** Invokes method on the Dart side; the stand-in keeps the call in the messenger. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        // The callback is ignored and never called, and nothing is encoded, unlike Flutter, which
        // passes the Dart side's answer to the callback.
        messenger.toDart.add(new MethodCall(method, arguments));
    }
}
