/*
 * Turns CRM lookup data for a calling number into an incoming-call intent and hands it to
 * CallerIdNotifier. It passes four gates: the number's match key differs from the last shown key,
 * no caller card already shows that number, the number was not marked handled recently, and the
 * call state is not FALSE. Every map value is read defensively: text defaults to an empty string,
 * ids to 0 and open_followups to -1, so the receiving activity finds every extra.
 */
package app.callerid;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;

import kotlin.jvm.internal.Intrinsics;
import in.co.calrano.calrano_erp_mobile.CallerCardOverlay;
import in.co.calrano.calrano_erp_mobile.CallerIdOverlay;
import in.co.calrano.calrano_erp_mobile.IncomingCallOverlayActivity;
import in.co.calrano.calrano_erp_mobile.R;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import phone.PhoneNumbers;

import java.util.Map;

public final class CallerLookupTask implements Runnable {

    public final Context context;
    public final String phone;
    /**
     * Lookup result keyed by field name; values may be of any type, and missing or null entries
     * are tolerated.
     */
    public final Map data;

    public CallerLookupTask(Context context, String phone, Map data) {
        this.context = context;
        this.phone = phone;
        this.data = data;
    }

    @Override
    public final void run() {
        Context context = this.context;
        String phone = this.phone;
        Map data = this.data;

        // A null key passes this gate and both key checks below, so a number with no match key is
        // never suppressed by them.
        String shownKey = PhoneNumbers.matchKey(phone);
        if (shownKey == null || !shownKey.equals(CallerIdOverlay.lastShownKey)) {
            Handler mainHandler = CallerCardOverlay.mainHandler;
            // Skip when the card for this number is already on screen.
            String cardKey = PhoneNumbers.matchKey(phone);
            // Example: if the card is up for a number whose key equals this one's, the task ends
            // here and nothing new is shown.
            boolean cardShowing = cardKey != null && CallerCardOverlay.overlay != null
                    && cardKey.equals(CallerCardOverlay.phone);
            if (!cardShowing) {
                // Skip when this number was handled within the last 3 minutes.
                String handledKey = PhoneNumbers.matchKey(phone);
                boolean recentlyHandled = handledKey != null && handledKey.equals(CallerIdOverlay.lastHandledKey)
                        && SystemClock.elapsedRealtime() - CallerIdOverlay.lastHandledAt < 180000L;
                // Only an explicit FALSE from getCallState stops here; TRUE or a null result lets
                // the card through.
                if (!recentlyHandled && !Intrinsics.areEqual(CallControl.getCallState(context), Boolean.FALSE)) {
                    Object rawName = data.get("customer_name");
                    String name;
                    if (rawName != null) {
                        name = rawName.toString();
                    } else {
                        name = null;
                    }
                    // Missing, null or blank names all fall back to the brand_name string plus "
                    // CRM call", so the title is never empty.
                    if (name == null) {
                        name = "";
                    }
                    if (StringsKt.isBlank(name)) {
                        name = context.getString(R.string.brand_name) + " CRM call";
                    }

                    Object rawCompany = data.get("company_name");
                    String companyName;
                    if (rawCompany != null) {
                        companyName = rawCompany.toString();
                    } else {
                        companyName = null;
                    }
                    if (companyName == null) {
                        companyName = "";
                    }
                    // A blank company is dropped so the subtitle has no empty part before the
                    // separator.
                    String subtitleCompany = !StringsKt.isBlank(companyName) ? companyName : null;
                    String displayNumber = PhoneNumbers.displayNumber(phone);
                    // The non-null parts are joined with " · ". Company "X" with a formatted
                    // number gives "X · <number>", and a blank company gives just the number. The
                    // raw phone is used when displayNumber returns null.
                    String subtitle = CollectionsKt.joinToString(
                            ArraysKt.filterNotNull(new String[]{subtitleCompany, displayNumber == null ? phone : displayNumber}),
                            " · ", "", "", -1, "...", null);

                    Intent intent = new Intent(context, IncomingCallOverlayActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("phone", phone);
                    intent.putExtra("cache_miss", false);
                    intent.putExtra("customer_name", name);
                    // This extra gets the company text as read (empty when missing), not the
                    // subtitle's filtered value.
                    intent.putExtra("company_name", companyName);

                    Object rawCode = data.get("customer_code");
                    String customerCode;
                    if (rawCode != null) {
                        customerCode = rawCode.toString();
                    } else {
                        customerCode = null;
                    }
                    intent.putExtra("customer_code", customerCode == null ? "" : customerCode);

                    Object rawPartyType = data.get("party_type");
                    String partyType;
                    if (rawPartyType != null) {
                        partyType = rawPartyType.toString();
                    } else {
                        partyType = null;
                    }
                    intent.putExtra("party_type", partyType == null ? "" : partyType);

                    Object rawLeadId = data.get("lead_id");
                    Number leadId;
                    if (rawLeadId instanceof Number) {
                        leadId = (Number) rawLeadId;
                    } else {
                        leadId = null;
                    }
                    // Only Number values count: a numeric string such as "42" is sent as 0, and
                    // fractional numbers are truncated by longValue.
                    intent.putExtra("lead_id", leadId != null ? leadId.longValue() : 0L);

                    Object rawCustomerId = data.get("customer_id");
                    Number customerId;
                    if (rawCustomerId instanceof Number) {
                        customerId = (Number) rawCustomerId;
                    } else {
                        customerId = null;
                    }
                    intent.putExtra("customer_id", customerId != null ? customerId.longValue() : 0L);

                    Object vBranch = data.get("branch_name");
                    String branchName = null;
                    if (vBranch != null) {
                        branchName = vBranch.toString();
                    }
                    intent.putExtra("branch_name", branchName != null ? branchName : "");

                    Object vOwner = data.get("sales_owner");
                    String salesOwner = null;
                    if (vOwner != null) {
                        salesOwner = vOwner.toString();
                    }
                    intent.putExtra("sales_owner", salesOwner != null ? salesOwner : "");

                    Object vState = data.get("assigned_state");
                    String assignedState = null;
                    if (vState != null) {
                        assignedState = vState.toString();
                    }
                    intent.putExtra("assigned_state", assignedState != null ? assignedState : "");

                    Object vOpenFollowups = data.get("open_followups");
                    Number openFollowupsNum = null;
                    if (vOpenFollowups instanceof Number) {
                        openFollowupsNum = (Number) vOpenFollowups;
                    }
                    // -1 keeps a missing or non-numeric count apart from a real count of zero.
                    intent.putExtra("open_followups", openFollowupsNum != null ? openFollowupsNum.intValue() : -1);

                    Object vFollowupStatus = data.get("followup_status");
                    String followupStatusValue = null;
                    if (vFollowupStatus != null) {
                        followupStatusValue = vFollowupStatus.toString();
                    }
                    intent.putExtra("followup_status", followupStatusValue != null ? followupStatusValue : "");

                    // The name becomes the notification title and the subtitle its text; both are
                    // used only when the card route is not taken.
                    CallerIdNotifier.showIncomingCall(context, intent, name, subtitle);
                }
            }
        }
    }
}
