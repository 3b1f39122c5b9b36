// Stand-in for Flutter's binary messenger, which no registry here serves. There is no codec and
// no Dart: a caller plays the Dart side with send, and what the app invokes on the Dart side is
// kept in toDart.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /** Each call the app invoked on the Dart side, in order. */
    public final List<MethodCall> toDart = new ArrayList<>();

    public void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** Calls method on channel as the Dart side would; the handler's answer arrives in the reply. */
    public Reply send(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // A channel with no handler throws NullPointerException here, unlike Flutter, where the
        // Dart side gets an empty reply; the handler runs at once on the caller's thread.
        handlers.get(channel).onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** What the handler answered: a value, an error, or notImplemented. */
    public static class Reply implements MethodChannel.Result {
        public boolean answered;
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;

        /**
         * A second answer silently overwrites the first, unlike Flutter's reply, which throws
         * IllegalStateException once already submitted.
         */
        @Override public void success(Object result) { answered = true; value = result; }

        @Override public void error(String code, String message, Object details) {
            answered = true;
            errorCode = code;
            errorMessage = message;
        }

        @Override public void notImplemented() { answered = true; notImplemented = true; }

        @Override public String toString() {
            if (!answered) return "(no answer yet)";
            if (notImplemented) return "notImplemented";
            return errorCode != null ? "error " + errorCode + ": " + errorMessage : String.valueOf(value);
        }
    }
}
