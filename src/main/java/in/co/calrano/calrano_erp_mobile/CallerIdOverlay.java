package in.co.calrano.calrano_erp_mobile;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.callerid.AddCrmAction;
import app.callerid.AnswerClickListener;
import app.callerid.CallControl;
import app.callerid.CallDeclineListener;
import app.callerid.CallEventTask;
import app.callerid.CallStatePoller;
import app.callerid.CallbackClickListener;
import app.callerid.CallerMatch;
import app.callerid.ClickForwarder;
import app.callerid.CopyNumberClickListener;
import app.callerid.CrmClickListener;
import app.callerid.Customer360Action;
import app.callerid.CustomerReporter;
import app.callerid.DeclineClickListener;
import app.callerid.FirstLetterUpper;
import app.callerid.FollowUpUtils;
import app.callerid.LookupResultReceiver;
import app.callerid.OpenCrmAction;
import app.callerid.PhoneMatchReceiver;
import app.callerid.ResetPendingTask;
import app.callerid.SecondaryClickListener;
import app.callerid.WhatsAppClickListener;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import phone.PhoneNumbers;

/**
 * Draws the caller-ID card for an incoming call onto the {@link View} it is handed.
 */
public final class CallerIdOverlay {

    /** Label, icon and colours of a chip or badge on the card. */
    public static final class Tint {
        public final String label;
        public final int iconRes;
        public final int backgroundColor;
        public final int foregroundColor;

