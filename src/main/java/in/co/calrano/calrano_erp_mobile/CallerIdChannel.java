/*
 * Routes caller-identification requests from a Flutter method channel to Android storage and
 * system services. handleMethodCall switches on the method name. Cache reads answer at once. Cache
 * clears, upserts and replacements are queued, together with their Result, on one single-thread
 * executor, so they run in submission order off the calling thread. Display preferences, the
 * enabled flag and lookup credentials share one SharedPreferences file, and queued call activities
 * sit in a second one as a JSON array string. Role and runtime-permission requests park their
 * Result in a field until the system answers; the role result is completed by
 * onCallScreeningResult, and a newer request first answers any older parked one.
 */
package in.co.calrano.calrano_erp_mobile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callerid.CacheReplaceTask;
import app.callerid.CallControl;
import app.callerid.CallerMatch;
import app.callerid.CallerSyncTask;
import app.callerid.DispatchTask;

/**
 * Handles the caller-identification method channel: the caller cache, display
 * preferences, lookup credentials, Call Screening role requests and the related
 * settings screens.
 */
public final class CallerIdChannel {

  /**
   * Preferences file shared by the display flags, the "enabled" switch and the two lookup
   * credential keys.
   */
  private static final String PREFS = "calrano_caller_id";
  /**
   * Separate preferences file whose "queue" key holds a JSON array of pending activity objects.
   * Keeping it apart lets clearPendingActivities wipe the whole file without touching the settings
   * in PREFS.
   */
  private static final String PREFS_PENDING = "calrano_caller_id_pending";
  /**
   * Request code passed to startActivityForResult for the role request; onCallScreeningResult
   * matches incoming results against it.
   */
  private static final int REQ_ROLE_CALL_SCREENING = 7311;
  /**
   * Request code for the runtime permission dialog started by requestCallControlPermission.
   */
  private static final int REQ_CALL_CONTROL_PERMISSIONS = 7312;

  public final MainActivity activity;
  /**
   * One worker thread, so cache-changing tasks never overlap and run in the order the calls
   * arrived.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Result of the role request still waiting for onCallScreeningResult; null when none is
   * outstanding.
   */
  public MethodChannel.Result pendingRoleResult;
  /**
   * Result of the permission request still waiting for the dialog's outcome; replaced when a newer
   * request arrives.
   */
  public MethodChannel.Result pendingRuntimePermissionResult;

  public CallerIdChannel(MainActivity activity) {
    this.activity = activity;
  }

