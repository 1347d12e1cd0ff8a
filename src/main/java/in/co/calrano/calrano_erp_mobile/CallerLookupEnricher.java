/*
 * Looks up an incoming caller's number on a backend over HTTP. It tries a lead endpoint first and
 * a CRM caller-id endpoint only when the lead attempt yields no match, then either caches and
 * announces the first match or broadcasts a failure reason. enrichCaller drives the flow, and
 * fetchJson performs each authenticated GET. fetchJson reports failures through the shared static
 * lookupStatus, which enrichCaller resets once and reads after each attempt. buildContactData
 * flattens every JSON record into one map shape, using optSanitizedString and field fallbacks so
 * differently named server fields land under the same keys.
 */
package in.co.calrano.calrano_erp_mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import app.callerid.CallerLookupTask;
import app.callerid.FollowUpUtils;

import phone.PhoneNumbers;
import kotlin.Pair;

public final class CallerLookupEnricher {
    /**
     * A single worker thread, so tasks submitted to it run one at a time in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; enrichCaller posts the CallerLookupTask through it so that task
     * runs on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set view over a ConcurrentHashMap, so entries can be added and removed from several threads
     * without external locking.
     */
    public static final Set<String> pendingPhones = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    // Holds the last known failure reason — read by enrichCaller() fallback logic
    public static volatile String lookupStatus = null;

