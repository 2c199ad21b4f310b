// Stand-in for the Flutter engine's MethodCall: a method name and its arguments, a map or one value.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key; null when it is missing or the arguments are no map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Flutter's MethodCall throws ClassCastException for arguments that are neither null, a
        // Map nor a JSONObject.
        return arguments instanceof Map ? (T) ((Map<?, ?>) arguments).get(key) : null;
    }

    @Override
    public String toString() {
        return method + " " + arguments;
    }
}
