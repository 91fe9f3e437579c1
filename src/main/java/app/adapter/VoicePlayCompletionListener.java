/*
 * When a voice clip finishes playing, calls stopVoice on the MessageAdapter that started it.
 */
package app.adapter;

import android.media.MediaPlayer;

public final class VoicePlayCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MessageAdapter player;

    public VoicePlayCompletionListener(MessageAdapter player) {
        this.player = player;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.player.stopVoice();
    }
}
