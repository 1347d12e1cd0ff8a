/*
 * Drives plugin callback classes directly, with Robolectric shadows supplying location fixes,
 * provider changes, started activities and permissions. The main looper is idled so posted
 * callbacks run before the assertions. Seen (from PluginMessageHandlersTest) collects every answer
 * in order, so each test checks both the values and how many answers arrived.
 */
package app.plugin.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;

import app.callerid.DispatchTask;
import app.callerid.DispatchTask2;
import app.callerid.ReadFailureTask;
import app.plugin.bridge.PluginMessageHandlersTest.Seen;
import app.proto.mapping.CacheSnapshotMapper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStates;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Tasks;
import com.google.crypto.tink.CleartextKeysetHandle;
import com.google.crypto.tink.KeyStatus;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.proto.KeysetInfo;

import in.co.calrano.calrano_erp_mobile.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.imagepicker.ImagePickerApi;
import io.flutter.plugins.imagepicker.ImagePickerDelegate;
import io.flutter.plugins.imagepicker.ImagePickerPlugin;
import io.flutter.plugins.imagepicker.SourceCamera;
import io.flutter.plugins.imagepicker.SourceSpecification;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.baseflow.geolocator.errors.ErrorCodes;

import com.baseflow.geolocator.location.FusedLocationClient;
import com.baseflow.geolocator.location.ServiceStatusRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import recording.RecordingSession;

import io.flutter.embedding.android.KeyEventDispatcher;
import io.flutter.embedding.android.KeyboardMaps;

/** Geolocator, image_picker, Tink, recorder and key-event callbacks, called as their owners call them. */
@RunWith(RobolectricTestRunner.class)
public final class PluginCallbacksTest {
    static final String SERVICE = "flutter.baseflow.com/geolocator_service_updates_android";
    static final String PICK = "dev.flutter.pigeon.image_picker_android.ImagePickerApi.pickVideos";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsCheckStartsUpdatesAndPositionsAndErrorsReachTheStream() {
        // A high-accuracy request at a 1000 ms interval on the Robolectric application.
        FusedLocationClient client = client();
        Seen sink = new Seen();
        client.positionChangedCallback = new AudioPlayerHandler(0, sink);
        // A completed settings task with GPS usable and network not. The success listener must
        // start updates on the client, or the later simulated fix never reaches the sink.
        Tasks.forResult(settings(true, false)).addOnSuccessListener(new StorageHandler(0, client));
        // Task listeners without an executor run on the main thread, so the looper is idled before
        // a fix is sent.
        idle();
        send(client, 12.5);
        Map<?, ?> position = (Map<?, ?>) sink.last();
        assertEquals(12.5, position.get("latitude"));
        // The latitude comes from the fix. Longitude 77.25 and time 1000 are fixed by the
        // location() helper.
        assertEquals(77.25, position.get("longitude"));
        assertEquals(1000L, position.get("timestamp"));
        // A failed last-location read reaches the stream as an error with its code and description.
        new ChannelTaskHandler(0, new StorageHandler(0, sink)).onFailure(new Exception("no fix"));
        assertEquals(Arrays.asList("ERROR_WHILE_ACQUIRING_POSITION",
                ErrorCodes.errorWhileAcquiringPosition.toDescription(), null), sink.last());
        // A position for a pending result answers it.
        Seen result = new Seen();
        new LocationResultHandler(0, result).onPositionChanged(location(1.5));
        assertEquals(1.5, ((Map<?, ?>) result.last()).get("latitude"));
    }

    @Test
    public void serviceCheckAnswersWhetherGpsOrNetworkIsUsable() {
        Seen result = new Seen();
        AudioPlayerHandler handler = new AudioPlayerHandler(0, new ServiceStatusRequest(result));
        // GPS off and network on answers true.
        Tasks.forResult(settings(false, true)).addOnCompleteListener(handler);
        // Both off answers false.
        Tasks.forResult(settings(false, false)).addOnCompleteListener(handler);
        // A failed settings task answers an error rather than false.
        Tasks.forException(new ApiException(Status.RESULT_CANCELED)).addOnCompleteListener(handler);
        idle();
        List<Object> disabled = Arrays.asList("LOCATION_SERVICES_DISABLED",
                ErrorCodes.locationServicesDisabled.toDescription(), null);
        // All three answers land in one Seen in completion order.
        assertEquals(List.of(true, false, disabled), result.all);
    }

