/*
 * Drives a multi-select contact list whose selection is a set of phone strings. Taps on a row or
 * its checkbox call toggleSelection, which flips the phone in selectedPhones, pushes the new count
 * to the owning screen and rebinds every row so the checkboxes match the set. setContacts and its
 * aliases setItems and updateList replace the list and clear the selection in one step.
 */
package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.CreateGroupActivity;
import com.lanvonia.oldchat.ui.GroupInviteActivity;
import com.lanvonia.oldchat.ui.ReportUserActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.actions.IndexedCallbackHolder;
import app.chat.model.UserProfile;
import app.emoji.images.ImageUtils;
import app.oldchat.callbacks.BaseActivity;
import app.recycler.BaseRecyclerAdapter;
import app.recycler.BaseViewHolder;

// 多选联系人选择页适配器
// items=联系人列表（通过 setContacts 替换内容），selectedPhones=选中手机号集合，selectionListener=选中数量变化回调
public final class ContactSelectAdapter extends BaseRecyclerAdapter {
    public final ArrayList items;
    /**
     * Selected phones. Rows are checked by phone, so two contacts with the same phone are checked
     * and unchecked together.
     */
    public final HashSet selectedPhones;
    /**
     * Must be an IndexedCallbackHolder, since notifySelectionChanged casts it and uses its index
     * to choose the screen.
     */
    public SelectionListener selectionListener;

    public int getItemCount() {
        return this.items.size();
    }

    public void toggleSelection(String phone) {
        // Null or blank phones are ignored, so a contact without a phone, which is bound as an
        // empty string, can never be selected.
        if (phone != null && phone.trim().length() != 0) {
            HashSet set = this.selectedPhones;
            if (set.contains(phone)) {
                set.remove(phone);
            } else {
                set.add(phone);
            }
            notifySelectionChanged();
            // A full rebind is used because every row sharing this phone must refresh its
            // checkbox.
            notifyDataSetChanged();
        }
    }

    // 把选中数量显示到所属页面的计数文本上
    public void notifySelectionChanged() {
        SelectionListener listener = this.selectionListener;
        if (listener != null) {
            int size = this.selectedPhones.size();
            IndexedCallbackHolder callbackHolder = (IndexedCallbackHolder) listener;
            BaseActivity activity = callbackHolder.activity;
            // Index 0 updates CreateGroupActivity, 1 updates GroupInviteActivity and any other
            // index updates ReportUserActivity; the holder's activity must be that class or the
            // cast fails. With 3 selected, the count string is formatted with 3.
            switch (callbackHolder.index) {
                case 0: {
                    CreateGroupActivity createGroupActivity = (CreateGroupActivity) activity;
                    createGroupActivity.selectedCountView.setText(createGroupActivity.getString(R.string.create_group_selected_count, Integer.valueOf(size)));
                    break;
                }
                case 1: {
                    GroupInviteActivity groupInviteActivity = (GroupInviteActivity) activity;
                    groupInviteActivity.selectedCountView.setText(groupInviteActivity.getString(R.string.create_group_selected_count, Integer.valueOf(size)));
                    break;
                }
                default: {
                    ReportUserActivity reportUserActivity = (ReportUserActivity) activity;
                    reportUserActivity.selectedCountView.setText(reportUserActivity.getString(R.string.report_user_selected_count, Integer.valueOf(size)));
                    break;
                }
            }
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(RecyclerView parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_contact_select, parent, false);
        return new ContactSelectViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        ContactSelectViewHolder viewHolder = (ContactSelectViewHolder) holder;
        UserProfile user = (UserProfile) this.items.get(position);
        String name = user.getDisplayName();
        String phone = user.phone;
        if (phone == null) {
            phone = "";
        }
        viewHolder.name.setText(name);
        viewHolder.phone.setText(phone);
        ImageView avatar = viewHolder.avatar;
        avatar.setImageResource(R.drawable.default_user);
        ImageUtils.displayImage(avatar, user.headUrl);
        // The same normalized phone is used for the check state and for the click listeners, so
        // binding and toggling agree.
        boolean isSelected = this.selectedPhones.contains(phone);
        viewHolder.checkbox.setChecked(isSelected);
        viewHolder.itemView.setOnClickListener(new ContactSelectClickListener(this, phone, 0));
        // The checkbox gets its own listener so a tap on it changes the set, not only the box's
        // own checked state. The rebind then sets the box from the set.
        viewHolder.checkbox.setOnClickListener(new ContactSelectClickListener(this, phone, 1));
    }

    /** The same as setContacts. */
    public void setItems(List list) {
        setContacts(list);
    }

    /** The same as setContacts. */
    public void updateList(List list) {
        setContacts(list);
    }

    public void setContacts(List list) {
        this.items.clear();
        // Clearing the selection along with the list stops phones from the old list from staying
        // selected, and notifySelectionChanged then shows a count of 0.
        this.selectedPhones.clear();
        this.items.addAll(list);
        notifySelectionChanged();
        notifyDataSetChanged();
    }

    public ContactSelectAdapter() {
        this.items = new ArrayList();
        this.selectedPhones = new HashSet();
    }

}
