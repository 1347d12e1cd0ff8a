/*
 * Bridges several Flutter channel callbacks onto one class, choosing the behaviour from the object
 * passed as target and, for basic messages, from kind. Location updates go to an event sink, and a
 * location-settings task becomes a yes/no reply. Preference messages either store a value or clear
 * the store, and their replies are wrapped lists. Method calls drive a CallRecordingManager: it
 * plays remote recordings, tracks a string playback state, opens a system audio picker, and reads
 * or deletes cached files. Each callback casts target to the type it needs, so a handler has to be
 * built with the target that matches the callback it is registered for.
 */
package app.plugin.bridge;

import android.content.Intent;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import io.flutter.plugin.common.BasicMessageChannel.Reply;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.io.IOException;
import java.util.List;

import kotlin.text.StringsKt;

import com.baseflow.geolocator.errors.ErrorCodes;

import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;

import com.baseflow.geolocator.location.LocationMapper;
import com.baseflow.geolocator.location.PositionChangedCallback;
import com.baseflow.geolocator.location.ServiceStatusRequest;

import io.flutter.plugins.sharedpreferences.AsyncPreferencesApi;
import io.flutter.plugins.sharedpreferences.AsyncPreferencesError;
import io.flutter.plugins.sharedpreferences.PreferencesApi;
import io.flutter.plugins.sharedpreferences.PreferencesError;
import io.flutter.plugins.sharedpreferences.PreferencesOptions;
import io.flutter.plugins.sharedpreferences.PreferencesStore;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.callerid.CallRecordingManager;
import app.callerid.FileReadTask;
import app.callerid.PlaybackCompletionListener;
import app.callerid.PlaybackErrorListener;
import app.callerid.PlaybackPreparedListener;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * kind and target are fixed at construction. Nothing checks that target fits the callback being
 * invoked, so a mismatch fails with a ClassCastException at call time.
 */
public final class AudioPlayerHandler implements PositionChangedCallback, OnCompleteListener, BasicMessageChannel.MessageHandler, MethodChannel.MethodCallHandler {
    public final int kind;
    public final Object target;

    public AudioPlayerHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onPositionChanged(Location location) {
        // target must be the stream's EventSink. Each position is turned into a map by
        // LocationMapper before it is sent, and the stream stays open for later positions.
        EventChannel.EventSink sink = (EventChannel.EventSink) target;
        sink.success(LocationMapper.toHashMap(location));
    }

    @Override
    public void onComplete(Task status) {
        // The reply goes to the Result held by the ServiceStatusRequest. Each of the three paths
        // below answers it exactly once.
        Result result = ((ServiceStatusRequest) target).result;
        boolean successful = status.isSuccessful();
        ErrorCodes locationServicesDisabled = ErrorCodes.locationServicesDisabled;
        if (!successful) {
            result.error(locationServicesDisabled.toString(), locationServicesDisabled.toDescription(), null);
            return;
        }
        LocationSettingsResponse response = (LocationSettingsResponse) status.getResult();
        // A successful task that carries no response is treated like a failure, and falls through
        // to the error below.
        if (response != null) {
            LocationSettingsStates settingsStates = response.getLocationSettingsStates();
            // A null settings state counts as neither provider being usable, so the reply is false
            // rather than an error. For example, GPS off with network location on still replies
            // true.
            boolean gpsUsable = settingsStates != null && settingsStates.isGpsUsable();
            boolean networkLocationUsable = settingsStates != null && settingsStates.isNetworkLocationUsable();
            result.success(gpsUsable || networkLocationUsable);
            return;
        }
        result.error(locationServicesDisabled.toString(), locationServicesDisabled.toDescription(), null);
    }

