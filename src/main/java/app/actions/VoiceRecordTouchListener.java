/*
 * Drives hold-to-talk recording on a ChatActivity through a press, drag and release sequence. All
 * state lives on the activity: downY, isRecording, isVoiceCancelled, recordStartTime, voiceFile
 * and recorder. A press starts a MediaRecorder and a timer task, and a drag sets the cancel state
 * from the distance to the press point. A release or cancel event calls stopVoiceRecording with
 * the decision whether to send.
 */
package app.actions;

import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;

import java.io.File;

/**
 * 语音按钮按住说话的触摸监听：按下开始录音，上滑取消，抬起结束。
 */
public final class VoiceRecordTouchListener implements android.view.View.OnTouchListener {
    public final ChatActivity activity;

    public VoiceRecordTouchListener(ChatActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(android.view.View view, android.view.MotionEvent motionEvent) {
        ChatActivity chatActivity = this.activity;
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // The press point and cancel flag are reset first, even when recording will not start.
            chatActivity.downY = motionEvent.getRawY();
            chatActivity.isVoiceCancelled = false;
            if (chatActivity.currentUser == null || !chatActivity.canSendMessage()) {
                return true;
            }
            boolean hasPermission = android.support.v4.content.ContextCompat.checkSelfPermission(chatActivity, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
            if (!hasPermission) {
                // If the permission is missing, it is requested with request code 4001 and this
                // press records nothing. Recording can only begin on a later press after the
                // permission is granted.
                android.support.v4.app.ActivityCompat.requestPermissions(chatActivity, new String[]{"android.permission.RECORD_AUDIO"}, 4001);
            }
            if (hasPermission) {
                try {
                    // Each recording gets a new cache file whose name includes the current time in
                    // milliseconds.
                    chatActivity.voiceFile = new File(chatActivity.getCacheDir(), "voice_" + System.currentTimeMillis() + ".3gp");
                    chatActivity.recorder = new android.media.MediaRecorder();
                    // THREE_GPP with AMR_NB matches the .3gp file name.
                    chatActivity.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    chatActivity.recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    chatActivity.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    chatActivity.recorder.setOutputFile(chatActivity.voiceFile.getAbsolutePath());
                    // MediaRecorder needs the source, format, encoder and output file set before
                    // prepare, and start must come after prepare. Any failure clears isRecording
                    // and shows a toast.
                    chatActivity.recorder.prepare();
                    chatActivity.recorder.start();
                    chatActivity.isRecording = true;
                    chatActivity.isVoiceCancelled = false;
                    chatActivity.recordStartTime = System.currentTimeMillis();
                    chatActivity.updateVoiceHint(0);
                    // Any earlier timer task is removed from voiceHandler before the new one is
                    // posted, so a leftover task is not left queued.
                    chatActivity.voiceHandler.removeCallbacks(chatActivity.voiceTimerTask);
                    chatActivity.voiceTimerTask = new ChatTimerTask(chatActivity, 1);
                    chatActivity.voiceHandler.post(chatActivity.voiceTimerTask);
                } catch (Exception e) {
                    chatActivity.isRecording = false;
                    Toast.makeText(chatActivity, R.string.chat_voice_failed, Toast.LENGTH_SHORT).show();
                }
            }
            return true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            if (chatActivity.isRecording) {
                // Cancelled once the finger is more than swipeThresholdPx above the press point.
                // For example, downY 800, rawY 650 and a 100 px threshold give 150 > 100, which
                // means cancelled.
                boolean cancelled = chatActivity.downY - motionEvent.getRawY() > chatActivity.swipeThresholdPx;
                // The hint is refreshed only when the cancel state flips, using whole elapsed
                // seconds. For example, 2.7 s gives 2, and a recordStartTime of 0 gives 0.
                if (cancelled != chatActivity.isVoiceCancelled) {
                    chatActivity.isVoiceCancelled = cancelled;
                    int seconds = 0;
                    if (chatActivity.recordStartTime > 0) {
                        seconds = (int) ((System.currentTimeMillis() - chatActivity.recordStartTime) / 1000);
                    }
                    chatActivity.updateVoiceHint(seconds);
                }
                return true;
            }
            // Moves while not recording are still consumed.
            return true;
        } else {
            if (motionEvent.getAction() != MotionEvent.ACTION_UP && motionEvent.getAction() != MotionEvent.ACTION_CANCEL) {
                // Every other action returns false and is left to the view.
                return false;
            }
            // Sends only on a real lift without cancel. ACTION_CANCEL always stops without
            // sending. stopVoiceRecording is called even if no recording was started.
            chatActivity.stopVoiceRecording(!chatActivity.isVoiceCancelled && motionEvent.getAction() == MotionEvent.ACTION_UP);
            return true;
        }
    }
}
