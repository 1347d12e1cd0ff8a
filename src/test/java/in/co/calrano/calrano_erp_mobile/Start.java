package in.co.calrano.calrano_erp_mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The start: MainActivity in Robolectric with the Flutter stand-in; plays the Dart side from the
 * JSON steps file given by -Dsteps and prints one JSON line per step (README).
 */
@RunWith(RobolectricTestRunner.class)
public final class Start {

    @Test
    public void run() throws Exception {
        JSONArray steps = new JSONArray(new String(
                Files.readAllBytes(Paths.get(System.getProperty("steps"))), StandardCharsets.UTF_8));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(activity);
        for (int i = 0; i < steps.length(); i++) {
            JSONObject step = steps.getJSONObject(i);
            if (step.has("intent")) {
                int before = dart.executor.invoked.size();
                activity.onNewIntent(intent(step.getJSONObject("intent")));
                shadowOf(Looper.getMainLooper()).idle();
                List<Map<String, Object>> calls = dart.executor.invoked;
                System.out.println(new JSONObject().put("invoked",
                        JSONObject.wrap(calls.subList(before, calls.size()))));
            } else {
                String channel = step.getString("channel");
                if (channel.startsWith(DartSide.PREFIX)) channel = channel.substring(DartSide.PREFIX.length());
                System.out.println(dart.call(channel, step.getString("method"),
                        DartSide.fromJson(step.opt("args"))).toJson());
            }
        }
    }

    /** Extras by JSON type; {"long": n} puts a long. */
    static Intent intent(JSONObject extras) throws Exception {
        Intent intent = new Intent();
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object v = extras.get(key);
            if (v instanceof JSONObject) intent.putExtra(key, ((JSONObject) v).getLong("long"));
            else if (v instanceof Boolean) intent.putExtra(key, (Boolean) v);
            else if (v instanceof Integer) intent.putExtra(key, (Integer) v);
            else if (v instanceof Number) intent.putExtra(key, ((Number) v).longValue());
            else intent.putExtra(key, String.valueOf(v));
        }
        return intent;
    }
}