    /**
     * Returns silently, with no broadcast, when either the base URL or the auth token preference
     * is missing. Otherwise it performs blocking network I/O and ends with exactly one broadcast:
     * CALLER_ENRICHED on a match or CALLER_ENRICH_FAILED otherwise. Encoding and URL construction
     * errors propagate as IOException rather than being recorded as a status.
     */
    public static void enrichCaller(Context context, String incomingNumber) throws IOException {
        SharedPreferences prefs = context.getSharedPreferences("calrano_caller_id", Context.MODE_PRIVATE);
        String baseUrl = prefs.getString("lookup_api_base_url", null);
        if (baseUrl == null) return;

        // Trims whitespace and then every trailing slash, so the appended paths join with a single
        // slash; for example "  base// " becomes "base".
        baseUrl = kotlin.text.StringsKt.trimEnd(kotlin.text.StringsKt.trim(baseUrl).toString(), '/');

        String authToken = prefs.getString("lookup_auth_token", null);
        if (authToken == null) return;

        // Falls back to the raw number when E.164 conversion fails. Encoding matters because a
        // leading '+' becomes %2B; a raw '+' would be read as a space in the query string.
        String normalizedPhone = PhoneNumbers.toE164(incomingNumber);
        if (normalizedPhone == null) {
            normalizedPhone = incomingNumber;
        }
        String encodedPhone = URLEncoder.encode(normalizedPhone, "UTF-8");

        // Reset the status before the lookups
        lookupStatus = null;
        // Immutable empty list; only the branches below replace it, and whether it is still empty
        // decides both the CRM fallback and the failure path.
        List<Map<String, Object>> matches = Collections.emptyList();

        // ---- Attempt 1: Lead lookup ----
        String leadUrl = baseUrl + "/customers/lookup-by-phone?phone=" + encodedPhone;
        JSONObject json = fetchJson(leadUrl, authToken);

        if (json == null) {
            // fetchJson has already recorded the failure reason
        } else if (!json.optBoolean("success", false)) {
            // A reply that parses but does not report success counts as "error", even though the
            // HTTP status was 2xx.
            lookupStatus = "error";
        } else {
            JSONObject data = json.optJSONObject("data");
            // A missing data object leaves lookupStatus null, so the lead attempt contributes no
            // reason later.
            if (data == null) {
                // lookupStatus stays null
            } else if (!data.optBoolean("found", false)) {
                lookupStatus = "no_match";
            } else {
                JSONObject match = data.optJSONObject("match");
                if (match != null) {
                    String matchKey = PhoneNumbers.toMatchKey(incomingNumber);
                    // A null match key skips building entries entirely, leaving matches empty and
                    // the status unchanged, so the CRM fallback still runs.
                    if (matchKey != null) {
                        String matchStatus = match.optString("match_status");
                        if ("multiple".equals(matchStatus)) {
                            JSONArray rawList = match.optJSONArray("matches");
                            if (rawList != null) {
                                List<Map<String, Object>> leadList = new ArrayList<>();
                                // Non-object entries are skipped; if every entry is skipped, the
                                // list stays empty and the CRM attempt runs as if nothing matched.
                                for (int i = 0; i < rawList.length(); i++) {
                                    JSONObject item = rawList.optJSONObject(i);
                                    if (item != null) {
                                        leadList.add(buildContactData(matchKey, incomingNumber, item));
                                    }
                                }
                                matches = leadList;
                            }
                        } else {
                            // For a single match, the match object itself is the record.
                            matches = kotlin.collections.CollectionsKt.listOf(
                                buildContactData(matchKey, incomingNumber, match));
                        }
                    }
                }
            }
        }

        // Snapshot taken before the CRM attempt, because fetchJson may overwrite lookupStatus
        // during that call.
        String leadFailureStatus = lookupStatus; // keep for final broadcast

        // ---- Attempt 2: CRM fallback (only if lead lookup returned nothing) ----
        if (matches.isEmpty()) {
            String crmUrl = baseUrl + "/caller-id/lookup?phone=" + encodedPhone;
            // If this fetch fails, lookupStatus now holds the CRM failure reason. If it succeeds
            // but success is false or data is absent, the lead attempt's status is left untouched.
            JSONObject crmJson = fetchJson(crmUrl, authToken);
            if (crmJson != null && crmJson.optBoolean("success", false)) {
                JSONObject crmData = crmJson.optJSONObject("data");
                if (crmData != null) {
                    String matchKey = PhoneNumbers.toMatchKey(incomingNumber);
                    if (matchKey != null) {
                        String status = crmData.optString("status");
                        boolean notFound = "not_found".equals(status);
                        // "found" defaults to true when the key is absent. For example,
                        // {"status":"matched","found":false} still counts as found, while any
                        // "not_found" status is final.
                        boolean found = !notFound && (crmData.optBoolean("found", true)
                                || "matched".equals(status)
                                || "multiple_matches".equals(status));

                        if (!found) {
                            // Definitive: phone not found
                            lookupStatus = "no_match";
                        } else {
                            String crmType = crmData.optString("type", "unknown");
                            // Any one of the three signals selects the list path, so a reply that
                            // merely carries a "matches" key is treated as multi even when its
                            // type is single.
                            boolean isMulti = "multiple_matches".equals(status)
                                || "multiple".equals(crmType)
                                || crmData.has("matches");

                            if (isMulti) {
                                JSONArray rawList = crmData.optJSONArray("matches");
                                if (rawList != null) {
                                    List<Map<String, Object>> crmList = new ArrayList<>();
                                    for (int i = 0; i < rawList.length(); i++) {
                                        JSONObject item = rawList.optJSONObject(i);
                                        if (item != null) {
                                            crmList.add(buildContactData(matchKey, incomingNumber, item));
                                        }
                                    }
                                    matches = crmList;
                                }
                                // If isMulti but matches array is absent, matches stays empty —
                                // fall through to failure broadcast (malformed response).
                            } else if (crmData.optBoolean("found", false) || crmData.has("data")) {
                                // Normal single-customer match
                                JSONObject record = crmData.has("data")
                                    ? crmData.optJSONObject("data") : crmData;
                                if (record != null) {
                                    matches = kotlin.collections.CollectionsKt.listOf(
                                        buildContactData(matchKey, incomingNumber, record));
                                }
                            }
                        }
                    }
                }
            }
        }

        // ---- Determine effective failure status ----
        if (matches.isEmpty()) {
            // The latest recorded reason wins, then the lead attempt's, else "error".
            String finalStatus = leadFailureStatus;
            // Example: the lead attempt records "no_match" and the CRM fetch times out, so
            // lookupStatus is "timeout" and that reason is broadcast.
            if ("no_match".equals(lookupStatus)
                    && (leadFailureStatus == null || leadFailureStatus.equals("no_match"))) {
                finalStatus = "no_match";
            } else if (lookupStatus != null) {
                finalStatus = lookupStatus;
            } else if (finalStatus == null) {
                finalStatus = "error";
            }
            // The return ensures a failed lookup neither touches the cache nor posts a display
            // task.
            broadcastFailure(context, incomingNumber, finalStatus);
            return;
        }

        // Every match is cached, but only the first one drives the broadcast and the display
        // below.
        CallerCacheHelper.factory.getInstance(context).upsertAll(matches);

        // Use the first match's data for the immediate display.
        Map<String, Object> first = kotlin.collections.CollectionsKt.first(matches);

        final Intent enrichedIntent = new Intent("in.co.calrano.calrano_erp_mobile.CALLER_ENRICHED");
        // Restricting the broadcast to this app's package keeps the caller data away from
        // receivers in other apps.
        enrichedIntent.setPackage(context.getPackageName());
        enrichedIntent.putExtra("phone", incomingNumber);
        Object cn = first.get("customer_name");
        enrichedIntent.putExtra("customer_name", cn != null ? cn.toString() : "");
        Object co = first.get("company_name");
        enrichedIntent.putExtra("company_name", co != null ? co.toString() : "");
        Object cc = first.get("customer_code");
        enrichedIntent.putExtra("customer_code", cc != null ? cc.toString() : "");
        Object pt = first.get("party_type");
        enrichedIntent.putExtra("party_type", pt != null ? pt.toString() : "");
        Object lid = first.get("lead_id");
        // buildContactData stores null for ids that are not positive, so receivers see 0 whenever
        // an id is absent.
        enrichedIntent.putExtra("lead_id", lid instanceof Number ? ((Number) lid).longValue() : 0L);
        Object cid = first.get("customer_id");
        enrichedIntent.putExtra("customer_id", cid instanceof Number ? ((Number) cid).longValue() : 0L);
        Object branch = first.get("branch_name");
        enrichedIntent.putExtra("branch_name", branch != null ? branch.toString() : "");
        Object sales = first.get("sales_owner");
        enrichedIntent.putExtra("sales_owner", sales != null ? sales.toString() : "");
        Object assignedState = first.get("assigned_state");
        enrichedIntent.putExtra("assigned_state", assignedState != null ? assignedState.toString() : "");
        Object followupOpen = first.get("open_followups");
        // -1 marks an unknown count, keeping it distinct from a real count of zero.
        enrichedIntent.putExtra("open_followups", followupOpen instanceof Number ? ((Number) followupOpen).intValue() : -1);
        Object followupStatus = first.get("followup_status");
        enrichedIntent.putExtra("followup_status", followupStatus != null ? followupStatus.toString() : "");
        context.sendBroadcast(enrichedIntent);

        mainHandler.post(new CallerLookupTask(context, incomingNumber, first));
    }

