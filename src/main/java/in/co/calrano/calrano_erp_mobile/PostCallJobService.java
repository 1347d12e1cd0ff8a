/*
 * Runs after a call to decide whether to show an after-call notification. onStartJob hands the
 * work to a PostCallJob on a single-thread executor. PostCallNotifier.postPrompt reads the call
 * session saved in the calrano_post_call preferences and looks for its call-log entry. If no
 * outcome is found yet, it reschedules this service on a call-log content trigger. Otherwise it
 * clears the session, may queue the call sync job, and posts a notification whose text and actions
 * depend on the outcome and on how many CRM records matched. Session and Outcome hold the stored
 * call and the detected result.
 */
package in.co.calrano.calrano_erp_mobile;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.util.Log;

import phone.PhoneNumbers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.BigTextStyle;
import androidx.core.app.NotificationManagerCompat;

import androidx.core.content.ContextCompat;

import core.KeyValuePair;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;

import app.callerid.FollowUpUtils;
import app.callerid.PostCallJob;

public final class PostCallJobService extends JobService {
  public static final PostCallNotifier notifier = new PostCallNotifier();
  /**
   * One worker thread per service instance, so jobs started on the same instance run one after
   * another.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();

  @Override
  public boolean onStartJob(JobParameters params) {
    JobParameters safe = params;
    Context context = getApplicationContext();
    PostCallJobService service = this;
    // The job gets the application context, this service and the params, so the work can continue
    // after onStartJob returns.
    PostCallJob job = new PostCallJob(context, service, safe);
    Runnable runnable = job;
    executor.execute(runnable);
    // Returning true tells JobScheduler the work goes on off the main thread; the job stays active
    // until jobFinished is called with these params or the system stops it.
    return true;
  }

  @Override
  public void onDestroy() {
    // Each instance makes its own executor; its idle thread would outlive the destroyed service.
    executor.shutdown();
    super.onDestroy();
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // Returning false asks the system not to reschedule a job that it stopped early.
    return false;
  }

  public static final class PostCallNotifier {

    /**
     * The session is cleared when it has expired, when call-log access is missing, or when an
     * outcome is found; it is kept when no outcome is found, so a later trigger can retry.
     */
    public static void postPrompt(PostCallNotifier notifier, Context context) throws IOException {
      SharedPreferences sp = context.getSharedPreferences("calrano_post_call", Context.MODE_PRIVATE);
      String storedPhone = sp.getString("phone", null);
      if (storedPhone == null) {
        return;
      }
      // Missing numeric keys read as 0, so a leadId or customerId of 0 means no record, and a
      // rangAt of 0 makes the session look expired.
      Session session = new Session(
          storedPhone,
          sp.getString("name", null),
          sp.getString("company", null),
          sp.getString("party_type", null),
          sp.getLong("lead_id", 0L),
          sp.getLong("customer_id", 0L),
          sp.getInt("match_count", 0),
          sp.getLong("rang_at", 0L));
      String phone = session.phone;
      String name = session.name;
      String partyType = session.partyType;
      int matchCount = session.matchCount;
      long rangAt = session.rangAt;
      long endedAt = System.currentTimeMillis();
      // Sessions older than 30 minutes are dropped.
      if (endedAt - rangAt > 1_800_000L) {
        context.getSharedPreferences("calrano_post_call", Context.MODE_PRIVATE)
            .edit().clear().apply();
        return;
      }
      int permCheck;
      // Without call-log access the outcome can never be found, so the session is cleared rather
      // than left waiting on triggers.
      permCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG);
      if (permCheck != PackageManager.PERMISSION_GRANTED) {
        context.getSharedPreferences("calrano_post_call", Context.MODE_PRIVATE).edit().clear().apply();
        return;
      }