        public Tint(String label, int iconRes, int backgroundColor, int foregroundColor) {
            this.label = label;
            this.iconRes = iconRes;
            this.backgroundColor = backgroundColor;
            this.foregroundColor = foregroundColor;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Tint)) {
                return false;
            }
            final Tint other = (Tint) o;
            return label.equals(other.label)
                    && iconRes == other.iconRes
                    && backgroundColor == other.backgroundColor
                    && foregroundColor == other.foregroundColor;
        }

        @Override
        public final int hashCode() {
            int result = label.hashCode() * 31;
            result = (Integer.hashCode(iconRes) + result) * 31;
            result = (Integer.hashCode(backgroundColor) + result) * 31;
            return Integer.hashCode(foregroundColor) + result;
        }

        @Override
        public final String toString() {
            return "Tint(label=" + label + ", icon=" + iconRes + ", background=" + backgroundColor
                    + ", foreground=" + foregroundColor + ")";
        }
    }

    /** Just enough of the host, so the card never reaches into the service. */
    public interface CallerIdHost {
        /**
         * Asks the host to run {@code task} once the lock screen is dismissed.
         * Returns {@code false} when the host cannot do that.
         */
        default boolean requestUnlock(CallEventTask task, ResetPendingTask expire) {
            return false;
        }

        /** Tear the surface down. */
        void close();
    }

    /** Match key of the caller the card is currently shown for. */
    public static volatile String lastShownKey;
    /** Match key and time of the last call the card was dismissed for by an action. */
    public static volatile String lastHandledKey;
    public static volatile long lastHandledAt;

    public static final Tint verifiedCustomerStyle =
            new Tint("Verified Customer", R.drawable.ic_cid_shield, 0xFFDCFCE7, 0xFF15803D);
    public static final Tint verifiedLeadStyle =
            new Tint("Verified Lead", R.drawable.ic_cid_shield, 0xFFDBEAFE, 0xFF1D4ED8);
    public static final Tint verifiedStyle =
            new Tint("Verified", R.drawable.ic_cid_shield, 0xFFDBEAFE, 0xFF1D4ED8);
    public static final Tint colleagueStyle =
            new Tint("Colleague", R.drawable.ic_cid_shield, 0xFFE0F2FE, 0xFF0369A1);
    public static final Tint confirmMatchStyle =
            new Tint("Confirm Match", R.drawable.ic_cid_warning, 0xFFFEF3C7, 0xFFB45309);
    public static final Tint checkingStyle =
            new Tint("Checking…", R.drawable.ic_cid_history, 0xFFF1F5F9, 0xFF475569);
    public static final Tint notVerifiedStyle =
            new Tint("Not Verified", R.drawable.ic_cid_info, 0xFFF1F5F9, 0xFF475569);
    public static final Tint existingCustomerStyle =
            new Tint("Existing Customer", R.drawable.ic_cid_verified, 0xFFDCFCE7, 0xFF15803D);
    public static final Tint leadStyle =
            new Tint("Lead", R.drawable.ic_cid_person, 0xFFDBEAFE, 0xFF1D4ED8);
    public static final Tint prospectStyle =
            new Tint("Prospect", R.drawable.ic_cid_person, 0xFFE0E7FF, 0xFF4338CA);
    public static final Tint preLeadStyle =
            new Tint("Pre-Lead", R.drawable.ic_cid_person, 0xFFFEF3C7, 0xFFB45309);
    public static final Tint colleagueCrmStyle =
            new Tint("Colleague", R.drawable.ic_cid_crm, 0xFFE0F2FE, 0xFF0369A1);
    public static final Tint crmContactStyle =
            new Tint("CRM Contact", R.drawable.ic_cid_person, 0xFFDBEAFE, 0xFF1D4ED8);
    public static final Tint chooseRecordStyle =
            new Tint("Choose the right record", R.drawable.ic_cid_warning, 0xFFFEF3C7, 0xFFB45309);
    public static final Tint unknownCallerStyle =
            new Tint("Unknown Caller", R.drawable.ic_cid_info, 0xFFF1F5F9, 0xFF475569);
    public static final Tint checkingCrmStyle =
            new Tint("Checking CRM…", R.drawable.ic_cid_history, 0xFFF1F5F9, 0xFF475569);
    public static final Tint unverifiedNameStyle =
            new Tint("Unverified Name", R.drawable.ic_cid_warning, 0xFFFFEDD5, 0xFFC2410C);
    public static final Tint businessCallStyle =
            new Tint("Business Call", R.drawable.ic_cid_verified, 0xFFDBEAFE, 0xFF1D4ED8);

    public String networkName;
    public PhoneMatchReceiver enrichedReceiver;
    public LookupResultReceiver failedReceiver;
    public int retryCount;
    public boolean seenActive;
    public long shownAt;
    public boolean closed;
    public boolean launching;
    public final ContextThemeWrapper themedContext;
    public final View rootView;
    public final CallerIdHost host;
    public final Context appContext;
    public String phoneNumber;
    public final Handler mainHandler;
    public Intent callIntent;
    public boolean messageAvailable;
    public final GestureDetector gestureDetector;

    public CallerIdOverlay(
            ContextThemeWrapper themedContext,
            View rootView,
            CallerIdHost host
    ) {
        this.themedContext = themedContext;
        this.rootView = rootView;
        this.host = host;
        // Receivers are registered on the application context.
        this.appContext = themedContext.getApplicationContext();
        this.phoneNumber = "";
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.callIntent = new Intent();
        this.messageAvailable = true;
        this.gestureDetector = new GestureDetector(
                themedContext,
                new SwipeDismissListener(this)
        );
    }

    public static final String extraString(Intent intent, String key) {
        return FollowUpUtils.cleanValue(intent.getStringExtra(key));
    }

    /** Shows or hides the call buttons and sets the footer hint to match. */
    public final void updateControls() {
        final View callControls = findView(R.id.call_controls);
        final TextView hint = findView(R.id.footer_hint);

        final Context context = this.appContext;
        final boolean canAnswer = CallControl.canAnswerCall(context)
                && !Objects.equals(CallControl.getCallState(context), Boolean.FALSE);

        callControls.setVisibility(canAnswer ? View.VISIBLE : View.GONE);
        findView(R.id.decline_column).setVisibility(
                Build.VERSION.SDK_INT < Build.VERSION_CODES.P
                        || ContextCompat.checkSelfPermission(
                                context,
                                Manifest.permission.ANSWER_PHONE_CALLS
                        ) != PackageManager.PERMISSION_GRANTED
                        ? View.GONE
                        : View.VISIBLE
        );
        hint.setText(
                canAnswer
                        ? "Your phone's own call buttons also work. Tap Dismiss to show them."
                        : "Tap Dismiss to return to your phone's Answer / Decline buttons."
        );
    }

    /** Fills the card for the caller described by {@code intent}. */
    public final void bindCall(Intent intent) {
        if (closed) return;
        this.callIntent = intent;

        // Settings decide what a caller card is allowed to reveal.
        final SharedPreferences prefs = appContext.getSharedPreferences("calrano_caller_id", Context.MODE_PRIVATE);
        final boolean showCompany = prefs.getBoolean("show_company", true);
        final boolean showCustomerId = prefs.getBoolean("show_customer_id", true);
        final boolean showOnLock = prefs.getBoolean("show_lock_screen", true);
        final boolean showFollowUp = prefs.getBoolean("show_followup", true);
        final boolean showLastCall = prefs.getBoolean("show_last_call", true);
        final boolean showSalesOwner = prefs.getBoolean("show_sales_owner", true);
        final boolean showBranch = prefs.getBoolean("show_branch", true);

        // On a locked device the card shows only that the number is known, when
        // lock-screen privacy is on or lock-screen details are turned off.
        final KeyguardManager keyguard =
                themedContext.getSystemService(KeyguardManager.class);
        final boolean onLockScreen =
                keyguard != null && keyguard.isKeyguardLocked();

        final boolean presentationLocked = onLockScreen
                && (appContext.getSharedPreferences("calrano_caller_id", Context.MODE_PRIVATE)
                .getBoolean("lock_screen_privacy", false)
                || !showOnLock);

        final List<CallerMatch> matches = CallerCacheHelper.factory.getInstance(
                appContext
        ).findByPhoneKey(phoneNumber);
        final boolean cacheHadNothing = matches.isEmpty();

        // Nothing cached: fall back to the caller details carried by the intent.
        List<CallerMatch> displayMatches = matches;
        if (displayMatches.isEmpty()) {
            final String name = FollowUpUtils.cleanValue(
                    intent.getStringExtra("customer_name")
            );
            if (name == null) {
                displayMatches = Collections.emptyList();
            } else {
                final String matchKey = PhoneNumbers.matchKey(phoneNumber);
                final long leadId = intent.getLongExtra("lead_id", 0L);
                final long customerId = intent.getLongExtra("customer_id", 0L);
                final int openFollowups = intent.getIntExtra("open_followups", -1);
                displayMatches = Collections.singletonList(new CallerMatch(
                        matchKey != null ? matchKey : "",
                        PhoneNumbers.e164(phoneNumber),
                        name,
                        extraString(intent, "company_name"),
                        extraString(intent, "customer_code"),
                        extraString(intent, "party_type"),
                        null,
                        leadId > 0L ? (Long) leadId : null,
                        customerId > 0L ? (Long) customerId : null,
                        null,
                        1,
                        extraString(intent, "branch_name"),
                        extraString(intent, "sales_owner"),
                        extraString(intent, "followup_status"),
                        null,
                        null,
                        null,
                        null,
                        null,
                        extraString(intent, "assigned_state"),
                        openFollowups >= 0 ? (Integer) openFollowups : null
                ));
            }
        }

        final boolean cacheMiss =
                intent.getBooleanExtra("cache_miss", displayMatches.isEmpty());

        ((TextView) findView(R.id.phone_number)).setText(
                FollowUpUtils.formatPhone(phoneNumber)
        );

        final List<Integer> detailViews = Arrays.asList(
                R.id.match_list,
                R.id.info_panel,
                R.id.alert_card,
                R.id.verify_label,
                R.id.company_line,
                R.id.action_row,
                R.id.btn_open,
                R.id.btn_360,
                R.id.action_gap,
                R.id.btn_whatsapp
        );
        for (int id : detailViews) {
            findView(id).setVisibility(View.GONE);
        }
        // Clear rows left from a previous bind.
        ((LinearLayout) findView(R.id.match_list)).removeAllViews();

        messageAvailable = !presentationLocked
                && PhoneNumbers.e164(phoneNumber) != null;

        if (presentationLocked && !displayMatches.isEmpty()) {
            // Show nothing richer than "we know this number".
            ((TextView) findView(R.id.status_line)).setText(
                    "Identified by " + brandName()
            );
            bindVerifyChip(verifiedStyle);
            bindAvatar(
                    0xFF1D4ED8,
                    R.drawable.ic_cid_shield,
                    brandName() + " Business Call",
                    null
            );
            bindBadge(businessCallStyle);
            showVerifyLabel(
                    "Unlock your phone to see caller details",
                    R.drawable.ic_cid_info
            );
            messageAvailable = false;
        } else if (displayMatches.size() > 1) {
            ((TextView) findView(R.id.status_line)).setText(
                    displayMatches.size() + " " + brandName() + " CRM records share this number"
            );
            bindVerifyChip(confirmMatchStyle);
            bindAvatar(0xFFD97706, R.drawable.ic_cid_list, "Multiple CRM matches", null);
            bindBadge(chooseRecordStyle);
            showVerifyLabel(
                    "Not merged automatically. Tap the right record to open it.",
                    R.drawable.ic_cid_info
            );

            final LinearLayout matchList = findView(R.id.match_list);
            matchList.setVisibility(View.VISIBLE);
            int rowIndex = 0;
            for (CallerMatch match : CollectionsKt.take(displayMatches, 5)) {
                final boolean first =
                        rowIndex++ == 0;
                final LinearLayout row = new LinearLayout(themedContext);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setMinimumHeight(dp(56));
                row.setPadding(dp(14), dp(8), dp(10), dp(8));
                row.setBackgroundResource(R.drawable.bg_cid_row);
                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                if (!first) lp.topMargin = dp(8);
                row.setLayoutParams(lp);
                row.setClickable(true);
                row.setFocusable(true);
                row.setOnClickListener(new CrmClickListener(this, match));

                final String name = FollowUpUtils.cleanValue(match.customerName);
                final String resolvedName = name != null ? name : "CRM record";

                final LinearLayout labels = new LinearLayout(themedContext);
                labels.setOrientation(LinearLayout.VERTICAL);
                labels.setLayoutParams(new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                ));

                final TextView title = new TextView(themedContext);
                title.setText(resolvedName);
                title.setTextColor(0xFF0B1B3F);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
                title.setTypeface(title.getTypeface(), Typeface.BOLD);
                title.setMaxLines(1);
                title.setEllipsize(TextUtils.TruncateAt.END);
                labels.addView(title);

                final String partyType = match.partyType != null
                        ? match.partyType.toLowerCase(Locale.ROOT) : null;
                final String role = "customer".equals(partyType)
                        ? "Customer"
                        : "lead".equals(partyType)
                        ? "Lead"
                        : "pre_lead".equals(partyType)
                        ? "Pre-Lead"
                        : "employee".equals(partyType)
                        ? "Employee"
                        : null;
                final String companyName = FollowUpUtils.cleanValue(match.companyName);
                final String company = companyName != null
                        && !companyName.equals(resolvedName)
                        ? companyName : null;
                final String owner = FollowUpUtils.cleanValue(match.salesOwner);
                final String detail = CollectionsKt.joinToString(
                        ArraysKt.filterNotNull(new String[]{
                                role,
                                company,
                                owner != null ? "Owner: " + owner : null
                        }), " · ", "", "", -1, "...", null);
                if (detail.length() > 0) {
                    final TextView sub = new TextView(themedContext);
                    sub.setText(detail);
                    sub.setTextColor(0xFF64748B);
                    sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
                    sub.setMaxLines(1);
                    sub.setEllipsize(TextUtils.TruncateAt.END);
                    labels.addView(sub);
                }
                row.addView(labels);
                final ImageView chevron = new ImageView(themedContext);
                chevron.setImageResource(R.drawable.ic_cid_chevron);
                chevron.setImageTintList(ColorStateList.valueOf(0xFF94A3B8));
                chevron.setLayoutParams(new LinearLayout.LayoutParams(dp(24), dp(24)));
                chevron.setImportantForAccessibility(
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO
                );
                row.addView(chevron);
                row.setContentDescription(
                        "Open " + resolvedName + (detail.length() > 0 ? ", " + detail : "")
                );
                matchList.addView(row);
            }
            if (displayMatches.size() > 5) {
                final TextView more = new TextView(themedContext);
                more.setText("+" + (displayMatches.size() - 5) + " more in the CRM");
                more.setTextColor(0xFF64748B);
                more.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
                more.setPadding(dp(4), dp(8), dp(4), dp(2));
                matchList.addView(more);
            }
            bindWhatsApp(0L, 0L);
        } else if (displayMatches.size() == 1) {
            final CallerMatch match = CollectionsKt.first(displayMatches);
            // A record built from the intent may still be waiting for its details.
            final String waitingKey = cacheHadNothing
                    ? PhoneNumbers.matchKey(this.phoneNumber) : null;
            final boolean isWaiting = waitingKey != null
                    && CallerLookupEnricher.pendingPhones.contains(waitingKey);
            final String partyType = match.partyType != null
                    ? match.partyType.toLowerCase(Locale.ROOT) : "";
            final Long leadId = match.leadId;
            final Long customerId = match.customerId;

            final boolean isEmployee = partyType.equals("employee");

            final String name = FollowUpUtils.cleanValue(match.customerName);
            final String company = name == null ? FollowUpUtils.cleanValue(match.companyName) : null;
            final String resolvedName = name != null ? name
                    : (company != null ? company :
                    "CRM contact");

            final boolean hasLead = (leadId != null ? leadId : 0L) > 0L;
            final boolean hasCustomer = (customerId != null ? customerId : 0L) > 0L;

            ((TextView) findView(R.id.status_line)).setText(
                    isEmployee ? brandName() + " colleague" : "Identified by " + brandName()
            );

            final Tint style;
            if (isEmployee) {
                style = colleagueStyle;
            } else if (partyType.equals("customer") || hasCustomer) {
                style = verifiedCustomerStyle;
            } else if (partyType.equals("lead")) {
                style = verifiedLeadStyle;
            } else {
                style = verifiedStyle;
            }
            bindVerifyChip(style);

            // Initials: the first letters of the first two words that start with a letter.
            final Matcher matcher = Pattern.compile("\\s+").matcher(resolvedName);
            final List<String> words;
            if (!matcher.find()) {
                words = Collections.singletonList(resolvedName);
            } else {
                words = new ArrayList<>(10);
                int start = 0;
                do {
                    words.add(resolvedName.substring(start, matcher.start()));
                    start = matcher.end();
                } while (matcher.find());
                words.add(resolvedName.substring(start));
            }
            final List<String> letterWords = new ArrayList<>();
            for (String word : words) {
                if (word.length() > 0 && Character.isLetter(word.charAt(0))) {
                    letterWords.add(word);
                }
            }
            final String initials = CollectionsKt.joinToString(
                    CollectionsKt.take(letterWords, 2),
                    "",
                    "", "", -1, "...",
                    new FirstLetterUpper()
            );

            bindAvatar(
                    !partyType.equals("customer") && !hasCustomer ? 0xFF1D4ED8 : 0xFFF0640A,
                    R.drawable.ic_cid_person,
                    resolvedName,
                    initials.length() == 0 ? "?" : initials
            );

            final Tint role;
            if (partyType.equals("customer")) {
                role = existingCustomerStyle;
            } else if (partyType.equals("lead")) {
                role = leadStyle;
            } else if (partyType.equals("pre_lead")) {
                role = preLeadStyle;
            } else if (isEmployee) {
                role = colleagueCrmStyle;
            } else if (partyType.equals("prospect")) {
                role = prospectStyle;
            } else {
                role = crmContactStyle;
            }
            bindBadge(role);

            final String customerCode = FollowUpUtils.cleanValue(match.customerCode);
            if (customerCode != null && showCustomerId) {
                showVerifyLabel(
                        "CRM ID " + customerCode,
                        R.drawable.ic_cid_verified
                );
            }

            final String companyName = FollowUpUtils.cleanValue(match.companyName);
            if (companyName != null
                    && showCompany
                    && !companyName.equals(resolvedName)) {
                findView(R.id.company_line).setVisibility(View.VISIBLE);
                ((TextView) findView(R.id.company_name)).setText(companyName);
            }

            // Colleagues skip the info panel and the alert card.
            if (!isEmployee) {
                findView(R.id.info_panel).setVisibility(View.VISIBLE);

                String branch = "Hidden";
                if (showBranch) {
                    final String branchName = FollowUpUtils.cleanValue(match.branchName);
                    branch = branchName != null ? branchName : "Not set";
                }
                bindInfoCell(
                        R.id.cell_branch,
                        R.drawable.ic_cid_location,
                        0xFF1D4ED8,
                        "Branch",
                        branch,
                        0xFF0B1B3F,
                        null,
                        0xFF64748B
                );

                final String lastCallAt = match.lastCallAt;
                final String salesOwner = FollowUpUtils.cleanValue(match.salesOwner);
                final String assignedText =
                        !showSalesOwner
                                ? "Hidden"
                                : salesOwner != null
                                ? salesOwner
                                : Objects.equals(match.assignedState, "unassigned")
                                ? "Not Assigned"
                                : isWaiting ? "Loading…" : "Not set";
                final int assignedColor =
                        salesOwner == null && showSalesOwner ? 0xFF64748B : 0xFF0B1B3F;
                bindInfoCell(
                        R.id.cell_assigned,
                        R.drawable.ic_cid_person,
                        0xFF1D4ED8,
                        "Assigned To",
                        assignedText,
                        assignedColor,
                        null,
                        0xFF64748B
                );

                final String followupStatus = match.followupStatus;
                final String nextFollowupAt = match.nextFollowupAt;
                final String dueState = FollowUpUtils.dueStatus(followupStatus, nextFollowupAt);
                final Date now = new Date();
                final Date due = FollowUpUtils.parseDate(nextFollowupAt);
                final Pair<String, String> scheduled;
                if (due == null) {
                    scheduled = null;
                } else {
                    final int days = FollowUpUtils.daysBetween(due, now);
                    final String relativeDate;
                    if (days == -1) {
                        relativeDate = "Tomorrow";
                    } else if (days == 0) {
                        relativeDate = "Today";
                    } else if (days == 1) {
                        relativeDate = "Yesterday";
                    } else {
                        final SimpleDateFormat fmt = new SimpleDateFormat("d MMM yyyy", Locale.US);
                        relativeDate = fmt.format(due);
                    }
                    final String timePart = FollowUpUtils.formatTime(due);
                    scheduled = new Pair<>(relativeDate, timePart);
                }

                if (!showFollowUp) {
                    bindInfoCell(
                            R.id.cell_followup,
                            R.drawable.ic_cid_event,
                            0xFFEA580C,
                            "Next Follow-up",
                            "Hidden",
                            0xFF0B1B3F,
                            null,
                            0xFF64748B
                    );
                } else if (scheduled == null) {
                    bindInfoCell(
                            R.id.cell_followup,
                            R.drawable.ic_cid_event,
                            0xFFEA580C,
                            "Next Follow-up",
                            "None scheduled",
                            0xFF64748B,
                            null,
                            0xFF64748B
                    );
                } else if (Objects.equals(dueState, "overdue")) {
                    bindInfoCell(
                            R.id.cell_followup,
                            R.drawable.ic_cid_event,
                            0xFFDC2626,
                            "Next Follow-up",
                            scheduled.getFirst(),
                            0xFFDC2626,
                            "Overdue",
                            0xFFDC2626
                    );
                } else {
                    bindInfoCell(
                            R.id.cell_followup,
                            R.drawable.ic_cid_event,
                            0xFFEA580C,
                            "Next Follow-up",
                            scheduled.getFirst(),
                            0xFFEA580C,
                            scheduled.getSecond(),
                            0xFFEA580C
                    );
                }

                String lastCallText;
                if (showLastCall) {
                    final Date now3 = new Date();
                    final Date parsed = FollowUpUtils.parseDate(lastCallAt);
                    String lastCallRelative;
                    if (parsed != null) {
                        final int daysAgo = FollowUpUtils.daysBetween(parsed, now3);
                        if (daysAgo == 0) {
                            lastCallRelative = "Today, " + FollowUpUtils.formatTime(parsed);
                        } else if (daysAgo == 1) {
                            lastCallRelative = "Yesterday";
                        } else if (2 <= daysAgo && daysAgo < 7) {
                            lastCallRelative = daysAgo + " days ago";
                        } else {
                            final SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.US);
                            lastCallRelative = dateFormat.format(parsed);
                        }
                    } else {
                        lastCallRelative = null;
                    }
                    lastCallText = lastCallRelative == null ? "No calls yet" : lastCallRelative;
                } else {
                    lastCallText = "Hidden";
                }
                bindInfoCell(
                        R.id.cell_last_call,
                        R.drawable.ic_cid_history,
                        0xFF1D4ED8,
                        "Last Call",
                        lastCallText,
                        lastCallAt == null && showLastCall ? 0xFF64748B : 0xFF0B1B3F,
                        null,
                        0xFF64748B
                );

                final Integer totalCalls = match.totalCalls;
                final String totalText = totalCalls != null
                        ? String.valueOf(totalCalls.intValue())
                        : (isWaiting ? "Loading…" : "—");
                final int totalColor = totalCalls != null
                        && totalCalls.intValue() != 0 ? 0xFF0B1B3F : 0xFF64748B;
                bindInfoCell(R.id.cell_total_calls,
                        R.drawable.ic_cid_call,
                        0xFF1D4ED8,
                        "Total Calls",
                        totalText,
                        totalColor,
                        null,
                        0xFF64748B
                );

                final Integer openFollowups = match.openFollowups;
                final int openCount = openFollowups != null ? openFollowups : 0;
                final int openTint = openCount > 0 ? 0xFFDC2626 : 0xFF1D4ED8;
                final String openText =
                        openFollowups != null
                                ? String.valueOf(openFollowups.intValue())
                                : (isWaiting ? "Loading…" : "—");
                final int openColor =
                        openFollowups == null
                                ? 0xFF64748B
                                : (openFollowups.intValue() <= 0 ? 0xFF0B1B3F : 0xFFDC2626);
                bindInfoCell(R.id.cell_open_followups,
                        R.drawable.ic_cid_task,
                        openTint,
                        "Open Follow-ups",
                        openText,
                        openColor,
                        null,
                        0xFF64748B
                );

                final String lastOutcome = match.lastCallOutcome;

                final Date now2 = new Date();
                final Date nextFollowup = FollowUpUtils.parseDate(nextFollowupAt);
                String nextFollowupRelative = null;
                if (nextFollowup != null) {
                    final int days = FollowUpUtils.daysBetween(nextFollowup, now2);

                    switch (days) {
                        case -1:
                            nextFollowupRelative = "Tomorrow, " + FollowUpUtils.formatTime(nextFollowup);
                            break;

                        case 0:
                            nextFollowupRelative = "Today, " + FollowUpUtils.formatTime(nextFollowup);
                            break;

                        case 1:
                            nextFollowupRelative = "Yesterday";
                            break;

                        default:
                            final SimpleDateFormat dateFormat =
                                    new SimpleDateFormat("d MMM yyyy", Locale.US);
                            nextFollowupRelative = dateFormat.format(nextFollowup);
                            break;
                    }
                }

                final String alertDueState = FollowUpUtils.dueStatus(followupStatus, nextFollowupAt);
                final Pair<String, String> alert;
                if (showFollowUp && Objects.equals(alertDueState, "overdue")) {
                    alert = new Pair<>(
                            "Follow-up overdue",
                            nextFollowupRelative != null
                                    ? "Was due "
                                    + (nextFollowupRelative.equals("Yesterday")
                                    ? "yesterday" : nextFollowupRelative)
                                    + ". Use this call to close it."
                                    : "Use this call to close it."
                    );
                } else if (showFollowUp && Objects.equals(alertDueState, "due_today")) {
                    alert = new Pair<>(
                            "Due today",
                            nextFollowupRelative != null
                                    ? "Scheduled for "
                                    + nextFollowupRelative
                                    + "."
                                    : "A follow-up is scheduled for today."
                    );
                } else if (showLastCall
                        && FollowUpUtils.cleanValue(lastOutcome) != null) {
                    final String trimmed = lastOutcome != null
                            ? StringsKt.trim(lastOutcome).toString()
                            : null;
                    final String label = (trimmed == null ? "" : trimmed)
                            .replace('_', ' ')
                            .replace('-', ' ');
                    String outcome;
                    if (label.length() == 0 || label.equals("null")) {
                        outcome = null;
                    } else {
                        outcome = label.toLowerCase(Locale.US);
                        if (outcome.length() > 0) {
                            // Title-case the first character only.
                            final char firstChar = outcome.charAt(0);
                            String head = String.valueOf(firstChar).toUpperCase(Locale.US);
                            if (head.length() > 1) {
                                if (firstChar != '\u0149') {
                                    head = head.charAt(0) + head.substring(1).toLowerCase(Locale.ROOT);
                                }
                            } else if (head.equals(String.valueOf(firstChar).toUpperCase(Locale.ROOT))) {
                                head = String.valueOf(Character.toTitleCase(firstChar));
                            }
                            outcome = new StringBuilder().append(head).append(outcome.substring(1)).toString();
                        }
                    }
                    alert = outcome != null ? new Pair<>("Last outcome", outcome) : null;
                } else {
                    alert = null;
                }
                if (alert != null) {
                    findView(R.id.alert_card).setVisibility(View.VISIBLE);
                    ((TextView) findView(R.id.alert_title)).setText(alert.getFirst());
                    ((TextView) findView(R.id.alert_body)).setText(alert.getSecond());
                }
            }

            final View actionRow = findView(R.id.action_row);
            if (!isEmployee) {
                if (hasLead) {
                    actionRow.setVisibility(View.VISIBLE);
                    bindActionButton(
                            "Open CRM",
                            R.drawable.ic_cid_crm,
                            new OpenCrmAction(this, match)
                    );
                    final Customer360Action onTap = new Customer360Action(this, match);
                    findView(R.id.action_gap).setVisibility(View.VISIBLE);
                    final View reportView = findView(R.id.btn_360);
                    reportView.setVisibility(View.VISIBLE);
                    reportView.setContentDescription("Customer 360");
                    reportView.setOnClickListener(new CallbackClickListener(onTap));
                } else if (hasCustomer) {
                    actionRow.setVisibility(View.VISIBLE);
                    bindActionButton(
                            "Customer 360",
                            R.drawable.ic_cid_insights,
                            new CustomerReporter(this, match)
                    );
                }
            }

            if (!isEmployee) {
                bindWhatsApp(
                        leadId != null ? leadId : 0L,
                        customerId != null ? customerId : 0L
                );
            }
        } else {
            final String state = lookupState(intent, cacheMiss);

            final String networkName = this.networkName;
            final String identity =
                    !presentationLocked ? networkName : null;

            final String statusText;
            switch (state) {
                case "unavailable":
                    statusText = "Offline: caller details unavailable";
                    break;
                case "error":
                    statusText = "Caller details unavailable. The call is not affected.";
                    break;
                case "loading":
                    statusText = "Checking " + brandName() + " CRM…";
                    break;
                case "unauthorized":
                    statusText = "Sign in to " + brandName() + " to identify callers";
                    break;
                case "forbidden":
                    statusText = "This record is not visible to your account";
                    break;
                default:
                    statusText = "Not in your " + brandName() + " CRM";
                    break;
            }
            ((TextView) findView(R.id.status_line)).setText(statusText);
            bindVerifyChip(
                    state.equals("loading")
                            ? checkingStyle : notVerifiedStyle
            );
            if (identity != null) {
                bindAvatar(
                        0xFF94A3B8,
                        R.drawable.ic_cid_person,
                        identity,
                        null
                );
                bindBadge(unverifiedNameStyle);
                showVerifyLabel(
                        "Name from the phone network, not verified by " + brandName(),
                        R.drawable.ic_cid_warning
                );
            } else {
                bindAvatar(
                        0xFF94A3B8,
                        R.drawable.ic_cid_person,
                        "Unknown Caller",
                        null
                );
                bindBadge(
                        state.equals("loading")
                                ? checkingCrmStyle : unknownCallerStyle
                );
            }
            if (Arrays.asList("not_found", "unavailable", "error").contains(state)
                    && !presentationLocked) {
                findView(R.id.action_row).setVisibility(View.VISIBLE);
                bindActionButton(
                        "Find or Add Lead",
                        R.drawable.ic_cid_person_add,
                        new AddCrmAction(this)
                );
            }
        }

        final View messageHint = findView(R.id.message_hint);
        messageHint.setVisibility(messageAvailable ? View.VISIBLE : View.GONE);

        updateControls();
    }

    /** Asks the host to close the card, unless it is already released. */
    public final void dismiss() {
        if (closed) return;
        host.close();
    }

    /** Records this call as handled, then closes the card. */
    public final void markHandled() {
        lastHandledKey = PhoneNumbers.matchKey(this.phoneNumber);
        lastHandledAt = SystemClock.elapsedRealtime();
        dismiss();
    }

    public final int dp(int value) {
        final float density =
                this.themedContext.getResources().getDisplayMetrics().density;
        return (int) (value * density);
    }

    public final <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    public final String brandName() {
        return this.themedContext.getString(R.string.brand_name);
    }

    /** Opens the app at a caller action; on a locked device the host is asked to unlock first. */
    public final void openCallerAction(String action, long leadId, long customerId) {
        if (this.launching) return;
        this.launching = true;
        final KeyguardManager keyguardManager =
                this.themedContext.getSystemService(KeyguardManager.class);
        if (keyguardManager == null || !keyguardManager.isKeyguardLocked()) {
            launchMainActivity(action, leadId, customerId);
            return;
        }

        final CallEventTask onUnlock =
                new CallEventTask(this, action, leadId, customerId);
        final ResetPendingTask onCancel =
                new ResetPendingTask(this);
        if (!this.host.requestUnlock(onUnlock, onCancel)) {
            this.launching = false;
            final String message =
                    "Unlock your phone to open " + brandName() + ".";
            Toast.makeText(
                    this.appContext,
                    message,
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /** Detaches from the call: unregisters the receivers and cancels the call notification. */
    public final void release() {
        if (this.closed) return;
        this.closed = true;
        this.mainHandler.removeCallbacksAndMessages(null);
        final PhoneMatchReceiver phoneMatchReceiver = this.enrichedReceiver;
        if (phoneMatchReceiver != null) {
            try {
                this.appContext.unregisterReceiver(phoneMatchReceiver);
            } catch (Throwable ignored) {
            }
        }
        final LookupResultReceiver lookupResultReceiver = this.failedReceiver;
        if (lookupResultReceiver != null) {
            try {
                this.appContext.unregisterReceiver(lookupResultReceiver);
            } catch (Throwable ignored) {
            }
        }
        this.enrichedReceiver = null;
        this.failedReceiver = null;
        if (Objects.equals(lastShownKey, PhoneNumbers.matchKey(this.phoneNumber))) {
            lastShownKey = null;
        }
        NotificationManagerCompat.from(this.appContext).cancel(null, 9100);
    }

    /**
     * The lookup state, defaulting from the cache signal when the intent did not
     * say.
     */
    public final String lookupState(Intent intent, boolean cacheMiss) {
        final String explicit = intent.getStringExtra("lookup_state");
        if (explicit != null) return explicit;
        if (!cacheMiss) return "not_found";

        final Context context = this.appContext;
        if (context.getSharedPreferences("calrano_caller_id", Context.MODE_PRIVATE).getBoolean("network_lookup", true)) {
            final SharedPreferences prefs = context.getSharedPreferences("calrano_caller_id", Context.MODE_PRIVATE);
            boolean configured = false;
            final String baseUrl = prefs.getString("lookup_api_base_url", null);
            if (baseUrl != null && !StringsKt.isBlank(baseUrl)) {
                final String token = prefs.getString("lookup_auth_token", null);
                if (token != null && !StringsKt.isBlank(token)) {
                    configured = true;
                }
            }
            if (configured) {
                return "loading";
            }
        }
        return "unavailable";
    }

    /** Opens the messaging app with a short reply to the caller. */
    public final void sendMessage() {
        if (!messageAvailable || launching) return;
        launching = true;

        final String to = PhoneNumbers.e164(this.phoneNumber);
        final String address = to != null ? to : this.phoneNumber;

        final Intent sms = new Intent(
                Intent.ACTION_SENDTO,
                Uri.parse("smsto:" + address)
        );
        sms.putExtra("sms_body",
                "Sorry, I can't take your call right now. I will call you back shortly. - " + brandName());
        sms.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            themedContext.startActivity(sms);
            markHandled();
        } catch (Exception exception) {
            launching = false;
            Toast.makeText(
                    appContext,
                    "No messaging app available.",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    public final void bindBadge(Tint style) {
        final View badge = findView(R.id.party_badge);
        badge.setBackgroundTintList(ColorStateList.valueOf(style.backgroundColor));

        final ImageView icon = findView(R.id.party_badge_icon);
        icon.setImageResource(style.iconRes);
        icon.setImageTintList(ColorStateList.valueOf(style.foregroundColor));

        final TextView text = findView(R.id.party_badge_text);
        text.setText(style.label);
        text.setTextColor(style.foregroundColor);

        badge.setContentDescription(style.label);
    }

    /** Bind values (and optional detail lines) onto an {@code include_info_cell}. */
    public final void bindInfoCell(
            int cellId,
            int iconRes,
            int iconTint,
            String label,
            String value,
            int valueColor,
            String subText,
            int subColor
    ) {
        final View cell = findView(cellId);

        // 12% opaque icon circle in the tint's own colour.
        final int halo = (iconTint & 0x00FFFFFF) | 0x1F000000;
        cell.findViewById(R.id.cell_icon_bg)
                .setBackgroundTintList(ColorStateList.valueOf(halo));

        final ImageView icon = cell.findViewById(R.id.cell_icon);
        icon.setImageResource(iconRes);
        icon.setImageTintList(ColorStateList.valueOf(iconTint));

        ((TextView) cell.findViewById(R.id.cell_label)).setText(label);

        final TextView valueView = cell.findViewById(R.id.cell_value);
        valueView.setText(value);
        valueView.setTextColor(valueColor);

        final TextView sub = cell.findViewById(R.id.cell_sub);
        sub.setVisibility(subText == null ? View.GONE : View.VISIBLE);
        sub.setText(subText == null ? "" : subText);
        sub.setTextColor(subColor);

        cell.setContentDescription(CollectionsKt.joinToString(
                ArraysKt.filterNotNull(new String[]{label, value, subText}),
                ", ",
                "",
                "",
                -1,
                "...",
                null
        ));
    }

    /** The coloured chip above the name. */
    public final void bindVerifyChip(Tint style) {
        final View chip = findView(R.id.verify_chip);
        chip.setBackgroundTintList(ColorStateList.valueOf(style.backgroundColor));

        final ImageView icon = findView(R.id.verify_chip_icon);
        icon.setImageResource(style.iconRes);
        icon.setImageTintList(ColorStateList.valueOf(style.foregroundColor));

        final TextView text = findView(R.id.verify_chip_text);
        text.setText(style.label);
        text.setTextColor(style.foregroundColor);

        chip.setContentDescription(style.label);
    }

    /** Swap the avatar between initials and a fallback icon. */
    public final void bindAvatar(int fillColor, int iconRes, String name, String initial) {
        ((TextView) findView(R.id.customer_name)).setText(name);
        findView(R.id.avatar_fill).setBackgroundTintList(ColorStateList.valueOf(fillColor));

        final TextView initialView = findView(R.id.avatar_initial);
        final ImageView iconView = findView(R.id.avatar_icon);

        if (initial == null || initial.equals("?")) {
            iconView.setImageResource(iconRes);
            iconView.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF));
            iconView.setVisibility(View.VISIBLE);
            initialView.setVisibility(View.GONE);
        } else {
            initialView.setText(initial);
            initialView.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    initial.length() > 1 ? 24f : 28f
            );
            initialView.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.GONE);
        }
    }

    /** Shows the main action button with the given title, icon and tap action. */
    public final void bindActionButton(String title, int iconRes, Function0<Unit> onTap) {
        final View button = findView(R.id.btn_open);
        button.setVisibility(View.VISIBLE);

        final TextView text = findView(R.id.btn_open_text);
        text.setText(title);

        final ImageView icon = findView(R.id.btn_open_icon);
        icon.setImageResource(iconRes);

        button.setContentDescription(title);

        button.setOnClickListener(new ClickForwarder(onTap));
    }

    /** Shows the line under the name with a small leading icon. */
    public final void showVerifyLabel(String text, int iconRes) {
        final TextView label = findView(R.id.verify_label);
        label.setVisibility(View.VISIBLE);
        label.setText(text);

        // Mutate so tinting does not affect other users of the drawable.
        final Drawable drawable =
                themedContext.getDrawable(iconRes);
        final Drawable detached =
                drawable != null ? drawable.mutate() : null;
        final int size = dp(14);
        if (detached != null) {
            detached.setBounds(0, 0, size, size);
            detached.setTint(label.getCurrentTextColor());
        }
        label.setCompoundDrawablesRelative(detached, null, null, null);
    }

    public final void bindWhatsApp(long leadId, long customerId) {
        if (PhoneNumbers.e164(this.phoneNumber) == null) return;
        final View whatsApp = findView(R.id.btn_whatsapp);
        whatsApp.setVisibility(View.VISIBLE);
        whatsApp.setContentDescription("WhatsApp");
        whatsApp.setOnClickListener(
                new WhatsAppClickListener(this, leadId, customerId)
        );
    }

    /**
     * Begin receiving state for this call. Separate from construction so the
     * overlay exists before anything can wake it.
     */
    public final void attach(Intent intent) {
        this.shownAt = SystemClock.elapsedRealtime();
        final String phone =
                intent.getStringExtra("phone");
        this.phoneNumber = phone != null ? phone : this.phoneNumber;

        // Kept across re-binds for this call; a later intent without it keeps the old value.
        final String network = FollowUpUtils.cleanValue(intent.getStringExtra("network_name"));
        if (network != null) {
            this.networkName = network;
        }

        findView(R.id.btn_dismiss).setOnClickListener(
                new CallDeclineListener(this)
        );
        findView(R.id.phone_row).setOnClickListener(
                new CopyNumberClickListener(this)
        );
        findView(R.id.btn_answer).setOnClickListener(
                new AnswerClickListener(this)
        );
        findView(R.id.btn_decline).setOnClickListener(
                new DeclineClickListener(this)
        );
        findView(R.id.message_hint).setOnClickListener(
                new SecondaryClickListener(this)
        );

        // Bind the initial state before the receivers are registered.
        bindCall(intent);

        this.enrichedReceiver = new PhoneMatchReceiver(this);
        this.failedReceiver = new LookupResultReceiver(this);

        final IntentFilter enriched = new IntentFilter("in.co.calrano.calrano_erp_mobile.CALLER_ENRICHED");
        final IntentFilter failed = new IntentFilter("in.co.calrano.calrano_erp_mobile.CALLER_ENRICH_FAILED");

        final Context context = this.appContext;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this.enrichedReceiver, enriched, Context.RECEIVER_NOT_EXPORTED);
            context.registerReceiver(this.failedReceiver, failed, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this.enrichedReceiver, enriched);
            context.registerReceiver(this.failedReceiver, failed);
        }

        if (intent.getBooleanExtra("cache_miss", false)) {
            this.retryCount = 0;
            this.mainHandler.post(new LookupPoller(this));
        }

        this.mainHandler.post(new CallStatePoller(this));

        lastShownKey = PhoneNumbers.matchKey(this.phoneNumber);
    }

    public final void launchMainActivity(
            String action,
            long leadId,
            long customerId
    ) {
        final Context context = this.appContext;
        final Intent intent =
                new Intent(context, MainActivity.class);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        intent.putExtra("caller_id_action", action);
        intent.putExtra("phone", this.phoneNumber);
        intent.putExtra("lead_id", leadId);
        intent.putExtra("customer_id", customerId);

        try {
            this.themedContext.startActivity(intent);
            this.markHandled();
        } catch (Exception exc) {
            this.launching = false;
            final String str = "Could not open " + brandName() + ".";
            Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
        }
    }
}
