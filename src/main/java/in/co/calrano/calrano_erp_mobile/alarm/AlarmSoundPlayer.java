package in.co.calrano.calrano_erp_mobile.alarm;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import app.notify.channels.NotificationChannels;
import app.notify.channels.SoundCompletionListener;

/**
 * AlarmSoundPlayer — in-process sound repeat player.
 *
 * Plays the configured alarm sound while repeats remain; each play
 * consumes one of the remaining repeats.
 */
public final class AlarmSoundPlayer {

    /**
     * Shared by all callers; only one player is held at a time, and stop() releases it.
     */
    public static volatile MediaPlayer player;
    public static volatile int remainingRepeats;
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static void play(Context context, String soundKey) {
        // Final call of a repeat run: it resets the count, drops pending handler posts and
        // releases the player.
        if (remainingRepeats <= 0) {
            remainingRepeats = 0;
            handler.removeCallbacksAndMessages(null);
            stop();
            return;
        }
        // One repeat is used up before the player is created, so a failed or null create still
        // shortens the run.
        remainingRepeats--;
        try {
            // The previous player is released first so that two sounds never overlap.
            stop();
            // create prepares the player, and attributes set after prepare take no effect, so the
            // alarm usage is handed to create itself.
            MediaPlayer mp = MediaPlayer.create(context, NotificationChannels.soundResourceFor(soundKey),
                    new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
                    ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId());
            if (mp == null) {
                // With no player and no completion listener, the repeat run ends here.
                return;
            }
            mp.setOnCompletionListener(new SoundCompletionListener(context, soundKey));
            mp.start();
            player = mp;
            AlarmStore.appendDiagLog(context, "SOUND_PLAYED key=" + soundKey + " left=" + remainingRepeats);
        } catch (Exception e) {
            AlarmStore.appendDiagLog(context, "SOUND_FAIL " + e.getMessage());
        }
    }

    public static void stop() {
        try {
            MediaPlayer current = player;
            if (current != null) {
                // The listener is cleared before stop and release so that a player being torn down
                // does not start its completion callback.
                current.setOnCompletionListener(null);
            }
            current = player;
            if (current != null) {
                // A player in its error state throws on stop; it must still be released below.
                try {
                    current.stop();
                } catch (Exception e) {
                }
            }
            current = player;
            if (current != null) {
                current.release();
            }
        } catch (Exception e) {
        }
        player = null;
    }
}
