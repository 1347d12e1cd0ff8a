/*
 * Sends method calls into the activity's DartExecutor the way Dart code would and collects each
 * answer in a Reply. call puts PREFIX in front of the channel name, then idles the main looper and
 * sleeps in 5 ms steps until the Reply is done or 20 seconds pass. Because of this loop, handlers
 * that finish on a background thread and then post back are also awaited. A Reply that times out
 * simply stays not done, and toJson reports it as a timeout. fromJson turns org.json trees into
 * the maps, lists and plain values that a call carries.
 */
package in.co.calrano.calrano_erp_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Plays the Dart side on the Flutter stand-in's messenger: calls a channel and waits for its reply. */
public final class DartSide {
    public static final String PREFIX = "in.co.calrano.calrano_erp_mobile/";

    /**
     * Public so tests can deliver calls without the wait loop, and can read what native code
     * invoked toward Dart.
     */
    public final DartExecutor executor;

    public DartSide(MainActivity activity) {
        this.executor = activity.getFlutterEngine().getDartExecutor();
    }

    /** Calls method on PREFIX + channel and waits (main looper run, background work awaited) for the reply. */
    public Reply call(String channel, String method, Object args) {
        Reply reply = new Reply();
        executor.receive(PREFIX + channel, method, args, reply);
        // After 20 seconds the reply is returned undone instead of throwing, so callers see done
        // as false and value as null.
        long end = System.currentTimeMillis() + 20000;
        while (!reply.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeps only while no answer has come, giving background threads time before the next
            // idle.
            if (!reply.done) sleep();
        }
        return reply;
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again instead of dropping it; the wait loop still runs until
            // its deadline.
            Thread.currentThread().interrupt();
        }
    }

    /** A reply as Flutter's MethodChannel.Result, or a message channel's Reply, receives it. */
    public static final class Reply implements MethodChannel.Result, BasicMessageChannel.Reply<Object> {
        /**
         * Volatile because an answer may be set on a background thread while call polls on the
         * test thread; the other fields are written before done, so the write to done makes them
         * visible too.
         */
        public volatile boolean done;
        public boolean replied;
        public Object value;
        public String code;
        public String message;
        public Object details;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            details = errorDetails;
            done = true;
        }

        @Override
        public void reply(Object reply) {
            // Marks a message-channel reply so toJson can tell it apart from a method result.
            replied = true;
            success(reply);
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @SuppressWarnings("unchecked")
        public <T> T get(String key) {
            // value must be a Map or this throws ClassCastException; the cast to T is unchecked
            // and happens where the caller uses the result.
            return (T) ((Map<String, Object>) value).get(key);
        }

        public String toJson() {
            try {
                JSONObject out = new JSONObject();
                // Checked in order: timeout, then not implemented, then error, then a plain result
                // labelled reply or success.
                if (!done) out.put("timeout", true);
                else if (notImplemented) out.put("notImplemented", true);
                else if (code != null) {
                    out.put("error", code);
                    out.put("message", JSONObject.wrap(message));
                    out.put("details", JSONObject.wrap(details));
                } else out.put(replied ? "reply" : "success", JSONObject.wrap(value));
                return out.toString();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** JSON to the plain Java values a Dart call carries. */
    public static Object fromJson(Object json) {
        // JSONObject.NULL becomes a Java null so maps and lists match what a Dart null arrives as.
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject o = (JSONObject) json;
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String k = keys.next();
                map.put(k, fromJson(o.opt(k)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            JSONArray a = (JSONArray) json;
            for (int i = 0; i < a.length(); i++) list.add(fromJson(a.opt(i)));
            return list;
        }
        // Strings, numbers and booleans are returned unchanged.
        return json;
    }
}