    @Override
    public void onMessage(Object message, Reply reply) {
        // Kind 2 stores a double through the synchronous preferences API. Every other kind clears
        // the asynchronous store.
        switch (this.kind) {
            case 2: {
                PreferencesApi callback = (PreferencesApi) target;
                List args = (List) message;
                String key = (String) args.get(0);
                // The unboxing runs before the try, so a missing or non-Double value throws out of
                // onMessage instead of being wrapped into the reply.
                double value = (Double) args.get(1);
                List wrapped;
                try {
                    PreferencesStore store = (PreferencesStore) callback;
                    // The double is saved as a string behind a fixed prefix. For example, 1.5 is
                    // stored as that prefix followed by "1.5", so reading it back as a number
                    // needs the prefix removed first.
                    String text = Double.toString(value);
                    // The reply carries the boolean from commit, which writes synchronously and is
                    // false when the write did not reach storage.
                    wrapped = CollectionsKt.listOf(store.preferences.edit()
                            .putString(key, "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBEb3VibGUu" + text).commit());
                } catch (Throwable exception) {
                    // Errors become a three-item list. A PreferencesError gives its code, message
                    // and details. Anything else gives its class name, its text, and its cause
                    // with a stack trace.
                    wrapped = exception instanceof PreferencesError ? CollectionsKt.listOf(new Object[]{((PreferencesError) exception).code,
                            exception.getMessage(), ((PreferencesError) exception).details})
                            : CollectionsKt.listOf(new String[]{exception.getClass().getSimpleName(), exception.toString(),
                            "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception)});
                }
                reply.reply(wrapped);
                return;
            }
            default: {
                AsyncPreferencesApi callback = (AsyncPreferencesApi) target;
                List args = (List) message;
                // The allow list and the options are passed to clear unchecked, and the reply
                // holds clear's single return value.
                List allowList = (List) args.get(0);
                PreferencesOptions options = (PreferencesOptions) args.get(1);
                List wrapped;
                try {
                    // The reply holds the single value that clear returns.
                    wrapped = CollectionsKt.listOf(callback.clear(allowList, options));
                } catch (Throwable exception) {
                    wrapped = exception instanceof AsyncPreferencesError ? CollectionsKt.listOf(new Object[]{((AsyncPreferencesError) exception).code,
                            exception.getMessage(), ((AsyncPreferencesError) exception).details})
                            : CollectionsKt.listOf(new String[]{exception.getClass().getSimpleName(), exception.toString(),
                            "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception)});
                }
                reply.reply(wrapped);
                return;
            }
        }
    }

    /**
     * Answers target, which must be a Result, with the given integer. Calling it twice on the same
     * Result would answer it twice.
     */
    public void replyInt(int value) {
        ((Result) target).success(value);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) throws IOException {
        // Every case below reads or changes shared manager state (player, state, errorMessage,
        // pendingPickResult, maxBytes), so the order of calls from Flutter decides what each one
        // sees.
        CallRecordingManager manager = (CallRecordingManager) target;
        switch (call.method) {
            case "play": {
                String url = (String) call.argument("url");
                // Only non-blank https links are accepted. An http link, an empty string or a
                // missing argument is rejected before the current playback is touched.
                if (url == null || StringsKt.isBlank(url) || !url.startsWith("https://")) {
                    result.error(
                            "bad_url", "Recording link is not valid.", null);
                    return;
                }
                // Any earlier playback is stopped first, so a new play replaces it. The new player
                // is then stored on the manager before setup, so stop and the listeners can reach
                // it.
                manager.stopPlayback();
                manager.errorMessage = null;
                // The state stays "loading" after this call returns, because preparation finishes
                // later and is reported through the listeners, which receive the manager.
                manager.state = "loading";
                MediaPlayer p = new MediaPlayer();
                manager.player = p;
                try {
                    p.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build());
                    p.setDataSource(url);               // REMOTE URL -- set BEFORE prepare
                    p.setOnPreparedListener(new PlaybackPreparedListener(manager));
                    p.setOnCompletionListener(new PlaybackCompletionListener(manager));
                    p.setOnErrorListener(new PlaybackErrorListener(manager));
                    p.prepareAsync();                   // non-blocking; notifies on [prepared]
                } catch (Exception e) {
                    // A setup failure, such as setDataSource throwing, is recorded on the manager
                    // instead of being sent as a channel error.
                    manager.state = "error";
                    manager.errorMessage =
                            "This recording could not be played.";
                }
                // The call replies true even when setup failed. A caller learns of the failure
                // only by polling "state" and reading the error field.
                result.success(Boolean.TRUE);
                return;
            }

            case "pause": {
                MediaPlayer pl = manager.player;
                // Pausing is skipped unless audio is actually playing, and the state changes only
                // from "playing". So a pause during "loading" leaves both the player and the state
                // as they are.
                if (pl != null && pl.isPlaying()) pl.pause();
                if (Intrinsics.areEqual(manager.state, "playing")) manager.state = "paused";
                result.success(Boolean.TRUE);
                return;
            }

            case "resume": {
                // Only a paused or completed recording can resume. From "completed", start plays
                // again from the beginning. Any other state is ignored, and the call still replies
                // true.
                if (Intrinsics.areEqual(manager.state, "paused") || Intrinsics.areEqual(manager.state, "completed")) {
                    MediaPlayer pl = manager.player;
                    if (pl != null) pl.start();
                    manager.state = "playing";
                }
                result.success(Boolean.TRUE);
                return;
            }

            case "stop": {
                manager.stopPlayback();
                result.success(Boolean.TRUE);
                return;
            }

            case "seek": {
                Number ms = (Number) call.argument("ms");
                // A missing ms seeks to 0. Exceptions from seekTo, such as calling it in a state
                // the player rejects, are dropped, and true is still replied.
                int pos = ms != null ? ms.intValue() : 0;
                try {
                    MediaPlayer pl = manager.player;
                    if (pl != null) pl.seekTo(pos);
                } catch (Exception ignored) {}
                result.success(Boolean.TRUE);
                return;
            }

            case "state": {
                int pos = 0;
                int dur = 0;
                MediaPlayer pl = manager.player;
                // Position and duration are read only in the playing, paused or completed states.
                // Otherwise both stay 0; for example, during "loading" the reply is state loading,
                // position 0, duration 0. If getDuration throws, any position already read is
                // kept.
                if (pl != null && (Intrinsics.areEqual(manager.state, "playing")
                        || Intrinsics.areEqual(manager.state, "paused") || Intrinsics.areEqual(manager.state, "completed"))) {
                    try {
                        pos = pl.getCurrentPosition();
                        dur = pl.getDuration();
                    } catch (Exception ignored) {}
                }
                // The reply is a four-key map, and its error entry is null unless a failure was
                // recorded on the manager.
                Pair[] entries = new Pair[4];
                entries[0] = new Pair<>("state", manager.state);
                entries[1] = new Pair<>("position", pos);
                entries[2] = new Pair<>("duration", dur);
                entries[3] = new Pair<>("error", manager.errorMessage);
                result.success(MapsKt.mapOf(entries));
                return;
            }

            case "pickAudio": {
                // Only one picker may be pending at a time. pendingPickResult holds its unanswered
                // result.
                if (manager.pendingPickResult != null) {
                    result.error("busy",
                            "A file picker is already open.", null);
                    return;
                }
                // When the maxBytes argument is absent, the manager keeps its earlier limit.
                Number mb = (Number) call.argument("maxBytes");
                if (mb != null) manager.maxBytes = mb.longValue();
                manager.pendingPickResult = result;
                // On success, the result is not answered here. It stays in pendingPickResult until
                // the picker returns.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("audio/*");
                String[] mimes = new String[] {
                        "audio/*", "video/3gpp", "video/mp4", "application/ogg" };
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
                try {
                    // The picked document is delivered back to the activity's result callback
                    // tagged with request code 9912.
                    manager.activity.startActivityForResult(intent, 9912);
                } catch (Exception e) {
                    // Clearing pendingPickResult keeps a failed launch from leaving later picks
                    // stuck as "busy".
                    manager.pendingPickResult = null;
                    result.error("no_picker",
                            "No file picker is available on this device.", null);
                }
                return;
            }

            case "readChunk": {
                String path = (String) call.argument("path");
                Number off = (Number) call.argument("offset");
                // A missing offset or length defaults to 0.
                long offset = off != null ? off.longValue() : 0L;
                Number len = (Number) call.argument("length");
                int length = len != null ? len.intValue() : 0;
                File file = path != null ? new File(path) : null;
                // The path must point inside the recording directory and still exist. Anything
                // else, including a null path, is answered with "missing" before any read is
                // queued.
                if (file == null || !manager.isInRecordingDir(file) || !file.exists()) {
                    result.error("missing",
                            "The selected file is no longer available. Please pick it again.", null);
                    return;
                }
                // The read runs on the manager's executor, and result is handed to the task, so
                // this method returns without answering it.
                manager.executor.execute(new FileReadTask(length, file, manager, offset, result));
                return;
            }

            case "deleteCached": {
                String path = (String) call.argument("path");
                File f = path != null ? new File(path) : null;
                // Paths outside the recording directory are ignored. The reply is true whether or
                // not a file was deleted.
                if (f != null && manager.isInRecordingDir(f)) f.delete();
                result.success(Boolean.TRUE);
                return;
            }

            case "clearCache": {
                // listFiles returns null when the directory is missing or unreadable, and the
                // check below turns that into a no-op. Deleting a non-empty subdirectory fails
                // silently, because File.delete only returns false.
                File[] files = manager.recordingDir().listFiles();
                if (files != null) {
                    for (File f : files) { f.delete(); }
                }
                result.success(Boolean.TRUE);
                return;
            }

            default:
                // Method names not matched above are answered with notImplemented.
                result.notImplemented();
        }
    }
}
