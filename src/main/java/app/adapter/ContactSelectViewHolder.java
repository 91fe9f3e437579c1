/*
 * Holds the avatar, name, phone and checkbox views of one contact-selection row, looked up by id
 * once when the holder is created so ContactSelectAdapter can bind rows without searching the
 * layout again.
 */
package app.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvonia.oldchat.re.R;

import app.recycler.BaseViewHolder;

// 多选联系人选择页 item ViewHolder
public final class ContactSelectViewHolder extends BaseViewHolder {
    public final ImageView avatar;
    public final TextView name;
    public final TextView phone;
    public final CheckBox checkbox;

    public ContactSelectViewHolder(View view) {
        super(view);
        this.avatar = (ImageView) view.findViewById(R.id.contact_select_avatar);
        this.name = (TextView) view.findViewById(R.id.contact_select_name);
        this.phone = (TextView) view.findViewById(R.id.contact_select_phone);
        this.checkbox = (CheckBox) view.findViewById(R.id.contact_select_checkbox);
    }
}
