/*
 * Plays a voice message's mediaUrl through the single MediaPlayer kept on MessageAdapter, stopping
 * any earlier playback first, recording what plays and starting the icon animation.
 */
package app.adapter;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import app.chat.model.ChatMessage;

public final class VoicePlayClickListener implements View.OnClickListener {
    public final MessageAdapter adapter;
    public final ChatMessage message;
    public final MessageViewHolder holder;

    public VoicePlayClickListener(MessageAdapter adapter, ChatMessage message, MessageViewHolder holder) {
        this.adapter = adapter;
        this.message = message;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        MessageAdapter adapter = this.adapter;
        ChatMessage item = this.message;
        String path = item.mediaUrl;
        ImageView iconView = this.holder.voiceIconView;
        boolean isSelf = item.self;
        // A null or blank path does nothing, leaving any current playback as it is.
        if (path != null && path.trim().length() != 0) {
            try {
                // stopVoice is called before mediaPlayer is replaced, so an earlier player is not
                // simply overwritten in the field.
                adapter.stopVoice();
                adapter.mediaPlayer = new MediaPlayer();
                adapter.mediaPlayer.setDataSource(path);
                adapter.playingVoicePath = path;
                adapter.playingVoiceView = iconView;
                adapter.playingVoiceFromSelf = isSelf;
                adapter.startVoiceAnimation(iconView, isSelf);
                // prepareAsync keeps the UI thread free while the source loads, and playback
                // starts only in the prepared callback. Completion and errors both end in
                // stopVoice.
                adapter.mediaPlayer.setOnPreparedListener(MediaPlayer::start);
                adapter.mediaPlayer.setOnCompletionListener(new VoicePlayCompletionListener(adapter));
                adapter.mediaPlayer.setOnErrorListener(new VoicePlayErrorListener(adapter));
                adapter.mediaPlayer.prepareAsync();
            } catch (Exception ex) {
                // A failure in setDataSource or the rest of the setup ends in stopVoice as well.
                adapter.stopVoice();
            }
        }
    }
}
