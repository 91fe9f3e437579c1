/*
 * Keeps the one image view of an emoji grid cell; MultiTypeAdapter in mode 0 draws either an emoji
 * file or the trailing add cell into it.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;

import app.recycler.BaseViewHolder;

import com.lanvonia.oldchat.re.R;

public final class EmojiViewHolder extends BaseViewHolder {
        public final ImageView emojiView;

        public EmojiViewHolder(View itemView) {
            super(itemView);
            this.emojiView = (ImageView) itemView.findViewById(R.id.emoji_image);
        }
    }
