/*
 * The job service only hands work to its single-thread executor. CallSyncHelper holds the upload
 * itself. It reads the server address and token from the caller-ID preferences, sends the recent
 * call log as one JSON POST, and writes the outcome to a separate status store. runSync returns
 * true to ask for a retry, not to report success. Every path that returns normally saves a status
 * first, including the one with no credentials.
 */
package in.co.calrano.calrano_erp_mobile;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.callerid.BackgroundTask;

/**
 * Uploads the recent call log in the background. PostCallJobService schedules it (id 73111) after
 * a call when background sync is enabled; the upload runs on one background thread and
 * BackgroundTask (kind 0) finishes the job.
 */
public final class CallSyncJobService extends JobService {
  public static final CallSyncHelper helper = new CallSyncHelper();
  /**
   * A single thread, so work posted to this instance runs one piece at a time, in order.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();

  @Override
  public boolean onStartJob(JobParameters params) {
    executor.execute(new BackgroundTask(getApplicationContext(), this, params, 0));
    // The upload goes on after this returns, on the executor.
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
    // An upload cut short by the system is run again later.
    return true;
  }

  public static final class CallSyncHelper {

    /**
     * Posts the recent call-log rows to the lookup server as {"calls": [...]}. Returns true when
     * the upload failed and the job should run again; network errors are thrown to the caller,
     * which saves a retry status and reschedules.
     */
    public static boolean runSync(CallSyncHelper helper, Context context) throws IOException, JSONException {
      // Credentials are read from the caller-ID store, while saveStatus writes to a separate
      // store.
      SharedPreferences prefs = context.getSharedPreferences("calrano_caller_id", Context.MODE_PRIVATE);
      String baseUrl = prefs.getString("lookup_api_base_url", null);
      String authToken = prefs.getString("lookup_auth_token", null);
      // Without credentials a retry cannot succeed; the next call schedules the job again.
      if (baseUrl == null || authToken == null) {
        saveStatus(context, false, "Caller lookup is not signed in.", 0);
        return false;
      }

      // Each run sends the last 7 days (newest 500 rows); device_call_id lets the server skip
      // rows it already has.
      ArrayList<Map<String, Object>> rows = new CallLogReader(context).recentCalls(7, 500);
      JSONArray calls = new JSONArray();
      for (Map<String, Object> row : rows) {
        calls.put(new JSONObject(row));
      }
      // Each row map becomes one JSON object, so two rows give {"calls":[{...},{...}]}. The body
      // is encoded as UTF-8 to match the charset in Content-Type.
      byte[] body = new JSONObject().put("calls", calls).toString().getBytes(StandardCharsets.UTF_8);

      HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + "/call-logs/batch").openConnection();
      conn.setRequestMethod("POST");
      // The limits are 5 s to connect and 15 s to read. A timeout throws an IOException out of
      // runSync before any status is saved.
      conn.setConnectTimeout(5000);
      conn.setReadTimeout(15000);
      conn.setDoOutput(true);
      conn.setRequestProperty("Authorization", "Bearer " + authToken);
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
      try {
        // Closing the stream here finishes the body before getResponseCode reads the reply.
        try (OutputStream out = conn.getOutputStream()) {
          out.write(body);
        }
        int code = conn.getResponseCode();
        // Any 2xx is success. With 12 rows, a 204 records "Synced 12 calls." with count 12 and
        // returns false. A 500 records count 0 and returns true, so the job is retried.
        boolean ok = code >= 200 && code < 300;
        if (!ok) Log.w("CallSyncJob", "http_" + code + " call sync failed");
        saveStatus(context, ok, ok ? "Synced " + rows.size() + " calls." : "Call sync failed (HTTP " + code + ").",
            ok ? rows.size() : 0);
        return !ok;
      } finally {
        // Runs after a success, after an HTTP failure, and when writing or reading throws.
        conn.disconnect();
      }
    }

    /** Records the last run's outcome next to the "enabled" switch. */
    public static void saveStatus(Context context, boolean ok, String message, int count) {
      // last_run_at uses wall-clock milliseconds. apply writes the store asynchronously.
      context.getSharedPreferences("kgn_call_bg_sync", Context.MODE_PRIVATE).edit()
          .putBoolean("last_ok", ok)
          .putString("last_message", message)
          .putInt("last_count", count)
          .putLong("last_run_at", System.currentTimeMillis())
          .apply();
    }
  }
}
