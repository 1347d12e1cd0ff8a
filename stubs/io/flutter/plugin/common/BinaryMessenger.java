// Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger. Values travel as objects;
// DartExecutor is the one implementation.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setMessageHandler(String channel, BasicMessageChannel.MessageHandler<Object> handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    void send(String channel, MethodCall call, MethodChannel.Result callback);
}
