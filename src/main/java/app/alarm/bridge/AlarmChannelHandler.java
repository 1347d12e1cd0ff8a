/*
 * Bridges Flutter channels to Android in two ways. onMessage picks a handler by kind: start a
 * video pick through the image picker delegate, write one boolean preference, or read one string
 * preference, each replying with a list. onMethodCall treats owner as the main activity and maps
 * each method name to a task. It schedules, cancels, lists or restores alarms kept in AlarmStore,
 * opens system settings, reports alarm health, plays a test alarm, or returns and clears launch
 * data held on the activity. Scheduling saves the alarm list before handing the alarm to
 * AlarmManager, and each cancel path cancels system alarms before rewriting the stored list.
 */
package app.alarm.bridge;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.imagepicker.FlutterError;
import io.flutter.plugins.imagepicker.GeneralOptions;
import io.flutter.plugins.imagepicker.ImagePickerApi;
import io.flutter.plugins.imagepicker.ImagePickerDelegate;
import io.flutter.plugins.imagepicker.ImagePickerPlugin;
import io.flutter.plugins.imagepicker.ImagePickerUtils;
import io.flutter.plugins.imagepicker.PickResult;
import io.flutter.plugins.imagepicker.SourceCamera;
import io.flutter.plugins.imagepicker.SourceSpecification;
import io.flutter.plugins.imagepicker.VideoSelectionOptions;
import io.flutter.plugins.sharedpreferences.AsyncPreferencesApi;
import io.flutter.plugins.sharedpreferences.AsyncPreferencesError;
import io.flutter.plugins.sharedpreferences.PreferencesApi;
import io.flutter.plugins.sharedpreferences.PreferencesError;
import io.flutter.plugins.sharedpreferences.PreferencesOptions;
import io.flutter.plugins.sharedpreferences.PreferencesStore;

import in.co.calrano.calrano_erp_mobile.MainActivity;
import in.co.calrano.calrano_erp_mobile.R;
import in.co.calrano.calrano_erp_mobile.alarm.AlarmReceiver;
import in.co.calrano.calrano_erp_mobile.alarm.AlarmScheduler;
import in.co.calrano.calrano_erp_mobile.alarm.AlarmSoundPlayer;
import in.co.calrano.calrano_erp_mobile.alarm.AlarmStore;

import app.notify.channels.NotificationChannels;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

// kind selects which message handler onMessage() runs; owner is the object that handler works on.
public final class AlarmChannelHandler implements BasicMessageChannel.MessageHandler<Object>, MethodChannel.MethodCallHandler {
  /**
   * Kind 0 runs the video pick, 1 the boolean preference write, and any other value the string
   * preference read.
   */
  public final int kind;
  /**
   * Its runtime type must suit the path. It is cast to ImagePickerApi and then ImagePickerPlugin,
   * PreferencesApi and then PreferencesStore, AsyncPreferencesApi, or MainActivity in
   * onMethodCall, and a mismatch throws ClassCastException.
   */
  public final Object owner;

  public AlarmChannelHandler(int kind, Object owner) {
    this.kind = kind;
    this.owner = owner;
  }

