package in.co.calrano.calrano_erp_mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallScreeningService;
import android.telecom.TelecomManager;

import app.callerid.BackgroundTask;
import app.callerid.CallerIdNotifier;
import app.callerid.CallerMatch;

import phone.PhoneNumbers;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * Caller-ID through call screening. Every call is allowed through unchanged;
 * incoming numbers are looked up in the local CRM cache and, depending on the
 * settings, a notification that opens {@link IncomingCallOverlayActivity} is
 * shown.
 */
public final class KgnCallScreeningService extends CallScreeningService {

    @Override
    public final void onScreenCall(Call.Details details) {
        SharedPreferences prefs = getSharedPreferences(
                "calrano_caller_id", Context.MODE_PRIVATE);
        // With caller-ID off every call is allowed with all defaults. Returning here skips the
        // lookup, post-call job, activity queue and notification.
        if (!prefs.getBoolean("enabled", false)) {
            // Caller-ID off — answer normally.
            respondToCall(details, new CallResponse.Builder()
                    .setDisallowCall(false)
                    .setRejectCall(false)
                    .setSilenceCall(false)
                    .setSkipCallLog(false)
                    .setSkipNotification(false)
                    .build());
            return;
        }

        String phone = "";
        Uri handle = details.getHandle();
        if (handle != null && handle.getSchemeSpecificPart() != null) {
            phone = handle.getSchemeSpecificPart();
        }
        List<CallerMatch> matches = new ArrayList<CallerMatch>();
        if (!StringsKt.isBlank(phone)) {
            // Try the number as received, formatted, and normalised with and
            // without the country prefix; the first format with matches wins.
            CallerCacheHelper cache = CallerCacheHelper.factory.getInstance(this);
            String formatted = PhoneNumbers.format(phone);
            // The LinkedHashSet keeps the try order and drops repeats, so a number whose forms
            // coincide is looked up only once. The order is raw, formatted (raw again if
            // formatting returns null), then the normalised form N, "+91"+N and "91"+N.
            LinkedHashSet<String> candidates = new LinkedHashSet<>(MapsKt.mapCapacity(2));
            ArraysKt.toCollection(new String[]{phone, formatted == null ? phone : formatted}, candidates);
            String normalized = PhoneNumbers.normalize(phone);
            if (normalized != null) {
                candidates.add(normalized);
                candidates.add("+91".concat(normalized));
                candidates.add("91".concat(normalized));
            }
            for (String candidate : candidates) {
                List<CallerMatch> found = cache.findByPhoneKey(candidate);
                if (!found.isEmpty()) {
                    matches = found;
                    break;
                }
            }
        }

        // The response is sent before the preference writes, the lookup and the notification, so
        // screening is not held up by them. Every call is allowed, with nothing silenced or
        // hidden.
        respondToCall(details, new CallResponse.Builder()
                .setDisallowCall(false)
                .setRejectCall(false)
                .setSilenceCall(false)
                .setSkipCallLog(false)
                .setSkipNotification(false)
                .build());

        if (StringsKt.isBlank(phone)) return;
        // Outgoing calls get no popup, queue entry or post-call record. Direction is only readable
        // from API 29, so earlier releases continue for every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && details.getCallDirection() == Call.Details.DIRECTION_OUTGOING) return;

        // Match count drives the UI: 1 = one customer; >1 = several matches;
        // 0 = not in the local cache. Unknown numbers can be looked up while ringing.
        int matchCount = matches.size();
        boolean cacheMiss = matchCount == 0;

        // A network lookup runs only on a cache miss. A missing base URL or auth token records a
        // "not_authenticated" skip instead.
        if (cacheMiss && prefs.getBoolean("network_lookup", true)) {
            if (!StringsKt.isBlank(phone)) {
                String baseUrl = prefs.getString("lookup_api_base_url", null);
                if (baseUrl != null && !StringsKt.isBlank(baseUrl)) {
                    String authToken = prefs.getString("lookup_auth_token", null);
                    if (authToken != null && !StringsKt.isBlank(authToken)) {
                        if (prefs.getBoolean("network_lookup", true)) {
                            Context applicationContext = getApplicationContext();
                            String normalized = PhoneNumbers.normalize(phone);
                            // The add returns false when the normalised number is already present,
                            // so a repeated ring does not start a second lookup for it.
                            if (normalized != null && CallerLookupEnricher.pendingPhones.add(normalized)) {
                                CallerLookupEnricher.executor.execute(
                                        new BackgroundTask(applicationContext, phone, normalized, 1));
                            }
                        }
                    } else {
                        CallerLookupEnricher.broadcastFailure(this, phone, "not_authenticated");
                    }
                } else {
                    CallerLookupEnricher.broadcastFailure(this, phone, "not_authenticated");
                }
            }
        }

        boolean notifyEnabled = prefs.getBoolean("incoming_popup", true);
        boolean notifyUnknown = prefs.getBoolean("unknown_popup", true);
        boolean activityLog = prefs.getBoolean("activity_logging", true);
        String status = matchCount > 1 ? "multiple"
                : matchCount == 1 ? "matched" : "unknown";
        // first feeds the queue ids even with several matches; single is set only for exactly one
        // match.
        CallerMatch first = CollectionsKt.firstOrNull(matches);
        CallerMatch single = matchCount == 1 ? first : null;
        // Remember the ringing call for the post-call job.
        getSharedPreferences("calrano_post_call", Context.MODE_PRIVATE).edit()
                .putString("phone", phone)
                .putString("name", single != null ? single.customerName : null)
                .putString("company", single != null ? single.companyName : null)
                .putString("party_type", single != null && single.partyType != null
                        ? single.partyType.toLowerCase(Locale.ROOT) : null)
                .putLong("lead_id", single != null && single.leadId != null
                        ? single.leadId : 0L)
                .putLong("customer_id", single != null && single.customerId != null
                        ? single.customerId : 0L)
                .putInt("match_count", matchCount)
                .putLong("rang_at", System.currentTimeMillis())
                .apply();
        // 0 and null above stand for "no id". Scheduling comes after apply(), whose edits are
        // visible in memory at once.
        PostCallJobService.PostCallNotifier.scheduleCallLogTrigger(this);
        // Append this call to the offline activity queue, keeping only the
        // newest 50 entries.
        if (activityLog) {
            Long leadId = first != null ? first.leadId : null;
            Long customerId = first != null ? first.customerId : null;
            // Id form is "<millis>-<normalised number>".
            String deviceCallId = System.currentTimeMillis() + "-" + PhoneNumbers.normalize(phone);
            SharedPreferences pref = getSharedPreferences("calrano_caller_id_pending", Context.MODE_PRIVATE);
            try {
                JSONArray queue = new JSONArray(pref.getString("queue", "[]"));
                JSONObject entry = new JSONObject();
                entry.put("phone", phone);
                entry.put("match_status", status);
                entry.put("lead_id", leadId != null ? leadId : 0L);
                entry.put("customer_id", customerId != null ? customerId : 0L);
                entry.put("device_call_id", deviceCallId);
                entry.put("queued_at", System.currentTimeMillis());
                queue.put(entry);
                JSONArray trimmed = new JSONArray();
                // After the put, queue length 51 gives start 1, so indices 1 to 50 are kept and
                // the oldest entry is dropped.
                int start = Math.max(0, queue.length() - 50);
                for (int i = start; i < queue.length(); i++) trimmed.put(queue.get(i));
                pref.edit().putString("queue", trimmed.toString()).apply();
            } catch (JSONException e) {
                // A JSON error escapes onScreenCall unchecked. The call has already been answered,
                // but no notification is shown.
                throw KgnCallScreeningService.<RuntimeException>sneakyThrow(e);
            }
        }

        // Known callers follow "incoming_popup"; unknown callers follow "unknown_popup".
        boolean shouldNotify = matchCount > 0
                ? notifyEnabled
                : notifyUnknown;
        if (!shouldNotify) return;

        Intent overlay = new Intent(this, IncomingCallOverlayActivity.class);
        // NEW_TASK is required to start an activity from a service. SINGLE_TOP sends a second ring
        // to onNewIntent of the popup already on top. NO_USER_ACTION suppresses the user-leave
        // hint.
        overlay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        overlay.putExtra("phone", phone);
        String systemDisplayName = null;
        // The system name is used only when presentation is allowed and the cleaned text has at
        // least one letter. A name made of digits alone is dropped.
        if (details.getCallerDisplayNamePresentation()
                == TelecomManager.PRESENTATION_ALLOWED) {
            String raw = details.getCallerDisplayName();
            String cleaned = StringsKt.trim(raw == null ? "" : raw).toString();
            if (cleaned.length() > 0) {
                for (int i = 0; i < cleaned.length(); i++) {
                    if (Character.isLetter(cleaned.charAt(i))) {
                        systemDisplayName = cleaned;
                        break;
                    }
                }
            }
        }
        if (systemDisplayName != null) {
            overlay.putExtra("network_name", systemDisplayName);
        }
        overlay.putExtra("match_count", matchCount);
        overlay.putExtra("cache_miss", cacheMiss);
        // For one match the full record is passed. Absent ids become 0, absent open follow-ups -1,
        // and an absent last outcome "".
        if (matchCount == 1) {
            CallerMatch m = CollectionsKt.first(matches);
            overlay.putExtra("customer_name", m.customerName);
            overlay.putExtra("company_name", m.companyName);
            overlay.putExtra("customer_code", m.customerCode);
            overlay.putExtra("party_type", m.partyType);
            overlay.putExtra("status", m.status);
            overlay.putExtra("lead_id",
                    m.leadId != null ? m.leadId : 0L);
            overlay.putExtra("customer_id",
                    m.customerId != null ? m.customerId : 0L);
            overlay.putExtra("duplicate_count", m.duplicateCount);
            overlay.putExtra("branch_name", m.branchName);
            overlay.putExtra("sales_owner", m.salesOwner);
            overlay.putExtra("assigned_state", m.assignedState);
            overlay.putExtra("open_followups",
                    m.openFollowups != null ? m.openFollowups : -1);
            overlay.putExtra("followup_status", m.followupStatus);
            overlay.putExtra("next_followup_at", m.nextFollowupAt);
            overlay.putExtra("last_call_at", m.lastCallAt);
            overlay.putExtra("last_call_outcome",
                    m.lastCallOutcome == null ? "" : m.lastCallOutcome);
            overlay.putExtra("proposal_status", m.proposalStatus);
        } else if (matchCount > 1) {
            // One label per match in the form "Name (code) — company". A missing name becomes
            // "Unknown", and a blank code or company is omitted.
            ArrayList<String> labels = new ArrayList<>();
            for (CallerMatch m : matches) {
                StringBuilder label = new StringBuilder();
                String name = m.customerName != null ? m.customerName : "Unknown";
                String company = m.companyName;
                String code = m.customerCode;
                label.append(name);
                if (code != null && !StringsKt.isBlank(code)) label.append(" (" + code + ")");
                if (company != null && !StringsKt.isBlank(company)) label.append(" — " + company);
                labels.add(label.toString());
            }
            overlay.putStringArrayListExtra("match_labels", labels);
            CallerMatch firstMatch = CollectionsKt.firstOrNull(matches);
            // duplicate_count falls back to the list size only when there is no first match.
            overlay.putExtra("duplicate_count",
                    firstMatch != null ? firstMatch.duplicateCount : matches.size());
        }
        String title;
        // A single match with no customer name falls back to the brand name plus " CRM call".
        if (matchCount > 1) title = "Multiple CRM matches";
        else if (matchCount == 1) title = CollectionsKt.first(matches).customerName != null
                ? CollectionsKt.first(matches).customerName : getString(R.string.brand_name) + " CRM call";
        else title = "Unknown caller";

        String body;
        // The number is shown formatted, or raw when formatting returns null. For one match the
        // company name is joined before it with " · ".
        if (matchCount == 1) {
            CallerMatch m = CollectionsKt.first(matches);
            String[] parts = new String[2];
            parts[0] = m.companyName;
            parts[1] = PhoneNumbers.format(phone) != null
                    ? PhoneNumbers.format(phone) : phone;
            body = CollectionsKt.joinToString(ArraysKt.filterNotNull(parts), " · ", "", "", -1, "...", null);
        } else if (matches.isEmpty()) {
            body = PhoneNumbers.format(phone) != null
                    ? PhoneNumbers.format(phone) : phone;
        } else {
            body = PhoneNumbers.format(phone) != null
                    ? PhoneNumbers.format(phone) : phone;
        }
        CallerIdNotifier.showIncomingCall(this, overlay, title, body);
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased and never checked, so the original exception propagates
        // unwrapped. The RuntimeException return type lets callers write "throw".
        throw (T) thrown;
    }

}