      Outcome outcome;
      String key = PhoneNumbers.normalize(phone);
      // When normalize returns null, outcome stays null; the code below then reschedules the
      // trigger and keeps the session.
      if (key == null) {
        outcome = null;
      } else {
        // An entry dated up to 90 s before rangAt still qualifies; for example, rangAt 1,000,000
        // gives a cutoff of 910,000.
        long windowStart = rangAt - 90_000L;
        String selection = CallLog.Calls.DATE + " >= ?";
        Cursor cursor = context.getContentResolver().query(
            CallLog.Calls.CONTENT_URI,
            new String[]{
                CallLog.Calls.NUMBER,
                CallLog.Calls.TYPE,
                CallLog.Calls.DURATION,
                CallLog.Calls.DATE,
            },
            selection,
            new String[]{String.valueOf(windowStart)},
            CallLog.Calls.DATE + " DESC");
        if (cursor == null) {
          outcome = null;
        } else {
          try (Cursor c = cursor) {
            int iNumber = c.getColumnIndex(CallLog.Calls.NUMBER);
            int iType = c.getColumnIndex(CallLog.Calls.TYPE);
            int iDuration = c.getColumnIndex(CallLog.Calls.DURATION);
            outcome = null;
            int scanned = 0;
            // Only the 20 newest entries in the window are checked. The first entry whose
            // normalized number equals the session key decides the result and the loop breaks,
            // even when that entry is an outgoing call that gives null.
            while (c.moveToNext() && scanned < 20) {
              scanned += 1;
              String number = c.getString(iNumber);
              String entryKey = PhoneNumbers.normalize(number);
              if (!Intrinsics.areEqual(entryKey, key)) {
                continue;
              }
              int typeCode = c.getInt(iType);
              long duration = iDuration >= 0 ? c.getLong(iDuration) : 0L;
              // Only incoming, missed and rejected calls are reported.
              if (typeCode == CallLog.Calls.INCOMING_TYPE) {
                // An incoming entry with zero duration counts as missed; a positive duration
                // becomes answered with that many seconds.
                if (duration > 0L) {
                  outcome = new Outcome("answered", duration);
                } else {
                  outcome = new Outcome("missed", 0L);
                }
              } else if (typeCode == CallLog.Calls.MISSED_TYPE) {
                outcome = new Outcome("missed", 0L);
              } else if (typeCode == CallLog.Calls.REJECTED_TYPE) {
                outcome = new Outcome("declined", 0L);
              } else {
                outcome = null;
              }
              break;
            }
          }
        }
      }

      // A null outcome schedules this job to run again on the next call-log change, with the
      // session left in place for that run.
      if (outcome == null) {
        scheduleCallLogTrigger(context);
        return;
      }

      context.getSharedPreferences("calrano_post_call", Context.MODE_PRIVATE)
          .edit().clear().apply();
      // Removes any notification posted with id 9100 and no tag.
      NotificationManagerCompat.from(context).cancel(null, 9100);

      // Queue the call-log batch upload only when background call sync is enabled.
      if (context.getSharedPreferences("kgn_call_bg_sync", Context.MODE_PRIVATE)
          .getBoolean("enabled", false)) {
        Object svc = context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobScheduler js = (JobScheduler) svc;
        ComponentName component = new ComponentName(context, CallSyncJobService.class);
        // Job 73111 runs CallSyncJobService on any network, no sooner than 5 s and no later than
        // 10 minutes. Scheduling under the same id replaces a pending job, and scheduling errors
        // are swallowed.
        JobInfo info = new JobInfo.Builder(73111, component)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(5_000L)
            .setOverrideDeadline(600_000L)
            .build();
        try {
          js.schedule(info);
        } catch (Throwable e) {
          // ignore
        }
      }

      SharedPreferences sp2 = context.getSharedPreferences("calrano_caller_id", Context.MODE_PRIVATE);
      boolean isKnown = matchCount > 0;
      boolean hasPromptPref;
      // Employees never get a prompt. Matched callers follow post_call_prompt (default on) and
      // unmatched callers follow post_call_unknown (default off), both in the calrano_caller_id
      // preferences.
      if (Intrinsics.areEqual(partyType, "employee")) {
        hasPromptPref = false;
      } else if (isKnown) {
        hasPromptPref = sp2.getBoolean("post_call_prompt", true);
      } else {
        hasPromptPref = sp2.getBoolean("post_call_unknown", false);
      }
      if (!hasPromptPref) {
        return;
      }