  @Override
  public void onMessage(Object message, BasicMessageChannel.Reply<Object> reply) {
    // In every kind the message is a list of positional arguments, and the reply goes back through
    // the given reply object.
    switch (kind) {
      case 0: {
        // The api is cast to ImagePickerPlugin only to reach its activityState, so any other
        // ImagePickerApi implementation fails here.
        ImagePickerApi api = (ImagePickerApi) owner;
        List<Object> args = ((List<Object>) message);
        // Argument order is fixed: index 0 is the source, 1 the video options, 2 the general
        // options.
        SourceSpecification source = (SourceSpecification) args.get(0);
        VideoSelectionOptions options = (VideoSelectionOptions) args.get(1);
        GeneralOptions general = (GeneralOptions) args.get(2);
        // Wrapping the channel reply lets the delegate answer later, once the picker activity
        // returns a result.
        PickResult pickerReply = new PickResult(reply);
        ImagePickerPlugin.ActivityState state = ((ImagePickerPlugin) api).activityState;
        // A delegate is used only when there is a state whose activity is attached; otherwise the
        // call ends with the no_activity error and nothing is launched.
        ImagePickerDelegate delegate =
            state != null && state.activity != null ? state.delegate : null;
        if (delegate == null) {
          pickerReply.error(new FlutterError("no_activity", "image_picker plugin requires a foreground activity."));
          return;
        }
        Activity activity = delegate.activity;
        SourceCamera camera = source.camera;
        if (camera != null) {
          // Camera ordinal 1 selects the front camera and every other ordinal the rear one. With
          // no camera given, the delegate keeps whatever device it already had.
          delegate.cameraDevice = camera.ordinal() != 1 ? ImagePickerDelegate.CameraDevice.REAR : ImagePickerDelegate.CameraDevice.FRONT;
        }
        boolean allowMultiple = general.allowMultiple;
        boolean usePhotoPicker = general.usePhotoPicker;
        // Both picker branches below request video only.
        ActivityResultContracts.PickVisualMedia.VideoOnly mediaType = ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE;
        // allowMultiple is checked before the source type, so a multi-pick always opens a
        // gallery-style picker even when the source names the camera.
        if (allowMultiple) {
          int limit = ImagePickerUtils.getLimitFromOption(general);
          // This call returns false while another pick is pending, and then only the
          // already-active error is sent. It must come before startActivityForResult so the
          // returning result has a stored reply to complete.
          if (!delegate.setPendingMethodCallAndResult(null, options, pickerReply)) {
            ImagePickerDelegate.finishWithAlreadyActiveError(pickerReply);
            return;
          }
          Intent intent;
          if (usePhotoPicker) {
            ActivityResultContracts.PickMultipleVisualMedia contract = new ActivityResultContracts.PickMultipleVisualMedia(limit);
            // The request's item count comes from the library getter, while limit goes into the
            // contract constructor.
            int maxItems = ActivityResultContracts.PickMultipleVisualMedia.Companion.getMaxItems$activity_release();
            ActivityResultContracts.PickVisualMedia.DefaultTab.PhotosTab order = ActivityResultContracts.PickVisualMedia.DefaultTab.PhotosTab.INSTANCE;
            PickVisualMediaRequest.Builder request = new PickVisualMediaRequest.Builder();
            request.setMediaType(mediaType);
            request.setMaxItems(maxItems);
            request.setDefaultTab(order);
            intent = contract.createIntent(activity, request.build());
          } else {
            // Without the photo picker, a generic content chooser filtered to video MIME types is
            // used, with EXTRA_ALLOW_MULTIPLE set.
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
          }
          // The result returns to the activity's onActivityResult with request code 2348.
          activity.startActivityForResult(intent, 2348);
          return;
        }
        // For a single pick, source ordinal 0 takes the camera path and 1 the gallery path.
        int sourceType = source.type.ordinal();
        if (sourceType == 0) {
          if (!delegate.setPendingMethodCallAndResult(null, options, pickerReply)) {
            ImagePickerDelegate.finishWithAlreadyActiveError(pickerReply);
          } else if ((delegate.permissionManager == null ? false : ImagePickerUtils.needRequestCameraPermission(delegate.permissionManager.activity))
              && ContextCompat.checkSelfPermission(delegate.permissionManager.activity, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(delegate.permissionManager.activity, new String[] {"android.permission.CAMERA"}, 2355);
          } else {
            delegate.launchTakeVideoWithCameraIntent();
          }
        } else if (sourceType == 1) {
          // Same pending-call guard as the multi-pick branch: a second pick while one is active
          // gets the already-active error.
          if (!delegate.setPendingMethodCallAndResult(null, options, pickerReply)) {
            ImagePickerDelegate.finishWithAlreadyActiveError(pickerReply);
            return;
          }
          Intent intent;
          // The single-item PickVisualMedia contract is used here, and the fallback intent below
          // sets no EXTRA_ALLOW_MULTIPLE.
          if (usePhotoPicker) {
            ActivityResultContracts.PickVisualMedia contract = new ActivityResultContracts.PickVisualMedia();
            int maxItems = ActivityResultContracts.PickMultipleVisualMedia.Companion.getMaxItems$activity_release();
            ActivityResultContracts.PickVisualMedia.DefaultTab.PhotosTab order = ActivityResultContracts.PickVisualMedia.DefaultTab.PhotosTab.INSTANCE;
            PickVisualMediaRequest.Builder request = new PickVisualMediaRequest.Builder();
            request.setMediaType(mediaType);
            request.setMaxItems(maxItems);
            request.setDefaultTab(order);
            intent = contract.createIntent(activity, request.build());
          } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("video/*");
          }
          // Single gallery picks report back under request code 2352, separate from the multi-pick
          // code.
          activity.startActivityForResult(intent, 2352);
        }
        return;
      }
      case 1: {
        PreferencesApi prefs = (PreferencesApi) owner;
        String key = (String) ((List<Object>) message).get(0);
        boolean value = (Boolean) ((List<Object>) message).get(1);
        List result;
        try {
          // commit() writes synchronously and returns whether the write succeeded; that boolean is
          // the only element of the success list.
          result = CollectionsKt.listOf(((PreferencesStore) prefs).preferences.edit().putBoolean(key, value).commit());
        } catch (Throwable e) {
          // One exception type gives its code, message and details. Any other gives three strings:
          // class name, text, and cause with stack trace.
          if (e instanceof PreferencesError) {
            result = CollectionsKt.listOf(new Object[] {((PreferencesError) e).code,
                e.getMessage(), ((PreferencesError) e).details});
          } else {
            result = CollectionsKt.listOf(new String[] {e.getClass().getSimpleName(), e.toString(), "Cause: "
              + e.getCause() + ", Stacktrace: " + Log.getStackTraceString(e)});
          }
        }
        // Success is a one-element list and failure a three-element list, both sent through the
        // same reply.
        reply.reply(result);
        return;
      }
      default: {
        AsyncPreferencesApi prefs = (AsyncPreferencesApi) owner;
        String key = (String) ((List<Object>) message).get(0);
        PreferencesOptions options = (PreferencesOptions) ((List<Object>) message).get(1);
        List result;
        try {
          // getString may yield null for an absent key, which gives a one-element list holding
          // null.
          result = CollectionsKt.listOf(prefs.getString(key, options));
        } catch (Throwable e) {
          // Same error shape as the boolean store: code, message and details for this exception
          // type, otherwise three descriptive strings.
          if (e instanceof AsyncPreferencesError) {
            result = CollectionsKt.listOf(new Object[] {((AsyncPreferencesError) e).code,
                e.getMessage(), ((AsyncPreferencesError) e).details});
          } else {
            result = CollectionsKt.listOf(new String[] {e.getClass().getSimpleName(), e.toString(), "Cause: "
              + e.getCause() + ", Stacktrace: " + Log.getStackTraceString(e)});
          }
        }
        reply.reply(result);
        return;
      }
    }
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Every branch uses the activity as its Context, so owner must be a MainActivity for any
    // method call.
    MainActivity activity = (MainActivity) owner;
    switch (call.method) {
      case "ensureChannels": {
        // Reply true after creating the notification channels.
        NotificationChannels.createChannels(activity);
        result.success(true);
        break;
      }

      case "recreateChannels": {
        // Same reply as ensureChannels, but channels are rebuilt through recreateChannels.
        NotificationChannels.recreateChannels(activity);
        result.success(true);
        break;
      }

      case "schedule": {
        // Only id and triggerAtMillis are required. A missing one ends the call with a bad_args
        // error whose message is the argument name.
        Integer id = (Integer) call.argument("id");
        if (id == null) { result.error("bad_args", "id", null); break; }
        // Defaults for absent arguments: empty title and body, channel kgn_work_v2, event type
        // generic, payload {}, vibrate on, normal priority, actions OPEN,SNOOZE, one sound repeat.
        String titleArg = (String) call.argument("title");
        String title = titleArg == null ? "" : titleArg;
        String bodyArg = (String) call.argument("body");
        String body = bodyArg == null ? "" : bodyArg;
        // Read as Number so the time is accepted whether the channel delivers it as Integer or
        // Long.
        Number triggerNum = (Number) call.argument("triggerAtMillis");
        if (triggerNum == null) { result.error("bad_args", "triggerAtMillis", null); break; }
        String cidArg = (String) call.argument("channelId");
        String channelId = cidArg == null ? "kgn_work_v2" : cidArg;
        String etArg = (String) call.argument("eventType");
        String eventType = etArg == null ? "generic" : etArg;
        String plArg = (String) call.argument("payload");
        String payload = plArg == null ? "{}" : plArg;
        Boolean vibrateArg = (Boolean) call.argument("vibrate");
        boolean vibrate = vibrateArg == null ? true : vibrateArg;
        Boolean highArg = (Boolean) call.argument("highPriority");
        boolean high = highArg == null ? false : highArg;
        String acArg = (String) call.argument("actionsCsv");
        String actionsCsv = acArg == null ? "OPEN,SNOOZE" : acArg;
        String sk = (String) call.argument("soundKey");
        Integer repeatArg = (Integer) call.argument("soundRepeat");
        int soundRepeat = repeatArg == null ? 1 : repeatArg;

        // Channels are created before the id is resolved, so the stored channel id refers to a
        // channel set up on this call.
        NotificationChannels.createChannels(activity);
        channelId = NotificationChannels.resolveChannelId(channelId);
        if (sk == null) {
          // Pick a default sound from the channel name.
          String lcCh = NotificationChannels.resolveChannelId(channelId);
          // Checks are case-sensitive substring tests taken in order, and the first match wins.
          // For example, daily_meeting_high gives meeting_alarm because meeting is tested before
          // high.
          if (StringsKt.contains(lcCh, "attendance", false)) sk = "attendance_alarm";
          else if (StringsKt.contains(lcCh, "meeting", false)) sk = "meeting_alarm";
          else if (StringsKt.contains(lcCh, "lunch", false)) sk = "lunch_alarm";
          else if (StringsKt.contains(lcCh, "followup", false)) sk = "followup_alarm";
          else if (StringsKt.contains(lcCh, "eod", false) || StringsKt.contains(lcCh, "report", false)) sk = "report_alarm";
          else if (StringsKt.contains(lcCh, "complete", false)) sk = "completion_alarm";
          else if (StringsKt.contains(lcCh, "high", false) || StringsKt.contains(lcCh, "urgent", false) || StringsKt.contains(lcCh, "manager", false)) sk = "urgent_alarm";
          else sk = "work_start_alarm";
        }

        long now = System.currentTimeMillis();
        long grace = 60_000L;
        // A trigger more than 60 seconds past is rejected with ok false and error PAST. Example
        // with now = 1,000,000: a trigger of 930,000 is rejected, and one of 950,000 passes.
        if (triggerNum.longValue() < now - grace) {
          AlarmStore.appendDiagLog(activity, "SKIP_PAST id=" + id + " when=" + triggerNum.longValue());
          result.success(MapsKt.mapOf(new Pair<>("ok", false),
              new Pair<>("error", "PAST"),
              new Pair<>("message", "Alarm time is in the past.")));
          return;
        }
        long triggerMs = triggerNum.longValue();
        // A slightly late trigger is moved 3 seconds ahead, so 950,000 becomes 1,003,000 in the
        // example above.
        if (triggerMs < now) triggerMs = now + 3000L;

        // The sound repeat count is clamped to 0..12, so 20 becomes 12 and -1 becomes 0.
        AlarmStore.AlarmRecord rec = new AlarmStore.AlarmRecord(
            id, title, body, triggerMs, channelId, sk, eventType, payload, vibrate, high, actionsCsv,
            RangesKt.coerceIn(soundRepeat, 0, 12));

        ArrayList<AlarmStore.AlarmRecord> current = AlarmStore.loadAlarms(activity);
        int mapCap = MapsKt.mapCapacity(CollectionsKt.collectionSizeOrDefault(current, 10));
        // Capacity is only a sizing hint, at least 16. Keying by id makes scheduling an existing
        // id replace its record in place, keeping its list position, while a new id goes at the
        // end.
        Map<Integer, AlarmStore.AlarmRecord> m = new LinkedHashMap<>(mapCap < 16 ? 16 : mapCap);
        for (AlarmStore.AlarmRecord r : current) m.put(r.id, r);
        m.put(id, rec);
        // The list is saved before AlarmManager is called, so the record stays stored even when
        // every scheduling attempt below fails.
        AlarmStore.saveAlarms(activity, CollectionsKt.toList(m.values()));
        AlarmStore.appendDiagLog(activity, "SCHEDULED id=" + id + " type=" + rec.eventType + " at=" + rec.triggerAtMillis);

        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        PendingIntent fire = AlarmScheduler.createFireIntent(activity, id);
        // fire is delivered when the alarm goes off; show is the intent the system offers for an
        // alarm-clock alarm.
        PendingIntent show = AlarmScheduler.createOpenIntent(activity, id, payload);

        Map response;
        try {
          // Alarm-clock mode is tried first. The success reply also reports whether exact alarms
          // are allowed, for the caller's information.
          am.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerMs, show), fire);
          AlarmStore.appendDiagLog(activity, "ALARM_CLOCK id=" + id + " at=" + triggerMs);
          response = MapsKt.mapOf(
              new Pair<>("ok", true),
              new Pair<>("mode", "alarm_clock"),
              new Pair<>("id", id),
              new Pair<>("triggerAtMillis", triggerMs),
              new Pair<>("exactAllowed", AlarmScheduler.canScheduleExactAlarms(activity)));
        } catch (SecurityException se) {
          AlarmStore.appendDiagLog(activity, "ALARM_CLOCK_DENIED id=" + id + " " + se.getMessage());
          // Alarm-clock scheduling was denied: fall back to an exact or an inexact alarm.
          try {
            // The fallback uses an exact wake-up alarm when exact alarms are allowed, and
            // otherwise an inexact one with a warning that delivery may be late. Both use
            // wall-clock time.
            if (AlarmScheduler.canScheduleExactAlarms(activity)) {
              am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, fire);
              response = MapsKt.mapOf(
                  new Pair<>("ok", true),
                  new Pair<>("mode", "exact"),
                  new Pair<>("id", id),
                  new Pair<>("triggerAtMillis", triggerMs));
            } else {
              am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, fire);
              response = MapsKt.mapOf(
                  new Pair<>("ok", true),
                  new Pair<>("mode", "inexact"),
                  new Pair<>("id", id),
                  new Pair<>("triggerAtMillis", triggerMs),
                  new Pair<>("warning", "Exact alarms unavailable; delivery may be delayed."));
            }
          } catch (Exception e3) {
            // A failure inside the fallback gives ok false with SCHEDULE_FAIL, and a fixed message
            // when the exception has none.
            AlarmStore.appendDiagLog(activity, "SCHEDULE_FAIL id=" + id + " " + e3.getMessage());
            String message = e3.getMessage();
            response = MapsKt.mapOf(
                new Pair<>("ok", false),
                new Pair<>("error", "SCHEDULE_FAIL"),
                new Pair<>("message", message == null ? "Alarm could not be scheduled." : message));
          }
        } catch (Exception e) {
          // This catch takes non-security failures from the alarm-clock attempt, which skip the
          // fallback entirely.
          AlarmStore.appendDiagLog(activity, "SCHEDULE_FAIL id=" + id + " " + e.getMessage());
          String message = e.getMessage();
          response = MapsKt.mapOf(
              new Pair<>("ok", false),
              new Pair<>("error", "SCHEDULE_FAIL"),
              new Pair<>("message", message == null ? "Alarm could not be scheduled." : message));
        }
        // Apart from bad_args, schedule always replies success with a map, so callers must check
        // its ok entry.
        result.success(response);
        break;
      }

      case "cancelIds": {
        // A missing list counts as empty, so nothing is cancelled and the store is rewritten
        // unchanged.
        Iterable idsObj = (List) call.argument("ids");
        if (idsObj == null) idsObj = CollectionsKt.emptyList();
        ArrayList<Integer> ids = new ArrayList<>();
        for (Object o : idsObj) {
          // Entries that are not numbers are skipped, and other numbers are truncated by intValue,
          // so 3.9 becomes 3.
          if (o instanceof Number) ids.add(((Number) o).intValue());
        }
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        for (int id : ids) {
          Intent intent = new Intent(activity, AlarmReceiver.class);
          intent.setAction("in.co.calrano.calrano_erp_mobile.action.ALARM_FIRE");
          intent.putExtra("alarm_id", id);
          // AlarmManager.cancel matches by request code and by intent action and component, and
          // extras are not compared. The id is used as the request code so it can match the alarm
          // for that id.
          PendingIntent pi = PendingIntent.getBroadcast(activity, id, intent,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
          am.cancel(pi);
        }
        Set remove = CollectionsKt.toSet(ids);
        ArrayList<AlarmStore.AlarmRecord> current = AlarmStore.loadAlarms(activity);
        ArrayList<AlarmStore.AlarmRecord> next = new ArrayList<>();
        // Records whose id is in the set are dropped, and the rest are saved in their stored
        // order.
        for (AlarmStore.AlarmRecord r : current) if (!remove.contains(r.id)) next.add(r);
        AlarmStore.saveAlarms(activity, next);
        result.success(true);
        break;
      }

      case "cancel": {
        Integer id = (Integer) call.argument("id");
        if (id == null) { result.error("bad_args", "id", null); break; }
        int alarmId = id;
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(activity, AlarmReceiver.class);
        intent.setAction("in.co.calrano.calrano_erp_mobile.action.ALARM_FIRE");
        intent.putExtra("alarm_id", alarmId);
        PendingIntent pi = PendingIntent.getBroadcast(activity, alarmId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The system alarm is cancelled first, then AlarmStore is asked to remove the record for
        // this id.
        am.cancel(pi);
        AlarmStore.cancelAlarm(activity, alarmId);
        result.success(true);
        break;
      }

      case "cancelRange": {
        Integer startN = (Integer) call.argument("start");
        // A missing bound defaults to 0. Bounds are inclusive, so start 100 and end 105 covers ids
        // 100 to 105, and a start above end matches nothing.
        int start = startN == null ? 0 : startN;
        Integer endN = (Integer) call.argument("end");
        int end = endN == null ? 0 : endN;
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ArrayList<AlarmStore.AlarmRecord> current = AlarmStore.loadAlarms(activity);
        ArrayList<AlarmStore.AlarmRecord> inRange = new ArrayList<>();
        for (AlarmStore.AlarmRecord r : current) {
          if (r.id >= start && r.id <= end) inRange.add(r);
        }
        // Only ids found in the store are cancelled in AlarmManager; a system alarm in the range
        // with no stored record is left alone.
        for (AlarmStore.AlarmRecord r : inRange) {
          Intent intent = new Intent(activity, AlarmReceiver.class);
          intent.setAction("in.co.calrano.calrano_erp_mobile.action.ALARM_FIRE");
          intent.putExtra("alarm_id", r.id);
          PendingIntent pi = PendingIntent.getBroadcast(activity, r.id, intent,
              PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
          am.cancel(pi);
        }
        // The store is read again here, and the saved list is filtered from that fresh read.
        ArrayList<AlarmStore.AlarmRecord> retained = AlarmStore.loadAlarms(activity);
        ArrayList<AlarmStore.AlarmRecord> next = new ArrayList<>();
        for (AlarmStore.AlarmRecord r : retained) {
          if (!(r.id >= start && r.id <= end)) next.add(r);
        }
        AlarmStore.saveAlarms(activity, next);
        AlarmStore.appendDiagLog(activity, "CANCEL_RANGE " + start + "-" + end);
        result.success(true);
        break;
      }

      case "openExactAlarmSettings": {
        // Android 12 and later open the exact-alarm permission screen for this package; older
        // versions open the app details screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
          i.setData(Uri.parse("package:" + activity.getPackageName()));
          // NEW_TASK lets the settings screen start as its own task.
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          activity.startActivity(i);
        } else {
          Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          i.setData(Uri.parse("package:" + activity.getPackageName()));
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          activity.startActivity(i);
        }
        result.success(true);
        break;
      }

      case "openAppSettings": {
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.parse("package:" + activity.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(i);
        result.success(true);
        break;
      }

      case "openBatterySettings": {
        // If the direct request screen cannot be started, the general battery optimization list
        // opens instead, without a package URI. A failure in that fallback is not caught.
        try {
          Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
          i.setData(Uri.parse("package:" + activity.getPackageName()));
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          activity.startActivity(i);
        } catch (Exception e) {
          Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          activity.startActivity(i);
        }
        result.success(true);
        break;
      }

      case "listAlarms": {
        ArrayList<AlarmStore.AlarmRecord> list = AlarmStore.loadAlarms(activity);
        ArrayList<Object> out = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(list, 10));
        // Each stored record becomes a map with all its fields, in stored order.
        for (AlarmStore.AlarmRecord r : list) {
          out.add(MapsKt.mapOf(
              new Pair<>("id", r.id),
              new Pair<>("title", r.title),
              new Pair<>("body", r.body),
              new Pair<>("triggerAtMillis", r.triggerAtMillis),
              new Pair<>("channelId", r.channelId),
              new Pair<>("soundKey", r.soundKey),
              new Pair<>("eventType", r.eventType),
              new Pair<>("payload", r.payload),
              new Pair<>("vibrate", r.vibrate),
              new Pair<>("highPriority", r.highPriority),
              new Pair<>("actionsCsv", r.actionsCsv),
              new Pair<>("soundRepeat", r.soundRepeat)));
        }
        result.success(out);
        break;
      }

      case "restoreAlarms": {
        // The reason string is passed to AlarmScheduler along with the restore request.
        AlarmScheduler.restoreAlarms(activity, "flutter_request");
        result.success(true);
        break;
      }

      case "health": {
        boolean notificationsEnabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();
        boolean exactAllowed = AlarmScheduler.canScheduleExactAlarms(activity);
        boolean batteryIgnored = ((PowerManager) activity.getSystemService(Context.POWER_SERVICE))
            .isIgnoringBatteryOptimizations(activity.getPackageName());
        // The count is taken from one load of the store, and the earliest alarm below from a
        // second load.
        int scheduledCount = AlarmStore.loadAlarms(activity).size();
        // Earliest scheduled alarm; on equal times the first one stays.
        AlarmStore.AlarmRecord next = null;
        for (AlarmStore.AlarmRecord record : AlarmStore.loadAlarms(activity)) {
          if (next == null || next.triggerAtMillis > record.triggerAtMillis) next = record;
        }
        // When no alarm is stored, the next-alarm time and title are null in the reply.
        result.success(MapsKt.mapOf(
            new Pair<>("notificationsEnabled", notificationsEnabled),
            new Pair<>("exactAlarmAllowed", exactAllowed),
            new Pair<>("batteryOptimizationIgnored", batteryIgnored),
            new Pair<>("sdkInt", Build.VERSION.SDK_INT),
            new Pair<>("scheduledCount", scheduledCount),
            new Pair<>("nextAlarmAtMillis", next != null ? next.triggerAtMillis : null),
            new Pair<>("nextAlarmTitle", next != null ? next.title : null)));
        break;
      }

      case "testAlarm": {
        String sk = (String) call.argument("soundKey");
        if (sk == null) sk = "urgent_alarm";
        Boolean vibrateArg = (Boolean) call.argument("vibrate");
        boolean vibrate = vibrateArg == null ? true : vibrateArg;
        NotificationChannels.createChannels(activity);
        // The test record uses fixed id 999001, fires now, and is high priority. It is shown
        // directly and never saved to AlarmStore or handed to AlarmManager.
        AlarmStore.AlarmRecord rec =
            new AlarmStore.AlarmRecord(
                999001, "TEST ALARM",
                "Alarm sound and vibration test for " + activity.getString(R.string.brand_name) + ".",
                System.currentTimeMillis(),
                NotificationChannels.resolveChannelId("daily_work_high"),
                sk, "test", "{\"type\":\"test_alarm\"}", vibrate, true, "OPEN", 1);
        AlarmReceiver.AlarmNotifier.showNotification(activity, rec, false);
        if (vibrate) {
          AlarmReceiver.AlarmNotifier.vibrate(activity, true);
        }
        // Clamping the constant 1 always gives 1, so the test sound is queued for one play.
        int repeat = RangesKt.coerceIn(1, 0, 12);
        if (repeat > 0) {
          // The repeat count is stored on the player before play is called.
          AlarmSoundPlayer.remainingRepeats = repeat;
          AlarmSoundPlayer.play(activity, sk);
        }
        result.success(true);
        break;
      }

      case "consumeLaunchAlarm": {
        Map m = MapsKt.mapOf(
            new Pair<>("id", activity.alarmId),
            new Pair<>("payload", activity.alarmPayload),
            new Pair<>("action", activity.alarmAction));
        // Read-and-clear: after one call the launch fields are null, so a second call returns a
        // map of nulls.
        activity.alarmId = null; activity.alarmPayload = null; activity.alarmAction = null;
        result.success(m);
        break;
      }

      case "logs": {
        SharedPreferences prefs = activity.getSharedPreferences("kgn_native_alarms_v1", Context.MODE_PRIVATE);
        // The diagnostic log is read straight from this preferences file rather than through
        // AlarmStore.
        String diag = prefs.getString("diag_log", "");
        if (diag == null) diag = "";
        ArrayList<String> lines = new ArrayList<>();
        for (Object part : StringsKt.split(diag, new char[]{'\n'}, false, 0)) {
          String line = (String) part;
          if (!StringsKt.isBlank(line)) lines.add(line);
        }
        // Blank lines are dropped and the order is reversed, so the last line in the stored text
        // comes first.
        result.success(CollectionsKt.asReversed(lines));
        break;
      }

      case "consumeCallerLaunch": {
        Map out = MapsKt.mapOf(
            new Pair<>("action", activity.callerIdAction),
            new Pair<>("phone", activity.callerPhone),
            new Pair<>("lead_id", activity.leadId),
            new Pair<>("customer_id", activity.customerId));
        // Read-and-clear like consumeLaunchAlarm: the caller launch data is handed over once.
        activity.callerIdAction = null; activity.callerPhone = null; activity.leadId = null; activity.customerId = null;
        result.success(out);
        break;
      }
      default:
        // Any other method name reports not implemented.
        result.notImplemented();
        break;
    }
  }
}