  public static void handleMethodCall(
      CallerIdChannel channel, @NonNull MethodCall call, @NonNull MethodChannel.Result result)
      throws IOException, JSONException {
    MainActivity activity = channel.activity;
    ExecutorService executor = channel.executor;
    Context context = activity.getApplicationContext();
    // The cache helper is fetched from its factory on every call with the application context
    // rather than the activity.
    CallerCacheHelper cache = CallerCacheHelper.factory.getInstance(context);
    switch (call.method) {
      case "cacheStats":
        result.success(Collections.singletonMap("count", cache.countRows()));
        break;

      case "clearCache":
        // The Result goes to the task instead of being answered here, so the reply comes only
        // after the task has run on the executor.
        executor.execute(new DispatchTask(cache, channel, result, 0));
        break;

      case "upsertCache": {
        List<Map<String, Object>> entries = call.argument("entries");
        // A missing "entries" argument becomes an empty list, so the task always receives a
        // non-null list.
        if (entries == null) entries = Collections.emptyList();
        executor.execute(new CallerSyncTask(cache, entries, channel, result));
        break;
      }

      case "replaceCache": {
        List<Map<String, Object>> entries = call.argument("entries");
        if (entries == null) entries = Collections.emptyList();
        executor.execute(new CacheReplaceTask(cache, entries, channel, result));
        break;
      }

      case "lookup": {
        final String phone = call.argument("phone");
        // A null phone is looked up as the empty key instead of failing.
        List<CallerMatch> matches = cache.findByPhoneKey(phone == null ? "" : phone);
        List<Map<String, Object>> maps = new ArrayList<>(matches.size());
        for (CallerMatch m : matches) {
          // Each CallerMatch is flattened into a map with snake_case keys for the Dart side; keys
          // are present even when a value is null.
          maps.add(MapsKt.mapOf(
              new Pair<>("phone_match_key", m.phoneMatchKey),
              new Pair<>("phone_e164", m.phoneE164),
              new Pair<>("customer_name", m.customerName),
              new Pair<>("company_name", m.companyName),
              new Pair<>("customer_code", m.customerCode),
              new Pair<>("party_type", m.partyType),
              new Pair<>("status", m.status),
              new Pair<>("lead_id", m.leadId),
              new Pair<>("customer_id", m.customerId),
              new Pair<>("branch_id", m.branchId),
              new Pair<>("duplicate_count", m.duplicateCount)));
        }
        // An empty match list still replies successfully, with matches empty and count 0.
        result.success(MapsKt.<String, Object>mapOf(
            new Pair<>("matches", maps),
            new Pair<>("count", maps.size())));
        break;
      }

      case "consumePendingActivities": {
        final SharedPreferences q =
            context.getSharedPreferences(PREFS_PENDING, Context.MODE_PRIVATE);
        final String json = q.getString("queue", "[]");
        // The queue is removed before it is parsed, so each stored entry is handed out at most
        // once. A second call right after gets the default "[]" and returns an empty items list.
        q.edit().remove("queue").apply();
        // Items are emitted in their stored order.
        List<Map<String, Object>> popped = new ArrayList<>();
        JSONArray arr = new JSONArray(json == null ? "[]" : json);
        for (int i = 0; i < arr.length(); i++) {
          JSONObject o = arr.getJSONObject(i);
          // optLong yields 0 for an absent or non-numeric id. Any value not above 0 is sent as
          // null, so a stored lead_id of 0 or a missing one both reach Dart as null.
          long lead = o.optLong("lead_id");
          long cust = o.optLong("customer_id");
          popped.add(MapsKt.mapOf(
              new Pair<>("phone", o.optString("phone")),
              new Pair<>("match_status", o.optString("match_status")),
              new Pair<>("lead_id", lead > 0 ? lead : null),
              new Pair<>("customer_id", cust > 0 ? cust : null),
              new Pair<>("device_call_id", o.optString("device_call_id"))));
        }
        result.success(Collections.singletonMap("items", popped));
        break;
      }

      case "clearPendingActivities":
        // Clears the whole pending file, which currently holds only the "queue" key.
        context.getSharedPreferences(PREFS_PENDING, Context.MODE_PRIVATE)
            .edit().clear().apply();
        result.success(true);
        break;

      case "consumeCallerLaunch": {
        // Hands the launch data stored by the activity over once, then clears it.
        Map<String, Object> launch = MapsKt.mapOf(
            new Pair<>("action", activity.callerIdAction),
            new Pair<>("phone", activity.callerPhone),
            new Pair<>("lead_id", activity.leadId),
            new Pair<>("customer_id", activity.customerId));
        // Resetting the four fields after building the map means a second call returns a map of
        // nulls until the activity stores new launch data.
        activity.callerIdAction = null;
        activity.callerPhone = null;
        activity.leadId = null;
        activity.customerId = null;
        result.success(launch);
        break;
      }

      case "setDisplayPrefs": {
        final Boolean showCompany = call.argument("show_company");
        final Boolean showCustomerId = call.argument("show_customer_id");
        final Boolean showFinancial = call.argument("show_financial");
        final Boolean showLockScreen = call.argument("show_lock_screen");
        final Boolean showFollowup = call.argument("show_followup");
        final Boolean showLastCall = call.argument("show_last_call");
        final Boolean showSalesOwner = call.argument("show_sales_owner");
        // Missing flags default to on, except lock_screen_privacy and post_call_unknown, which
        // default to off. For example, a call with no arguments stores incoming_popup true but
        // post_call_unknown false; only an explicit Boolean true turns the off-by-default ones on.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("lock_screen_privacy", Boolean.TRUE.equals(call.argument("lock_screen_privacy")))
            .putBoolean("incoming_popup",
                call.argument("incoming_popup") == null
                    || Boolean.TRUE.equals(call.argument("incoming_popup")))
            .putBoolean("unknown_popup",
                call.argument("unknown_popup") == null
                    || Boolean.TRUE.equals(call.argument("unknown_popup")))
            .putBoolean("outgoing_popup",
                call.argument("outgoing_popup") == null
                    || Boolean.TRUE.equals(call.argument("outgoing_popup")))
            .putBoolean("activity_logging",
                call.argument("activity_logging") == null
                    || Boolean.TRUE.equals(call.argument("activity_logging")))
            .putBoolean("network_lookup",
                call.argument("network_lookup") == null
                    || Boolean.TRUE.equals(call.argument("network_lookup")))
            .putBoolean("show_branch",
                call.argument("show_branch") == null
                    || Boolean.TRUE.equals(call.argument("show_branch")))
            .putBoolean("post_call_prompt",
                call.argument("post_call_prompt") == null
                    || Boolean.TRUE.equals(call.argument("post_call_prompt")))
            .putBoolean("post_call_unknown",
                call.argument("post_call_unknown") != null
                    && Boolean.TRUE.equals(call.argument("post_call_unknown")))
            .apply();
        // Second edit of the same file, committed asynchronously after the first. Here
        // show_financial is the only flag that defaults to off when its argument is absent.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("show_company",
                showCompany == null || Boolean.TRUE.equals(showCompany))
            .putBoolean("show_customer_id",
                showCustomerId == null || Boolean.TRUE.equals(showCustomerId))
            .putBoolean("show_financial",
                showFinancial != null && Boolean.TRUE.equals(showFinancial))
            .putBoolean("show_lock_screen",
                showLockScreen == null || Boolean.TRUE.equals(showLockScreen))
            .putBoolean("show_followup",
                showFollowup == null || Boolean.TRUE.equals(showFollowup))
            .putBoolean("show_last_call",
                showLastCall == null || Boolean.TRUE.equals(showLastCall))
            .putBoolean("show_sales_owner",
                showSalesOwner == null || Boolean.TRUE.equals(showSalesOwner))
            .apply();
        result.success(true);
        break;
      }

      case "isEnabled":
        // Returns false until setEnabled has stored a value.
        result.success(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean("enabled", false));
        break;

      case "setEnabled":
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean("enabled", Boolean.TRUE.equals(call.argument("enabled")))
            .apply();
        result.success(true);
        break;

      case "callControlStatus":
        result.success(CallControl.getDiagnostics(context));
        break;

      case "requestCallControlPermission": {
        // The set to check is built per call: READ_PHONE_STATE, plus ANSWER_PHONE_CALLS on API 26
        // and above, plus READ_CALL_LOG.
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          permissions.add(Manifest.permission.ANSWER_PHONE_CALLS);
        }
        permissions.add(Manifest.permission.READ_CALL_LOG);

        // Only ungranted permissions are requested. On API 25 with READ_PHONE_STATE already
        // granted, missing holds just READ_CALL_LOG.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
          if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
            missing.add(permission);
          }
        }
        // With nothing to ask for, the reply is immediate and no dialog is shown.
        if (missing.isEmpty()) {
          result.success(CallControl.getDiagnostics(context));
          break;
        }
        // An older unanswered request is completed with the current diagnostics before being
        // overwritten, so each Result is replied to once.
        if (channel.pendingRuntimePermissionResult != null) {
          channel.pendingRuntimePermissionResult.success(CallControl.getDiagnostics(context));
        }
        channel.pendingRuntimePermissionResult = result;
        ActivityCompat.requestPermissions(
            activity, missing.toArray(new String[0]), REQ_CALL_CONTROL_PERMISSIONS);
        break;
      }

      case "isCallScreeningRoleHeld": {
        boolean held = false;
        // Below API 29 there is no RoleManager, so the answer is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          android.app.role.RoleManager rm =
              context.getSystemService(android.app.role.RoleManager.class);
          held = rm != null && rm.isRoleHeld(android.app.role.RoleManager.ROLE_CALL_SCREENING);
        }
        result.success(held);
        break;
      }

      case "requestCallScreeningRole": {
        // The status values form a small set the Dart side receives: unsupported, unavailable,
        // granted, cancelled, error here, and granted or denied from onCallScreeningResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
          result.success(Collections.singletonMap("status", "unsupported"));
          break;
        }
        android.app.role.RoleManager rm =
            context.getSystemService(android.app.role.RoleManager.class);
        if (rm == null
            || !rm.isRoleAvailable(android.app.role.RoleManager.ROLE_CALL_SCREENING)) {
          result.success(Collections.singletonMap("status", "unavailable"));
          break;
        }
        // An already held role answers "granted" at once, without opening the system dialog.
        if (rm.isRoleHeld(android.app.role.RoleManager.ROLE_CALL_SCREENING)) {
          result.success(Collections.singletonMap("status", "granted"));
          break;
        }
        // A previous request still waiting is closed as "cancelled" so it does not hang once its
        // Result field is replaced.
        if (channel.pendingRoleResult != null) {
          channel.pendingRoleResult.success(Collections.singletonMap("status", "cancelled"));
        }
        channel.pendingRoleResult = result;
        try {
          activity.startActivityForResult(
              rm.createRequestRoleIntent(android.app.role.RoleManager.ROLE_CALL_SCREENING),
              REQ_ROLE_CALL_SCREENING);
        } catch (Exception e) {
          // Clearing the field keeps a later onCallScreeningResult from replying to a Result that
          // has already been answered with "error".
          channel.pendingRoleResult = null;
          result.success(MapsKt.<String, Object>mapOf(
              new Pair<>("status", "error"),
              new Pair<>(
                  "message",
                  e.getMessage() != null ? e.getMessage() : "Could not open role request")));
        }
        break;
      }

      case "setLookupCredentials": {
        String apiBaseUrl = call.argument("api_base_url");
        String authToken = call.argument("auth_token");
        // Null arguments become empty strings so the blank check below treats a missing value like
        // a blank one.
        if (apiBaseUrl == null) apiBaseUrl = "";
        if (authToken == null) authToken = "";
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // When StringsKt.isBlank reports true for either value, both keys are removed together, so the base
        // URL and token are always stored or cleared as a pair, never one alone.
        if (StringsKt.isBlank(apiBaseUrl) || StringsKt.isBlank(authToken)) {
          editor.remove("lookup_api_base_url").remove("lookup_auth_token").apply();
        } else {
          // The base URL passes through StringsKt.trim and then StringsKt.trimEnd, while the token passes
          // only through StringsKt.trim.
          editor.putString("lookup_api_base_url", StringsKt.trimEnd(StringsKt.trim(apiBaseUrl).toString(), '/'))
              .putString("lookup_auth_token", StringsKt.trim(authToken).toString())
              .apply();
        }
        result.success(true);
        break;
      }

      case "clearLookupCredentials":
        // Removes the same two keys as the blank branch of setLookupCredentials, leaving the
        // display flags and the enabled flag intact.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove("lookup_api_base_url")
            .remove("lookup_auth_token")
            .apply();
        result.success(true);
        break;

      case "openCallScreeningSettings":
        try {
          // A true return from launchCallScreeningSettings means a screen was started; this call
          // answers right away and sets no pending role Result. Exceptions from starting the role
          // intent, which that helper does not catch, land in the catch below.
          if (channel.launchCallScreeningSettings(context)) {
            result.success(true);
          } else {
            result.error(
                "settings_failed",
                "Could not open Call Screening settings on this device.",
                null);
          }
        } catch (Exception e) {
          result.error("settings_failed", e.getMessage(), null);
        }
        break;

      case "canUseFullScreenIntent": {
        boolean allowed = true;
        // Before API 34 full-screen intents need no separate grant, so the answer stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          android.app.NotificationManager manager =
              context.getSystemService(android.app.NotificationManager.class);
          allowed = manager != null && manager.canUseFullScreenIntent();
        }
        result.success(allowed);
        break;
      }

      case "openFullScreenIntentSettings":
        try {
          // API 34 and above open the per-app full-screen intent page; older versions fall back to
          // the app's notification settings page, which takes the package as an extra rather than
          // as a data URI.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            Intent intent =
                new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            result.success(true);
          } else {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(
                Settings.EXTRA_APP_PACKAGE,
                context.getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            result.success(true);
          }
        } catch (Exception e) {
          result.error("settings_failed", e.getMessage(), null);
        }
        break;

      case "openOverlaySettings": {
        // Opens this app's "Display over other apps" settings page.
        boolean ok = false;
        // Below API 26 nothing is attempted and the reply is false; a failed start also gives
        // false instead of an error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          try {
            Intent intent =
                new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
            ok = true;
          } catch (Exception ignored) {
          }
        }
        result.success(ok);
        break;
      }

      case "openDefaultAppsSettings": {
        // Try the default-apps screen first, then fall back to the app's details page.
        Intent aosp = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
        Intent appDetails = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        appDetails.setData(Uri.parse("package:" + context.getPackageName()));
        boolean opened = false;
        // Intents are tried in order and the loop stops at the first that starts; opened stays
        // false only when both throw.
        for (Intent intent : CollectionsKt.listOf(aosp, appDetails)) {
          try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            opened = true;
            break;
          } catch (Exception ignored) {
          }
        }
        result.success(opened);
        break;
      }

      default:
        result.notImplemented();
    }
  }

  /** Completes a pending Call Screening role request. Returns true if the request code is ours. */
  public final boolean onCallScreeningResult(int requestCode, int resultCode) {
    // Returning false tells the caller that the result belongs to a different request.
    if (requestCode != REQ_ROLE_CALL_SCREENING) return false;
    MethodChannel.Result pending = pendingRoleResult;
    // A matching result with nothing parked, for example after openCallScreeningSettings started
    // the dialog, is still reported as handled.
    if (pending == null) return true;
    // The field is cleared before replying, so a repeated result for the same code finds nothing
    // and cannot answer twice.
    pendingRoleResult = null;
    Context context = activity.getApplicationContext();
    // The status comes from checking the role again rather than from resultCode; resultCode is
    // passed along unchanged.
    boolean held = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      android.app.role.RoleManager rm =
          context.getSystemService(android.app.role.RoleManager.class);
      held = rm != null && rm.isRoleHeld(android.app.role.RoleManager.ROLE_CALL_SCREENING);
    }
    pending.success(
        MapsKt.<String, Object>mapOf(
            new Pair<>("status", held ? "granted" : "denied"),
            new Pair<>("result_code", resultCode)));
    return true;
  }

  /**
   * Requests the Call Screening role when it is available and not yet held;
   * otherwise opens the default-apps screen and then the app's details page.
   */
  public final boolean launchCallScreeningSettings(Context context) {
    // The role dialog is used only on API 29 and above when the role exists and is not yet held. A
    // held role skips to the settings screens instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      android.app.role.RoleManager rm =
          context.getSystemService(android.app.role.RoleManager.class);
      if (rm != null
          && rm.isRoleAvailable(android.app.role.RoleManager.ROLE_CALL_SCREENING)
          && !rm.isRoleHeld(android.app.role.RoleManager.ROLE_CALL_SCREENING)) {
        // Not wrapped in try: a failure here propagates to the caller.
        activity.startActivityForResult(
            rm.createRequestRoleIntent(android.app.role.RoleManager.ROLE_CALL_SCREENING),
            REQ_ROLE_CALL_SCREENING);
        return true;
      }
    }

    Intent aosp = new Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS);
    Intent appDetails = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    appDetails.setData(Uri.parse("package:" + context.getPackageName()));
    // Same fallback order as openDefaultAppsSettings; false is returned only when both settings
    // screens fail to start.
    for (Intent intent : CollectionsKt.listOf(aosp, appDetails)) {
      try {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        return true;
      } catch (Exception ignored) {
      }
    }
    return false;
  }
}
