/*
 * Caches the avatar, name and subtitle views of a notice row, which ContactListAdapter fills with
 * the group-notice or notice-service texts depending on the row's NoticeTag type.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvonia.oldchat.re.R;

import app.recycler.BaseViewHolder;

// 联系人列表通知服务/群通知项 ViewHolder
public final class NoticeServiceViewHolder extends BaseViewHolder {
    public final ImageView avatar;
    public final TextView name;
    public final TextView subtitle;
    public NoticeServiceViewHolder(View itemView) {
        super(itemView);
        this.avatar = (ImageView) itemView.findViewById(R.id.notice_service_avatar);
        this.name = (TextView) itemView.findViewById(R.id.notice_service_name);
        this.subtitle = (TextView) itemView.findViewById(R.id.notice_service_subtitle);
    }
}
