/*
 * Looks up the avatar, name and phone views of one contact row once, in the constructor, so
 * binding code can set them through final fields without searching the view tree again.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvonia.oldchat.re.R;

import app.recycler.BaseViewHolder;

/**
 * ViewHolder for contact item
 */
public final class ContactViewHolder extends BaseViewHolder {
    public final ImageView avatar;
    public final TextView name;
    public final TextView phone;

    public ContactViewHolder(View itemView) {
        super(itemView);
        avatar = (ImageView) itemView.findViewById(R.id.contact_avatar);
        name = (TextView) itemView.findViewById(R.id.contact_name);
        phone = (TextView) itemView.findViewById(R.id.contact_phone);
    }
}
