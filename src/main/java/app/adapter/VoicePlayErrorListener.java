/*
 * On a playback error calls stopVoice and returns true, marking the error handled so MediaPlayer
 * does not also invoke the completion listener.
 */
package app.adapter;

import android.media.MediaPlayer;

public final class VoicePlayErrorListener implements MediaPlayer.OnErrorListener {
    public final MessageAdapter player;

    public VoicePlayErrorListener(MessageAdapter player) {
        this.player = player;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.player.stopVoice();
        return true;
    }
}
