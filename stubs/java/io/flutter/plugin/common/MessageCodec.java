// Stand-in for the Flutter engine's MessageCodec: only the type that PlatformViewFactory takes.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
