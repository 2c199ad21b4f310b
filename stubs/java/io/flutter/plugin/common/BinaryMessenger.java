// Stand-in for the Flutter engine's BinaryMessenger (not served by any registry): messages pass as
// MethodCall objects, with no byte codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets, or with null removes, the handler of the calls Dart makes on this channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Hands a call that the native side makes on this channel to Dart. */
    void send(String channel, MethodCall message);
}
