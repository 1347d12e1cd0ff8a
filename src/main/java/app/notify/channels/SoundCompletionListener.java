package app.notify.channels;

import android.content.Context;
import android.media.MediaPlayer;

import in.co.calrano.calrano_erp_mobile.alarm.AlarmSoundPlayer;
import in.co.calrano.calrano_erp_mobile.alarm.AlarmStore;

import app.callerid.DeferredAction;

/**
 * Fires when an alarm sound finishes playing (not when it's stopped manually).
 * Checks whether more repeats remain and either plays the next one or cleans up.
 */
public final class SoundCompletionListener implements MediaPlayer.OnCompletionListener {
    public final Context context;
    public final String soundName;

    public SoundCompletionListener(Context context, String soundName) {
        this.context = context;
        this.soundName = soundName;
    }

    @Override
    public void onCompletion(MediaPlayer completedPlayer) {
        AlarmStore.appendDiagLog(context, "SOUND_DONE key=" + soundName + " left=" + AlarmSoundPlayer.remainingRepeats);
        // The repeat count is static state shared on AlarmSoundPlayer. While repeats remain, the
        // next play is posted 350 ms later on its handler instead of starting here.
        if (AlarmSoundPlayer.remainingRepeats > 0) {
            // Play the next repeat after a short pause
            AlarmSoundPlayer.handler.postDelayed(new DeferredAction(context, soundName, 1), 350L);
        } else {
            // The count is zeroed and the handler's queue cleared before stopping, so no queued
            // repeat can restart playback after stop.
            AlarmSoundPlayer.remainingRepeats = 0;
            AlarmSoundPlayer.handler.removeCallbacksAndMessages(null);
            AlarmSoundPlayer.stop();
        }
    }
}
