// Stand-in for Flutter's embedding, which no registry here serves: only what this app calls.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries method calls between the app's channels and whatever plays the Dart side.
 */
public class BinaryMessenger {
    /** Plays the Dart side: is handed each call that the app makes towards Dart. */
    public interface DartSide {
        void onInvoke(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartSide dartSide = (channel, method, arguments) -> { };

    public void setDartSide(DartSide dartSide) {
        this.dartSide = dartSide;
    }

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void toDart(String channel, String method, Object arguments) {
        dartSide.onInvoke(channel, method, arguments);
    }

    /**
     * Calls the channel's handler as Dart does; the reply tells what came back, or that no handler
     * is registered on that channel.
     */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.kind = "no handler on " + channel;
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** What a handler answered: success, error, or nothing at all. */
    public static class Reply implements MethodChannel.Result {
        public String kind = "no reply";
        public Object value;
        public String errorCode;
        public String errorMessage;

        @Override
        public void success(Object result) {
            kind = "success";
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            kind = "error";
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }
}
