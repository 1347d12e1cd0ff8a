/*
 * Error callback that records an "error" state and a user-facing message on the manager.
 */
package app.callerid;

import android.media.MediaPlayer;

/** Marks the current recording as unplayable instead of failing. */
public final class PlaybackErrorListener implements MediaPlayer.OnErrorListener {

    public final CallRecordingManager owner;

    public PlaybackErrorListener(CallRecordingManager owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onError(MediaPlayer media, int what, int extra) {
        if (owner.player == media) {
            owner.state = "error";
            owner.errorMessage = "This recording could not be played. It may be damaged or in an unsupported format.";
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }
}
