// Stand-in for the Flutter engine's DartExecutor. It also plays the Dart side for the start and the
// tests: invokeMethod makes a call as Dart would, and received lists what the native side sent.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<Map.Entry<String, MethodCall>> messages = new ArrayList<>();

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
    public void send(String channel, MethodCall message) {
        messages.add(new AbstractMap.SimpleEntry<>(channel, message));
    }

    /** Dart's call of method on channel; with no handler there, the reply is notImplemented. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** What the native side sent to Dart on channel, in order. */
    public List<MethodCall> received(String channel) {
        List<MethodCall> calls = new ArrayList<>();
        for (Map.Entry<String, MethodCall> message : messages) {
            if (message.getKey().equals(channel)) {
                calls.add(message.getValue());
            }
        }
        return calls;
    }

    /** The answer to one of Dart's calls, once it has come. */
    public static class Reply implements MethodChannel.Result {
        public boolean done;
        public boolean notImplemented;
        public Object value;
        public String errorCode;

        @Override
        public void success(Object result) {
            answer();
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answer();
            this.errorCode = errorCode;
        }

        @Override
        public void notImplemented() {
            answer();
            notImplemented = true;
        }

        private void answer() {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
            done = true;
        }

        @Override
        public String toString() {
            return !done ? "(pending)" : notImplemented ? "notImplemented"
                    : errorCode != null ? "error " + errorCode : String.valueOf(value);
        }
    }
}