      // Returns silently when the user has turned off notifications for the app; the session has
      // already been cleared by this point.
      if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
        return;
      }

      // Channels exist only from Android 8.0 on. The channel is created once with high importance,
      // and later runs reuse it as it is because its id is fixed.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
          String channelId = "calrano_post_call_v1";
          boolean channelExists = manager.getNotificationChannel(channelId) != null;
          if (!channelExists) {
            String name2 = context.getString(R.string.brand_name) + " after-call prompts";
            NotificationChannel channel = new NotificationChannel(
                channelId,
                name2,
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Missed-call and call-ended reminders for CRM callers");
            manager.createNotificationChannel(channel);
          }
        }
      }

      String brand = context.getString(R.string.brand_name);
      // A blank name counts as none. The title then falls back to the formatted number, with the
      // record count added when several records matched; for example, 3 matches gives "<number> (3
      // CRM records)".
      String displayName = name != null && !StringsKt.isBlank(name) ? name : null;
      String title;
      if (displayName != null) {
        title = displayName;
      } else {
        title = FollowUpUtils.formatPhone(phone);
        if (matchCount > 1) {
          title = title + " (" + matchCount + " CRM records)";
        }
      }
      String company = session.company;
      String companyDisplay;
      // The company is left out when it is blank or the same as the name, so a name isn't repeated
      // as the company.
      if (company == null || StringsKt.isBlank(company) || Intrinsics.areEqual(company, name)) {
        companyDisplay = null;
      } else {
        companyDisplay = company;
      }
      String detailPhone;
      // The phone goes into the detail line only when the title shows a name instead of the
      // number.
      if (displayName != null && !StringsKt.isBlank(displayName)) {
        detailPhone = FollowUpUtils.formatPhone(phone);
      } else {
        detailPhone = null;
      }
      List<String> detailParts = CollectionsKt.listOfNotNull(new String[]{companyDisplay, detailPhone});
      // Example: a company and a named caller give "<company> · <formatted number>"; with neither,
      // the line is empty.
      String detailLine = CollectionsKt.joinToString(
          detailParts, " · ",
          "", "", -1, "...", null
      );
      String outcomeKind = outcome.kind;
      KeyValuePair<String, String> copy;
      switch (outcomeKind) {
        case "missed": {
          String notificationTitle = "Missed call · " + title;
          List<String> candidates = CollectionsKt.listOf(new String[]{
              detailLine,
              "Call back or schedule a follow-up."
          });
          // Blank candidates are dropped so an empty detail line doesn't leave a leading newline
          // in the body.
          List<String> lines = new ArrayList<>();
          for (String line : candidates) {
            if (!StringsKt.isBlank(line)) {
              lines.add(line);
            }
          }
          String notificationBody = CollectionsKt.joinToString(
              lines, "\n",
              "", "", -1, "...", null
          );
          copy = new KeyValuePair<>(notificationTitle, notificationBody);
          break;
        }
        case "declined": {
          String notificationTitle = "Declined call · " + title;
          List<String> candidates = CollectionsKt.listOf(new String[]{
              detailLine,
              "Call back when you are free."
          });
          List<String> lines = new ArrayList<>();
          for (String line : candidates) {
            if (!StringsKt.isBlank(line)) {
              lines.add(line);
            }
          }
          String notificationBody = CollectionsKt.joinToString(
              lines, "\n",
              "", "", -1, "...", null
          );
          copy = new KeyValuePair<>(notificationTitle, notificationBody);
          break;
        }
        default: {
          // Examples: 45 gives 45s, 125 gives 2m 5s, and 3725 gives 1h 2m, with leftover seconds
          // dropped in the hour format.
          long seconds = outcome.durationSeconds;
          String durationLabel;
          if (seconds <= 0L) {
            durationLabel = "0s";
          } else if (seconds < 60L) {
            durationLabel = seconds + "s";
          } else if (seconds < 3600L) {
            durationLabel = seconds / 60 + "m " + seconds % 60 + "s";
          } else {
            durationLabel = seconds / 3600 + "h " + seconds % 3600 / 60 + "m";
          }
          String notificationTitle = "Call ended · " + title;
          List<String> candidates = CollectionsKt.listOf(new String[]{
              detailLine,
              "Talked " + durationLabel
          });
          List<String> durationLines = new ArrayList<>();
          for (String line : candidates) {
            if (!StringsKt.isBlank(line)) {
              durationLines.add(line);
            }
          }
          String durationBlock = CollectionsKt.joinToString(
              durationLines, " · ",
              "", "", -1, "...", null
          );
          // For an answered call the detail and the duration share the first line, such as
          // "<company> · Talked 2m 5s", and the prompt sits on the second.
          List<String> allLines = CollectionsKt.listOf(new String[]{
              durationBlock,
              "Add a note or plan the next step."
          });
          String notificationBody = CollectionsKt.joinToString(
              allLines, "\n",
              "", "", -1, "...", null
          );
          copy = new KeyValuePair<>(notificationTitle, notificationBody);
          break;
        }
      }
      String text = copy.first;
      String bigText = copy.second;

      // A single matched lead or customer gets the follow-up action; unknown numbers get "Add to CRM".
      boolean hasCrmShortcut = matchCount == 1
          && (session.leadId > 0L || session.customerId > 0L);

      NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "calrano_post_call_v1");
      builder.setSmallIcon(R.drawable.ic_cid_call);
      builder.setContentTitle(text);
      // The collapsed text shows only the body's first line, while BigTextStyle shows the whole
      // body when expanded.
      Iterator<String> lineIterator = StringsKt.lineSequence(bigText).iterator();
      if (!lineIterator.hasNext()) {
        throw new NoSuchElementException("Sequence is empty.");
      }
      builder.setContentText(lineIterator.next());
      BigTextStyle style = new BigTextStyle();
      style.bigText(bigText);
      builder.setStyle(style);
      builder.setSubText(brand + " CRM");
      // Answered calls use the reminder category; missed and declined calls use missed_call.
      String category = Intrinsics.areEqual(outcomeKind, "answered") ? "reminder" : "missed_call";
      builder.setCategory(category);
      // High priority matches the high-importance channel on releases before channels.
      builder.setPriority(NotificationCompat.PRIORITY_HIGH);
      builder.setAutoCancel(true);
      // Tapping opens MainActivity with call_history. Each action uses its own request code (9130
      // + index), so FLAG_UPDATE_CURRENT doesn't overwrite another action's extras.
      PendingIntent call = buildActionIntent(context, "call_history", session, 0);
      builder.setContentIntent(call);

      // Call back — missed/declined only (not for answered calls).
      if (!Intrinsics.areEqual(outcomeKind, "answered")) {
        // Dials the formatted number when format returns one, else the raw stored phone;
        // ACTION_DIAL opens the dialer without placing the call.
        String dial = PhoneNumbers.format(phone);
        CharSequence cs = dial != null ? dial : phone;
        Uri tel = Uri.parse("tel:" + cs);
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, tel).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent callBack = PendingIntent.getActivity(
            context,
            9121,
            dialIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.addAction(0, "Call back", callBack);
      }

      // One match with a lead or customer id gets Follow-up, plus Add note after an answered call.
      // Several matches get Choose record. Everything else, including one match with no ids, gets
      // Add to CRM.
      if (hasCrmShortcut) {
        PendingIntent followUp = buildActionIntent(context, "create_followup", session, 2);
        String actionTitle = "Follow-up";
        builder.addAction(0, actionTitle, followUp);
        if (Intrinsics.areEqual(outcomeKind, "answered")) {
          PendingIntent openCrm = buildActionIntent(context, "open_crm", session, 3);
          builder.addAction(0, "Add note", openCrm);
        }
      } else if (matchCount > 1) {
        PendingIntent choose = buildActionIntent(context, "call_history", session, 4);
        builder.addAction(0, "Choose record", choose);
      } else {
        PendingIntent addCrm = buildActionIntent(context, "add_crm", session, 5);
        builder.addAction(0, "Add to CRM", addCrm);
      }

      NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
      // notify can throw SecurityException when posting is not permitted; it is logged and nothing
      // is shown.
      try {
        Notification n = builder.build();
        notificationManager.notify(null, 9120, n);
      } catch (SecurityException ignored) {
        Log.w("PostCallJob", "notify_denied");
      }
    }

    /**
     * Builds a MainActivity intent that carries the action name, the phone, both ids and
     * notification id 9120 as dismiss_notification_id. CLEAR_TOP with SINGLE_TOP reuses a
     * MainActivity already at the top instead of stacking a new one.
     */
    public static PendingIntent buildActionIntent(Context context, String action, Session session, int index) {
      int flags = Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_SINGLE_TOP;
      Intent intent = new Intent(context, MainActivity.class);
      intent.addFlags(flags);
      intent.putExtra("caller_id_action", action);
      intent.putExtra("phone", session.phone);
      intent.putExtra("lead_id", session.leadId);
      intent.putExtra("customer_id", session.customerId);
      intent.putExtra("dismiss_notification_id", 9120);
      int flagsValue = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
      int requestCode = index + 9130;
      Intent flaggedIntent = intent;
      Context ctx = context;
      PendingIntent result = PendingIntent.getActivity(ctx, requestCode, flaggedIntent, flagsValue);
      return result;
    }

    /**
     * Schedules job 73120 on this service for any change under the call-log URI, waiting 1 s for
     * changes to settle and at most 5 s. A content-trigger job fires once, so every run that finds
     * no outcome schedules it again; scheduling errors are ignored.
     */
    public static void scheduleCallLogTrigger(Context context) {
      Object svc = context.getSystemService(JobScheduler.class);
      if (svc == null) {
        return;
      }
      JobScheduler js = (JobScheduler) svc;
      ComponentName component = new ComponentName(context, PostCallJobService.class);
      JobInfo info = new JobInfo.Builder(73120, component)
          .addTriggerContentUri(
              new JobInfo.TriggerContentUri(
                  CallLog.Calls.CONTENT_URI,
                  JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
          .setTriggerContentUpdateDelay(1_000L)
          .setTriggerContentMaxDelay(5_000L)
          .build();
      try {
        js.schedule(info);
      } catch (Throwable e) {
      }
    }
  }

  /**
   * Result of the call-log match: kind is answered, missed or declined, and durationSeconds is
   * non-zero only for answered calls.
   */
  public static final class Outcome {
    public final String kind;
    public final long durationSeconds;

    public Outcome(String kind, long durationSeconds) {
      this.kind = kind;
      this.durationSeconds = durationSeconds;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof Outcome)) {
        return false;
      }
      Outcome other = (Outcome) o;
      return kind.equals(other.kind)
          && durationSeconds == other.durationSeconds;
    }

    @Override
    public int hashCode() {
      int h = kind.hashCode();
      h = 31 * h + Long.hashCode(durationSeconds);
      return h;
    }

    @Override
    public String toString() {
      return "Outcome(kind=" + kind + ", durationSeconds=" + durationSeconds + ")";
    }
  }

  /**
   * Snapshot of the calrano_post_call preferences. postPrompt builds one only with a non-null
   * phone, which equals and hashCode rely on; name, company and partyType may be null.
   */
  public static final class Session {
    public final String phone;
    public final String name;
    public final String company;
    public final String partyType;
    public final long leadId;
    public final long customerId;
    public final int matchCount;
    public final long rangAt;

    public Session(
        String phone,
        String name,
        String company,
        String partyType,
        long leadId,
        long customerId,
        int matchCount,
        long rangAt) {
      this.phone = phone;
      this.name = name;
      this.company = company;
      this.partyType = partyType;
      this.leadId = leadId;
      this.customerId = customerId;
      this.matchCount = matchCount;
      this.rangAt = rangAt;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof Session)) {
        return false;
      }
      Session other = (Session) o;
      return phone.equals(other.phone)
          && Intrinsics.areEqual(name, other.name)
          && Intrinsics.areEqual(company, other.company)
          && Intrinsics.areEqual(partyType, other.partyType)
          && leadId == other.leadId
          && customerId == other.customerId
          && matchCount == other.matchCount
          && rangAt == other.rangAt;
    }

    @Override
    public int hashCode() {
      int h = phone.hashCode();
      h = 31 * h + (name == null ? 0 : name.hashCode());
      h = 31 * h + (company == null ? 0 : company.hashCode());
      h = 31 * h + (partyType == null ? 0 : partyType.hashCode());
      h = 31 * h + Long.hashCode(leadId);
      h = 31 * h + Long.hashCode(customerId);
      h = 31 * h + Integer.hashCode(matchCount);
      h = 31 * h + Long.hashCode(rangAt);
      return h;
    }

    @Override
    public String toString() {
      return "Session(phone=" + phone + ", name=" + name + ", company=" + company + ", partyType="
          + partyType + ", leadId=" + leadId
          + ", customerId=" + customerId + ", matchCount=" + matchCount + ", rangAt=" + rangAt
          + ")";
    }
  }
}
