/*
 * Presents an incoming CRM call by one of two routes, after making sure the high-importance
 * channel exists. It first tries the draggable CallerCardOverlay and returns as soon as that route
 * counts as shown. Otherwise it posts a full-screen call notification and also starts the activity
 * directly. Failures in either of those last two steps are only logged.
 */
package app.callerid;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;
import in.co.calrano.calrano_erp_mobile.CallerCardOverlay;
import in.co.calrano.calrano_erp_mobile.R;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/** Shows the caller card overlay, or falls back to a full-screen incoming-call notification. */
public final class CallerIdNotifier {

    /**
     * Android keeps a channel's settings once it is created, so changes to the settings below only
     * take effect under a new id.
     */
    static final String CHANNEL_ID = "calrano_caller_incoming_v1";
    /**
     * Used both as the notification id and as the PendingIntent request code, so each new incoming
     * call replaces the previous notification.
     */
    private static final int NOTIF_ID = 9100;

    public static void showIncomingCall(Context ctx, Intent intent, String title, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // The channel is created once; later calls find it and skip this block.
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                    ctx.getString(R.string.brand_name) + " Incoming CRM Calls",
                    NotificationManager.IMPORTANCE_HIGH);   // HIGH channel => full-screen allowed
                ch.setDescription("Full-screen CRM caller identification on incoming calls");
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                ch.setBypassDnd(true);
                nm.createNotificationChannel(ch);
            }
        }

        // NEW_TASK is needed because ctx may not be an activity; this one flagged intent feeds the
        // card, the PendingIntent and the direct start.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        // The card needs the overlay permission and an unlocked screen.
        Context appContext = ctx.getApplicationContext();
        boolean canShowCard;
        // Below API 26 canDrawOverlays is not checked, so the card is never tried there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Settings.canDrawOverlays(appContext)) {
            KeyguardManager km = appContext.getSystemService(KeyguardManager.class);
            canShowCard = !(km != null && km.isKeyguardLocked());
        } else {
            canShowCard = false;
        }
        boolean cardShown;
        if (!canShowCard) {
            cardShown = false;
        } else if (!Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            // The card must be added on the main thread.
            CallerCardOverlay.mainHandler.post(new CardLauncher(appContext, intent));
            // Treated as shown as soon as it is posted, so the notification fallback is skipped
            // before the card is actually added.
            cardShown = true;
        } else {
            cardShown = CallerCardOverlay.show(appContext, intent);
        }
        if (cardShown) {
            return; // a draggable popup card is on screen; don't also notify
        }

        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later; UPDATE_CURRENT puts
        // this call's extras into an existing PendingIntent with the same request code.
        PendingIntent piActivity = PendingIntent.getActivity(ctx, NOTIF_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_cid_call);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setCategory(Notification.CATEGORY_CALL);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setAutoCancel(true);
        builder.setContentIntent(piActivity);
        builder.setFullScreenIntent(piActivity, true);
        builder.setOngoing(false);
        Notification n = builder.build();

        // If posting throws SecurityException it is logged, and the direct activity start below is
        // still attempted.
        try {
            NotificationManagerCompat.from(ctx).notify(null, NOTIF_ID, n);
        } catch (SecurityException se) {
            Log.w("CallerIdNotifier", "full_screen_notify_denied", se);
        }

        try {
            ctx.startActivity(intent);
        } catch (Exception e) {
            Log.w("CallerIdNotifier", "direct_overlay_blocked", e);
        }
    }
}
