/*
 * Prepared callback that starts playback and sets the "playing" state.
 */
package app.callerid;

import android.media.MediaPlayer;

/** Starts playback once the current player is prepared. */
public final class PlaybackPreparedListener implements MediaPlayer.OnPreparedListener {

    public final CallRecordingManager owner;

    public PlaybackPreparedListener(CallRecordingManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onPrepared(MediaPlayer media) {
        // A player that was replaced before it finished preparing is neither started nor recorded.
        if (owner.player == media) {
            media.start();
            owner.state = "playing";
        }
    }
}
