// Stand-in for Flutter's io.flutter.plugin.common.MessageCodec. Values travel as objects here, so a
// codec only turns the plain values the Dart side sends into the types its handlers read.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
    T decodeMessage(Object message);
}