    // Authenticated GET; on failure records the reason in lookupStatus and returns null.
    public static JSONObject fetchJson(String urlStr, String authToken) throws IOException {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        // Exceeding either limit raises SocketTimeoutException, which the catch block maps to
        // "timeout".
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(6000);
        conn.setRequestProperty("Authorization", "Bearer " + authToken);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        try {
            JSONObject json = null;
            int code = conn.getResponseCode();
            // getErrorStream can return null when there is no error body; body then stays "",
            // which only matters on the 2xx path.
            InputStream is = (code >= 200 && code < 300)
                ? conn.getInputStream() : conn.getErrorStream();

            String body = "";
            if (is != null) {
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, kotlin.text.Charsets.UTF_8), 8192)) {
                    body = kotlin.io.TextStreamsKt.readText(reader);
                }
                if (body == null) {
                    body = "";
                }
            }

            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                lookupStatus = "unauthorized";
                Log.w("CallerLookupEnricher", "http_401 lookup unauthorized");
            } else if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                lookupStatus = "forbidden";
                Log.w("CallerLookupEnricher", "http_403 lookup forbidden");
            } else if (code < 200 || code >= 300) {
                lookupStatus = "error";
                Log.w("CallerLookupEnricher", "http_" + code + " lookup failed");
            } else {
                // Parsing happens only after the status checks, so an error page that is not JSON
                // never reaches the parser.
                json = new JSONObject(body);
            }
            return json;
        } catch (Exception e) {
            // Classify timeout vs other failures
            if (e instanceof SocketTimeoutException) {
                lookupStatus = "timeout";
            } else {
                lookupStatus = "unavailable";
            }
            Log.w("CallerLookupEnricher", "http_error " + e.getClass().getSimpleName());
            return null;
        } finally {
            // Runs on every path, including both returns, so the connection is released even when
            // parsing fails.
            conn.disconnect();
        }
    }

    /**
     * The reason is one of "no_match", "error", "unauthorized", "forbidden", "timeout" or
     * "unavailable", as chosen by enrichCaller.
     */
    public static void broadcastFailure(Context context, String phone, String reason) {
        final Intent intent = new Intent("in.co.calrano.calrano_erp_mobile.CALLER_ENRICH_FAILED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("phone", phone);
        intent.putExtra("reason", reason);
        context.sendBroadcast(intent);
    }

    /**
     * Accepts records from both endpoints. Each field walks a fallback chain of key names, and a
     * step falls through only when optSanitizedString returns null. Absent numbers map to null,
     * except duplicate_count (default 1) and crm_version (default 0).
     */
    public static Map<String, Object> buildContactData(
            String phoneMatchKey,
            String sourcePhone,
            JSONObject record
    ) {
        // Used only when the record has no usable phone_e164.
        String sourceE164 = PhoneNumbers.toE164(sourcePhone);
        JSONObject followup = record.optJSONObject("followup");
        String phoneE164 = optSanitizedString(record, "phone_e164");
        String customerName = optSanitizedString(record, "customer_name");
        if (customerName == null) {
            customerName = optSanitizedString(record, "display_name");
            if (customerName == null) {
                customerName = optSanitizedString(record, "name");
            }
        }
        String customerCode = optSanitizedString(record, "customer_code");
        if (customerCode == null) {
            customerCode = optSanitizedString(record, "lead_code");
            if (customerCode == null) {
                customerCode = optSanitizedString(record, "code");
            }
        }
        String partyType = optSanitizedString(record, "party_type");
        if (partyType == null) {
            partyType = optSanitizedString(record, "type");
        }
        String branchName = optSanitizedString(record, "branch_name");
        if (branchName == null) {
            branchName = optSanitizedString(record, "branch");
        }
        String salesOwner = optSanitizedString(record, "sales_owner");
        if (salesOwner == null) {
            salesOwner = optSanitizedString(record, "assigned_name");
        }
        String followupStatus = optSanitizedString(record, "followup_status");
        // The nested followup object is consulted only when the top-level key yields null.
        if (followupStatus == null && followup != null) {
            followupStatus = optSanitizedString(followup, "status");
        }
        String nextFollowupAt = optSanitizedString(record, "next_followup_at");
        if (nextFollowupAt == null && followup != null) {
            nextFollowupAt = optSanitizedString(followup, "next_at");
        }
        return kotlin.collections.MapsKt.mapOf(
            new Pair<String, Object>("phone_match_key", phoneMatchKey),
            new Pair<String, Object>("phone_e164", phoneE164 != null ? phoneE164 : sourceE164),
            new Pair<String, Object>("customer_name", customerName),
            new Pair<String, Object>("company_name", optSanitizedString(record, "company_name")),
            new Pair<String, Object>("customer_code", customerCode),
            new Pair<String, Object>("party_type", partyType),
            new Pair<String, Object>("status", optSanitizedString(record, "status")),
            new Pair<String, Object>("lead_id", record.optLong("lead_id") > 0 ? record.optLong("lead_id") : null),
            new Pair<String, Object>("customer_id", record.optLong("customer_id") > 0 ? record.optLong("customer_id") : null),
            new Pair<String, Object>("branch_id", record.optLong("branch_id") > 0 ? record.optLong("branch_id") : null),
            new Pair<String, Object>("branch_name", branchName),
            new Pair<String, Object>("sales_owner", salesOwner),
            new Pair<String, Object>("assigned_state", optSanitizedString(record, "assigned_state")),
            new Pair<String, Object>("followup_status", followupStatus),
            new Pair<String, Object>("next_followup_at", nextFollowupAt),
            new Pair<String, Object>("open_followups", record.has("open_followups") && !record.isNull("open_followups") ? record.optInt("open_followups") : null),
            new Pair<String, Object>("last_call_at", optSanitizedString(record, "last_call_at")),
            new Pair<String, Object>("last_call_outcome", optSanitizedString(record, "last_call_outcome")),
            new Pair<String, Object>("total_calls", record.has("total_calls") && !record.isNull("total_calls") ? record.optInt("total_calls") : null),
            new Pair<String, Object>("duplicate_count", record.optInt("duplicate_count", 1)),
            new Pair<String, Object>("last_synced_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date())),
            new Pair<String, Object>("crm_version", record.optInt("crm_version", 0))
        );
    }

    /**
     * Missing keys and JSON null both return null without calling cleanValue. Other values go
     * through optString first, so numbers and booleans reach cleanValue as their text form.
     */
    public static String optSanitizedString(JSONObject json, String key) {
        if (!json.has(key) || json.isNull(key)) {
            return null;
        }
        return FollowUpUtils.cleanValue(json.optString(key));
    }
}
