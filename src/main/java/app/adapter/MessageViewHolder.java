/*
 * Looks up the views of a chat message row once at construction, so binding code can reach the
 * sub-views for text, image or video, file, voice, reply quote, sender, avatar and send status as
 * fields. It shares BaseChatViewHolder with the notice and time row holders. findViewById returns
 * null when the inflated layout lacks an id, so a field stays null for a layout that leaves that
 * part out.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvonia.oldchat.re.R;

public final class MessageViewHolder extends BaseChatViewHolder {
        public final ImageView avatarView;
        /**
         * The bubble view wraps the message content.
         */
        public final View bubbleView;
        public final TextView fileActionView;
        public final TextView fileNameView;
        public final View fileView;
        public final ImageView failedView;
        public final ImageView imageView;
        /**
         * The media container holds the image and the video play overlay.
         */
        public final View mediaContainer;
        public final View replyAccentView;
        public final View replyView;
        public final TextView senderView;
        /**
         * The status view holds the sending progress bar and the failed icon.
         */
        public final View statusView;
        public final ProgressBar sendingView;
        /**
         * A pixel size read from a dimension resource at construction; getDimensionPixelSize
         * rounds it to a whole number of pixels for the device density.
         */
        public final int spaceMedium;
        /**
         * A pixel size read from a dimension resource, converted to whole pixels like spaceMedium.
         */
        public final int spaceSmall;
        public final TextView textView;
        public final TextView voiceLengthView;
        public final ImageView voiceIconView;
        public final View voiceView;
        public final TextView replyTextView;
        public final ImageView videoPlayView;
        /** The same view as fileActionView. */
        public final TextView fileHintView;
        /** The same view as replyAccentView. */
        public final View replyBarView;

        public MessageViewHolder(View itemView) {
            super(itemView);
            this.avatarView = (ImageView) itemView.findViewById(R.id.message_avatar);
            this.senderView = (TextView) itemView.findViewById(R.id.message_sender);
            this.textView = (TextView) itemView.findViewById(R.id.message_text);
            this.imageView = (ImageView) itemView.findViewById(R.id.message_image);
            // The media container is kept as a plain View because only its own properties, such as
            // visibility or size, are reached through it.
            this.mediaContainer = itemView.findViewById(R.id.message_media_container);
            this.videoPlayView = (ImageView) itemView.findViewById(R.id.message_video_play);
            this.fileView = itemView.findViewById(R.id.message_file);
            this.fileNameView = (TextView) itemView.findViewById(R.id.message_file_name);
            ImageView fileIconView = (ImageView) itemView.findViewById(R.id.message_file_icon);
            this.voiceView = itemView.findViewById(R.id.message_voice);
            this.voiceIconView = (ImageView) itemView.findViewById(R.id.message_voice_icon);
            this.bubbleView = itemView.findViewById(R.id.message_bubble);
            this.replyView = itemView.findViewById(R.id.message_reply);
            this.replyAccentView = itemView.findViewById(R.id.message_reply_accent);
            this.replyTextView = (TextView) itemView.findViewById(R.id.message_reply_text);
            // The item view's resources are used, so the dimensions follow the row's
            // configuration.
            this.spaceMedium = itemView.getResources().getDimensionPixelSize(R.dimen.space_m);
            this.spaceSmall = itemView.getResources().getDimensionPixelSize(R.dimen.space_s);
            this.voiceLengthView = (TextView) itemView.findViewById(R.id.message_voice_length);
            this.statusView = itemView.findViewById(R.id.message_status);
            this.sendingView = (ProgressBar) itemView.findViewById(R.id.message_sending);
            this.failedView = (ImageView) itemView.findViewById(R.id.message_failed);
            this.fileActionView = (TextView) itemView.findViewById(R.id.message_file_action);
            // These aliases point at the same objects, so a change made through either name shows
            // on one view.
            this.fileHintView = this.fileActionView;
            this.replyBarView = this.replyAccentView;
        }
    }
