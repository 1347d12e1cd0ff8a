// Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor, the messenger channels
// are made on. A loopback: what the app invokes on the Dart side is recorded in invoked, and the
// events it sends in events; a call, message, listen or cancel from the Dart side goes to the
// handler registered for its channel, its arguments decoded as Flutter's standard codec hands them.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, BasicMessageChannel.MessageHandler<Object>> messageHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    /** Calls the app made on the Dart side: channel, method, arguments. */
    public final List<Map<String, Object>> invoked = new ArrayList<>();
    /** Events the app sent on event channels: channel, and event or error (code, message, details). */
    public final List<Map<String, Object>> events = new ArrayList<>();

    @Override
    public synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public synchronized void setMessageHandler(String channel, BasicMessageChannel.MessageHandler<Object> handler) {
        if (handler == null) messageHandlers.remove(channel);
        else messageHandlers.put(channel, handler);
    }

    @Override
    public synchronized void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    @Override
    public synchronized void send(String channel, MethodCall call, MethodChannel.Result callback) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("channel", channel);
        entry.put("method", call.method);
        entry.put("args", call.arguments);
        invoked.add(entry);
        // No Dart code runs here to answer.
        if (callback != null) callback.notImplemented();
    }

    /** A call from the Dart side; with no handler for the channel it is not implemented. */
    public void receive(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = lookup(handlers, channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, decode(arguments)), result);
        } catch (Exception e) {
            result.error("error", e.getMessage(), null);
        }
    }

    /** A message from the Dart side; as in Flutter, the reply is null with no handler or when the handler throws. */
    public void message(String channel, Object message, BasicMessageChannel.Reply<Object> reply) {
        BasicMessageChannel.MessageHandler<Object> handler = lookup(messageHandlers, channel);
        if (handler == null) {
            reply.reply(null);
            return;
        }
        try {
            handler.onMessage(decode(message), reply);
        } catch (RuntimeException e) {
            reply.reply(null);
        }
    }

    /** The Dart side listens on an event channel; what the handler sends is recorded in events. */
    public void listen(String channel, Object arguments) {
        EventChannel.StreamHandler handler = lookup(streamHandlers, channel);
        if (handler == null) return;
        handler.onListen(decode(arguments), new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                record(channel, "event", event);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                record(channel, "error", Arrays.asList(errorCode, errorMessage, errorDetails));
            }

            @Override
            public void endOfStream() {
                record(channel, "endOfStream", true);
            }
        });
    }

    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = lookup(streamHandlers, channel);
        if (handler != null) handler.onCancel(decode(arguments));
    }

    private synchronized <H> H lookup(Map<String, H> registered, String channel) {
        return registered.get(channel);
    }

    private synchronized void record(String channel, String kind, Object value) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("channel", channel);
        entry.put(kind, value);
        events.add(entry);
    }

    /** Whole numbers as Integer (Long when they don't fit), decimals as Double, maps and lists copied. */
    public static Object decode(Object value) {
        if (value instanceof Float || value instanceof Double) return ((Number) value).doubleValue();
        if (value instanceof Number) {
            long n = ((Number) value).longValue();
            return n == (int) n ? (Object) (int) n : (Object) n;
        }
        if (value instanceof Map) {
            HashMap<Object, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) map.put(decode(e.getKey()), decode(e.getValue()));
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(decode(o));
            return list;
        }
        return value;
    }
}
