package app.plugin.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Browser;

import app.alarm.bridge.AlarmChannelHandler;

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

import p4.AsyncPreferencesApi;
import p4.PreferencesOptions;
import p4.PreferencesStore;

import q4.BrowserSettings;
import q4.LaunchOptions;
import q4.UrlLauncher;

/** The shared_preferences and url_launcher message handlers, called as their plugins call them. */
@RunWith(RobolectricTestRunner.class)
public final class PluginMessageHandlersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void legacyStoreSettersWriteAndAnswerTheCommitResult() throws Exception {
        PreferencesStore store = new PreferencesStore(app);
        Seen seen = new Seen();
        new AlarmChannelHandler(1, store).onMessage(List.of("flutter.on", true), seen);
        new AudioPlayerHandler(2, store).onMessage(List.of("flutter.d", 2.5), seen);
        new StorageHandler(2, store).onMessage(List.of("flutter.s", "text"), seen);
        new ChannelTaskHandler(2, store).onMessage(List.of("flutter.l", List.of("a", "b")), seen);
        assertEquals(List.of(List.of(true), List.of(true), List.of(true), List.of(true)), seen.all);
        assertTrue(store.preferences.getBoolean("flutter.on", false));
        assertEquals("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu2.5", store.preferences.getString("flutter.d", null));
        assertEquals("text", store.preferences.getString("flutter.s", null));
        assertEquals("[\"a\",\"b\"]", store.preferences.getString("flutter.l", null));

        // A failing call answers the class name, the text and the cause with the stack trace.
        new ChannelTaskHandler(2, store).onMessage(Arrays.asList("flutter.l", null), seen);
        assertFailure(seen.last(), "NullPointerException");
    }

    @Test
    public void asyncStoreSetsGetsAndClears() {
        AsyncPreferencesApi api = new AsyncPreferencesApi(app);
        PreferencesOptions options = new PreferencesOptions("async_prefs");
        Seen seen = new Seen();
        new LocationResultHandler(1, api).onMessage(List.of("a", "1", options), seen);
        new StorageHandler(0, api).onMessage(List.of("b", "2", options), seen);
        new AlarmChannelHandler(3, api).onMessage(List.of("a", options), seen);
        new AudioPlayerHandler(0, api).onMessage(List.of(List.of("a"), options), seen);
        new AlarmChannelHandler(3, api).onMessage(List.of("a", options), seen);
        new AlarmChannelHandler(3, api).onMessage(List.of("b", options), seen);
        assertEquals(Arrays.asList(Arrays.asList((Object) null), Arrays.asList((Object) null), List.of("1"),
                List.of(true), Arrays.asList((Object) null), List.of("2")), seen.all);

        new StorageHandler(0, api).onMessage(List.of("b", "2", new PreferencesOptions("no/file")), seen);
        assertFailure(seen.last(), "IllegalArgumentException");
    }

    @Test
    public void canLaunchAnswersWhetherARealActivityTakesTheLink() {
        UrlLauncher launcher = new UrlLauncher(app);
        resolves("https://example.com", "com.browser", "com.browser.Main");
        resolves("odd://x", "com.android.fallback", "com.android.fallback.Fallback");
        Seen seen = new Seen();
        for (String url : List.of("https://example.com", "odd://x", "none://x")) {
            new ChannelTaskHandler(0, launcher).onMessage(List.of(url), seen);
        }
        assertEquals(List.of(List.of(true), List.of(false), List.of(false)), seen.all);

        new ChannelTaskHandler(0, launcher).onMessage(Arrays.asList((Object) null), seen);
        assertFailure(seen.last(), "NullPointerException");
    }

    @Test
    public void launchOpensTheLinkFromTheActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Seen seen = new Seen();
        new LocationResultHandler(0, new UrlLauncher(activity)).onMessage(Arrays.asList("https://example.com", false,
                new LaunchOptions(Map.of("Authorization", "t")), new BrowserSettings()), seen);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com"), started.getData());
        assertEquals("t", started.getBundleExtra(Browser.EXTRA_HEADERS).getString("Authorization"));
        // With no activity to take the link the launcher answers false.
        shadowOf(app).checkActivities(true);
        new LocationResultHandler(0, new UrlLauncher(activity)).onMessage(Arrays.asList("none://x", false, null, null), seen);
        // Without an activity the launcher's error keeps its code and message.
        new LocationResultHandler(0, new UrlLauncher(app)).onMessage(Arrays.asList("https://example.com", true, null, null), seen);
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