    @Test
    public void oneShotRequestAnswersOnceAndReleasesItsClient() {
        GeolocatorMethodHandler owner = new GeolocatorMethodHandler();
        FusedLocationClient client = client();
        owner.clientRegistry.clients.add(client);
        owner.pendingRequests.put("r1", client);
        Seen result = new Seen();
        // A one-element array shared by both callbacks. Whichever fires first marks the request
        // answered, and the other then does nothing.
        boolean[] done = {false};
        client.positionChangedCallback = new SingleLocationCallback(owner, done, client, "r1", result);
        OneShotFailureCallback failure = new OneShotFailureCallback(owner, done, client, "r1", result);
        // Registers on the client's LocationManager, so the shadow lists a GPS request until the
        // client stops.
        client.requestPositionUpdates(client.locationOptions);
        send(client, 12.5);
        send(client, 13.5);
        failure.onError(ErrorCodes.errorWhileAcquiringPosition);
        // The fix at 13.5 and the later error are dropped because done is already set.
        assertEquals(1, result.all.size());
        assertEquals(12.5, ((Map<?, ?>) result.last()).get("latitude"));
        // The first answer also removed the client from the registry and the request from
        // pendingRequests by its id "r1", and stopped the GPS request.
        assertTrue(owner.clientRegistry.clients.isEmpty());
        assertTrue(owner.pendingRequests.isEmpty());
        assertTrue(shadowOf(client.manager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        // An error first answers the result with its code and description, and stops the client.
        done[0] = false;
        // Re-adding the client lets the error path be seen removing it again.
        owner.clientRegistry.clients.add(client);
        client.requestPositionUpdates(client.locationOptions);
        failure.onError(ErrorCodes.locationServicesDisabled);
        send(client, 14.5);
        assertEquals(Arrays.asList("LOCATION_SERVICES_DISABLED",
                ErrorCodes.locationServicesDisabled.toDescription(), null), result.last());
        // Still two answers: the fix at 14.5 after the error added nothing.
        assertEquals(2, result.all.size());
        assertTrue(owner.clientRegistry.clients.isEmpty());
    }

    @Test
    public void serviceStatusStreamFollowsProviderChangesUntilCancelled() {
        // Without a context the handler registers nothing.
        ServiceStatusStreamHandler handler = new ServiceStatusStreamHandler();
        DartExecutor detached = new DartExecutor();
        new EventChannel(detached, SERVICE).setStreamHandler(handler);
        detached.listen(SERVICE, null);
        assertNull(handler.receiver);

        // The activity's engine has the plugin's stream handler registered on SERVICE, so listen
        // here subscribes a real receiver.
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        dart.listen(SERVICE, null);
        LocationManager manager = (LocationManager) app.getSystemService(LocationManager.class);
        // Turning both providers off and then on sends two broadcasts. They are expected as events
        // 0 and 1.
        providers(manager, false);
        providers(manager, true);
        // After cancel, the third change (providers off again) must add no event, so the list
        // stays at two.
        dart.cancel(SERVICE, null);
        providers(manager, false);
        assertEquals(List.of(Map.of("channel", SERVICE, "event", 0), Map.of("channel", SERVICE, "event", 1)), dart.events);
    }

    @Test
    public void pickerLaunchesTheRequestedPathOrAnswersWhyNot() {
        ImagePickerPlugin plugin = new ImagePickerPlugin();
        DartExecutor detached = new DartExecutor();
        // Registers the plugin's handlers on an executor with no activity, so a pick is answered
        // with no_activity.
        ImagePickerApi.setUp(detached, plugin);
        Seen reply = new Seen();
        detached.message(PICK, pick(SourceSpecification.SourceType.GALLERY, null, false), reply);
        assertEquals(Arrays.asList("no_activity", "image_picker plugin requires a foreground activity.", null), reply.last());

        // The app's own picker, attached to its activity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = main.getFlutterEngine().getDartExecutor();
        // allowMultiple and usePhotoPicker set to true send the app's picker to an activity
        // started for result with request code 2348.
        dart.message(PICK, pick(SourceSpecification.SourceType.GALLERY, null, true), reply);
        assertEquals(2348, shadowOf(main).getNextStartedActivityForResult().requestCode);
        // The first pick has not received its result yet, so a second one is refused.
        dart.message(PICK, pick(SourceSpecification.SourceType.GALLERY, null, false), reply);
        assertEquals(Arrays.asList("already_active", "Another pick is still waiting for its result.", null), reply.last());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Attaching gives the plugin a delegate. Messages on the detached executor now start
        // activities from this activity.
        plugin.onAttachedToActivity(activity);
        ImagePickerDelegate delegate = plugin.activityState.delegate;
        detached.message(PICK, pick(SourceSpecification.SourceType.GALLERY, null, false), reply);
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(2352, gallery.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        assertEquals("video/*", gallery.intent.getType());
        // The camera needs its permission first, as the manifest asks for it.
        delegate.pendingResult = null;
        detached.message(PICK, pick(SourceSpecification.SourceType.CAMERA, SourceCamera.FRONT, false), reply);
        // With CAMERA not granted, the delegate asks for it with code 2355 and keeps the requested
        // front camera for the capture.
        assertEquals(2355, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(ImagePickerDelegate.CameraDevice.FRONT, delegate.cameraDevice);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Clearing pendingResult between picks lets the delegate take a new request instead of
        // answering already_active.
        delegate.pendingResult = null;
        detached.message(PICK, pick(SourceSpecification.SourceType.CAMERA, null, false), reply);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // Only the no_activity and already_active errors have been answered. The launched picks
        // have not replied.
        assertEquals(2, reply.all.size());
    }

    @Test
    public void snapshotDescribesEachKeyOfARealKeyset() throws Exception {
        // Registers the AEAD key managers so AES-GCM entries can be generated from parameter
        // names.
        AeadConfig.register();
        // Three keys: a prefixed AES128, a raw AES256 marked primary, and a disabled AES128. The
        // snapshot must keep the status, output prefix and primary id of each.
        KeysetHandle handle = KeysetHandle.newBuilder()
                .addEntry(KeysetHandle.generateEntryFromParametersName("AES128_GCM").withRandomId())
                .addEntry(KeysetHandle.generateEntryFromParametersName("AES256_GCM_RAW").withRandomId().makePrimary())
                .addEntry(KeysetHandle.generateEntryFromParametersName("AES128_GCM").withRandomId().setStatus(KeyStatus.DISABLED))
                .build();
        // getKeyset exposes the keyset proto that the mapper reads. Its result must equal Tink's
        // own KeysetInfo.
        KeysetInfo info = CacheSnapshotMapper.getKeysetInfo(CleartextKeysetHandle.getKeyset(handle));
        assertEquals(handle.getKeysetInfo(), info);
        assertEquals(handle.getPrimary().getId(), info.getPrimaryKeyId());
        // Index 1 is the second entry, the AES256 primary. AES-GCM keys of both sizes share this
        // type URL.
        assertEquals("type.googleapis.com/google.crypto.tink.AesGcmKey", info.getKeyInfo(1).getTypeUrl());
    }

    @Test
    public void recordingSessionForwardsItsEventAndAnswersItsCallbackOnce() {
        DartExecutor dart = new DartExecutor();
        RecordingSession session = new RecordingSession();
        // No sender is set yet, so this dispatch reaches no channel. Only the later state 2 is
        // recorded in invoked.
        new DispatchTask(session, "onStateChanged", 1, 1).run();
        session.sender = new MethodChannel(dart, "record");
        new DispatchTask(session, "onStateChanged", 2, 1).run();
        assertEquals(List.of(Map.of("channel", "record", "method", "onStateChanged", "args", 2)), dart.invoked);
        Seen callback = new Seen();
        session.pendingCallback = callback;
        new ReadFailureTask(1, session).run();
        // The second run finds pendingCallback already cleared, so the callback keeps its single
        // value 1.
        new ReadFailureTask(1, session).run();
        assertEquals(List.of(1), callback.all);
        assertNull(session.pendingCallback);
    }

    @Test
    public void keyReplaySynthesizesTheStoredKeyUp() {
        DartExecutor dart = new DartExecutor();
        KeyEventDispatcher dispatcher = new KeyEventDispatcher(dart);
        // Records a synthesized key-down for logical 0x61 and physical 0x70004 at time 5. It stays
        // in pressingRecords until a matching up arrives.
        dispatcher.synthesizeKeyEvent(true, 0x61L, 0x70004L, 5L);
        // An ACTION_UP at event time 200. That time becomes the synthesized up's timestamp.
        KeyEvent event = new KeyEvent(100L, 200L, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0);
        new DispatchTask2(dispatcher, new KeyboardMaps.KeyEventState(0x61L), 0x70004L, event, 1).run();
        assertTrue(dispatcher.pressingRecords.isEmpty());
        // invoked index 0 is the down from synthesizeKeyEvent, and index 1 is the up from the
        // replay.
        Map<String, Object> up = dart.invoked.get(1);
        assertEquals("up", up.get("method"));
        assertEquals(Map.of("timestamp", 200L, "physical", 0x70004L, "logical", 0x61L, "synthesized", true), up.get("args"));
    }

    private FusedLocationClient client() {
        return new FusedLocationClient(app, new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L).build());
    }

    private static LocationSettingsResponse settings(boolean gps, boolean network) {
        // The first two LocationSettingsStates flags set GPS and network usability. The rest are
        // the same in every call.
        return new LocationSettingsResponse(new LocationSettingsResult(Status.RESULT_SUCCESS,
                new LocationSettingsStates(gps, network, false, true, true, false)));
    }

    private static Location location(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(77.25);
        location.setTime(1000L);
        return location;
    }

    private static void send(FusedLocationClient client, double latitude) {
        // The shadow delivers the fix to listeners registered on the client's manager, and idling
        // runs what they posted to the main thread.
        shadowOf(client.manager).simulateLocation(location(latitude));
        idle();
    }

    private void providers(LocationManager manager, boolean on) {
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
        // The status stream reacts to this providers-changed broadcast, not to the provider flags
        // alone.
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
    }

    /** A pickVideos message as the Dart side sends it: the options as maps, enums as their index. */
    private static List<Object> pick(SourceSpecification.SourceType type, SourceCamera camera, boolean multiple) {
        // A HashMap is used because Map.of is immutable and the camera entry is optional.
        Map<String, Object> source = new java.util.HashMap<>(Map.of("type", type.ordinal()));
        if (camera != null) source.put("camera", camera.ordinal());
        // The second map is left empty. Both flags of the last map take the same boolean.
        return List.of(source, Map.of(), Map.of("allowMultiple", multiple, "usePhotoPicker", multiple));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
