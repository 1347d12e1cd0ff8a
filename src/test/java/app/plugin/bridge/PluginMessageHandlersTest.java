/*
 * Sends pigeon messages to the shared_preferences and url_launcher handlers through an activity's
 * engine executor or a detached one, then checks the replies and their side effects. The side
 * effects are the preferences stored and the intents started. A successful reply is a one-element
 * list. A failure is a three-element list, which assertFailure checks for shape, and Seen records
 * every reply in order.
 */
package app.plugin.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Browser;

import in.co.calrano.calrano_erp_mobile.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.flutter.plugins.urllauncher.UrlLauncher;
import io.flutter.plugins.urllauncher.UrlLauncherApi;

/** The shared_preferences and url_launcher message handlers, sent messages on their plugins' channels. */
@RunWith(RobolectricTestRunner.class)
public final class PluginMessageHandlersTest {
    static final String LEGACY = "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesApi.";
    static final String ASYNC = "dev.flutter.pigeon.shared_preferences_android.SharedPreferencesAsyncApi.";
    static final String LAUNCHER = "dev.flutter.pigeon.url_launcher_android.UrlLauncherApi.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built per test instance, so each test gets a fresh activity and engine with the plugins
     * registered.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final DartExecutor dart = activity.getFlutterEngine().getDartExecutor();

    @Test
    public void legacyStoreSettersWriteAndAnswerTheCommitResult() throws Exception {
        SharedPreferences store = app.getSharedPreferences("FlutterSharedPreferences", 0);
        Seen seen = new Seen();
        // Each setter answers [true], a one-element list holding the commit result.
        dart.message(LEGACY + "setBool", List.of("flutter.on", true), seen);
        dart.message(LEGACY + "setDouble", List.of("flutter.d", 2.5), seen);
        dart.message(LEGACY + "setString", List.of("flutter.s", "text"), seen);
        dart.message(LEGACY + "setStringList", List.of("flutter.l", List.of("a", "b")), seen);
        assertEquals(List.of(List.of(true), List.of(true), List.of(true), List.of(true)), seen.all);
        assertTrue(store.getBoolean("flutter.on", false));
        // The double is stored as a string: a fixed prefix followed by its decimal text "2.5".
        assertEquals("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu2.5", store.getString("flutter.d", null));
        assertEquals("text", store.getString("flutter.s", null));
        // A string list is stored as the text of a JSON array.
        assertEquals("[\"a\",\"b\"]", store.getString("flutter.l", null));

        // A failing call answers the class name, the text and the cause with the stack trace.
        dart.message(LEGACY + "setStringList", Arrays.asList("flutter.l", null), seen);
        assertFailure(seen.last(), "NullPointerException");
    }

    @Test
    public void asyncStoreSetsGetsAndClears() {
        Map<String, Object> options = Map.of("fileName", "async_prefs");
        Seen seen = new Seen();
        // options picks the preferences file by name. Setters and getters for a missing key answer
        // [null].
        dart.message(ASYNC + "setEncodedStringList", List.of("a", "1", options), seen);
        dart.message(ASYNC + "setString", List.of("b", "2", options), seen);
        // getString reads back "1", the text that setEncodedStringList stored.
        dart.message(ASYNC + "getString", List.of("a", options), seen);
        // clear with the allow list ["a"] removes only "a" and answers [true], so "b" is still
        // readable afterwards.
        dart.message(ASYNC + "clear", List.of(List.of("a"), options), seen);
        dart.message(ASYNC + "getString", List.of("a", options), seen);
        dart.message(ASYNC + "getString", List.of("b", options), seen);
        assertEquals(Arrays.asList(Arrays.asList((Object) null), Arrays.asList((Object) null), List.of("1"),
                List.of(true), Arrays.asList((Object) null), List.of("2")), seen.all);

        // Android rejects a preferences file name containing a path separator, and the reply
        // carries that IllegalArgumentException.
        dart.message(ASYNC + "setString", List.of("b", "2", Map.of("fileName", "no/file")), seen);
        assertFailure(seen.last(), "IllegalArgumentException");
    }

    @Test
    public void canLaunchAnswersWhetherARealActivityTakesTheLink() {
        resolves("https://example.com", "com.browser", "com.browser.Main");
        resolves("odd://x", "com.android.fallback", "com.android.fallback.Fallback");
        Seen seen = new Seen();
        for (String url : List.of("https://example.com", "odd://x", "none://x")) {
            dart.message(LAUNCHER + "canLaunchUrl", List.of(url), seen);
        }
        assertEquals(List.of(List.of(true), List.of(false), List.of(false)), seen.all);

        // A null URL fails inside the handler, and the failure is answered rather than thrown.
        dart.message(LAUNCHER + "canLaunchUrl", Arrays.asList((Object) null), seen);
        assertFailure(seen.last(), "NullPointerException");
    }

    @Test
    public void launchOpensTheLinkFromTheActivity() {
        Seen seen = new Seen();
        // The headers map travels as the EXTRA_HEADERS bundle of the started intent.
        dart.message(LAUNCHER + "openUrlInApp", List.of("https://example.com", false,
                Map.of("headers", Map.of("Authorization", "t")), Map.of("showTitle", false)), seen);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com"), started.getData());
        assertEquals("t", started.getBundleExtra(Browser.EXTRA_HEADERS).getString("Authorization"));
        // With no activity to take the link the launcher answers false.
        shadowOf(app).checkActivities(true);
        // No assertion here. Its [false] answer is checked in the combined list below.
        dart.message(LAUNCHER + "openUrlInApp", Arrays.asList("none://x", false, null, null), seen);
        // Before the plugin is attached to an activity the launcher's error keeps its code and message.
        DartExecutor detached = new DartExecutor();
        UrlLauncherApi.setUp(detached, new UrlLauncher(app));
        detached.message(LAUNCHER + "openUrlInApp", Arrays.asList("https://example.com", true, null, null), seen);
        // Three answers in order: the opened link, the unresolvable link, and the error from the
        // launcher with no activity.
        assertEquals(Arrays.asList(List.of(true), List.of(false),
                Arrays.asList("NO_ACTIVITY", "No activity is attached to open the link.", null)), seen.all);
    }

    private void resolves(String url, String pkg, String name) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = name;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    /**
     * Expected failure reply: the exception's simple class name, its toString text, and a cause
     * with stack trace whose text starts with the cause and then the exception class.
     */
    static void assertFailure(Object reply, String className) {
        List<?> error = (List<?>) reply;
        assertEquals(3, error.size());
        assertEquals(className, error.get(0));
        assertTrue(((String) error.get(1)).startsWith("java.lang." + className));
        assertTrue(((String) error.get(2)).startsWith("Cause: null, Stacktrace: java.lang." + className));
    }

    /** Records what a handler answers, as a message reply, a method result or an event sink. */
    static final class Seen implements BasicMessageChannel.Reply<Object>, MethodChannel.Result, EventChannel.EventSink {
        final List<Object> all = new ArrayList<>();

        Object last() {
            return all.get(all.size() - 1);
        }

        @Override
        public void reply(Object reply) {
            all.add(reply);
        }

        @Override
        public void success(Object result) {
            all.add(result);
        }

        @Override
        public void error(String code, String message, Object details) {
            all.add(Arrays.asList(code, message, details));
        }

        @Override
        public void notImplemented() {
            all.add("notImplemented");
        }

        @Override
        public void endOfStream() {
            all.add("endOfStream");
        }
    }
}
