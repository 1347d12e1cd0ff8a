/*
 * Completion callback that sets the manager's state to "completed".
 */
package app.callerid;

import android.media.MediaPlayer;

/** Ends the "playing" state once the track finishes. */
public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {

    public final CallRecordingManager owner;

    public PlaybackCompletionListener(CallRecordingManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onCompletion(MediaPlayer media) {
        // Events from a player that was replaced are ignored, so they cannot overwrite the newer
        // player's state.
        if (owner.player == media) {
            owner.state = "completed";
        }
    }
}
