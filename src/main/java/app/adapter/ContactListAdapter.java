/*
 * Shows one contact-screen list in a RecyclerView that mixes friend requests, notice entries,
 * groups, section headers and contacts. getItemViewType turns each item's class into a type code,
 * onCreateViewHolder inflates the layout for that code, and onBindViewHolder picks its branch by
 * holder class and casts the item at the same position. The context is captured when the adapter
 * is attached, and until then getStringOrDefault returns the built-in fallback texts.
 * memberProfiles and contactRemarks are optional lookup maps, and each bind builds fresh click
 * listeners that carry the row's data.
 */
package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvonia.oldchat.re.R;

import java.util.ArrayList;
import java.util.Map;

import app.actions.FragmentHolder;
import app.actions.ListResultCallback;
import app.chat.model.GroupInfo;
import app.chat.model.FriendRequest;
import app.chat.model.UserProfile;
import app.emoji.images.ImageUtils;
import app.recycler.BaseRecyclerAdapter;
import app.recycler.BaseViewHolder;

// 联系人列表适配器：按 itemViewType 绑定好友申请、通知服务、群组、分区标题和联系人项
public final class ContactListAdapter extends BaseRecyclerAdapter {
    /**
     * Backing list that getItemCount and the bind methods read directly. After changing it the
     * caller must notify the adapter, and every entry must be one of the five kinds
     * getItemViewType knows.
     */
    public final ArrayList items = new ArrayList();
    /**
     * Member phone to UserProfile, used for display names in the group member summary. May be null;
     * raw names are shown then.
     */
    public Map memberProfiles;
    /**
     * Phone to remark text for contacts. It is read only for contacts with a non-null phone, and a
     * null map or a missing entry means no remark.
     */
    public Map contactRemarks;
    /**
     * Set only in onAttachedToRecyclerView and never cleared, so it is null before the first
     * attach.
     */
    public Context context;
    public ListResultCallback friendRequestListener;
    public ListResultCallback groupClickListener;
    public FragmentHolder contactChatListener;
    public FragmentHolder remarkListener;
    public FragmentHolder serviceNoticeListener;

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /** The same as getStringOrDefault. */
    public String sectionTitle(int resId, String fallback) {
        return getStringOrDefault(resId, fallback);
    }

    public String getStringOrDefault(int resId, String fallback) {
        // Without an attached context the hardcoded fallback is returned. Once a context is
        // attached the resource string always wins and the fallback is ignored.
        if (this.context == null) {
            return fallback;
        }
        return this.context.getString(resId);
    }

    @Override
    public int getItemViewType(int position) {
        // FriendRequest is a friend request (0), GroupInfo is 2, header is 3 and NoticeTag is 4.
        // Anything else is type 1 and is cast to UserProfile when bound, so items may hold only
        // these five types.
        Object item = this.items.get(position);
        if (item instanceof SectionHeaderItem) {
            return 3;
        }
        if (item instanceof NoticeTag) {
            return 4;
        }
        if (item instanceof FriendRequest) {
            return 0;
        }
        if (item instanceof GroupInfo) {
            return 2;
        }
        return 1;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        this.context = recyclerView.getContext();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(RecyclerView parent, int viewType) {
        // Views are inflated against the parent with attachToRoot false, so they get the parent's
        // layout params while the RecyclerView adds them itself.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            return new ContactRequestViewHolder(inflater.inflate(R.layout.item_friend_request, parent, false));
        }
        if (viewType == 4) {
            return new NoticeServiceViewHolder(inflater.inflate(R.layout.item_notice_service, parent, false));
        }
        if (viewType == 2) {
            return new GroupViewHolder(inflater.inflate(R.layout.item_group, parent, false));
        }
        if (viewType == 3) {
            return new SectionHeaderViewHolder(inflater.inflate(R.layout.item_section_header, parent, false));
        }
        return new ContactViewHolder(inflater.inflate(R.layout.item_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        String name;
        String memberDisplayName;
        Object item = this.items.get(position);
        // Branches test the holder class, which onCreateViewHolder ties one to one to the view
        // type, so each branch can cast the item at this position to the class that produced that
        // type.
        if (holder instanceof ContactRequestViewHolder) {
            ContactRequestViewHolder requestHolder = (ContactRequestViewHolder) holder;
            FriendRequest participant = (FriendRequest) item;
            UserProfile user = participant.user;
            // A request without a linked profile shows the raw userTel as its name. With a
            // profile, both name and phone come from it, and null texts become empty strings.
            if (user == null) {
                name = participant.userTel;
            } else {
                name = user.getDisplayName();
            }
            // 手机号回退：关联 user 的 phone -> nickname
            String requestPhone = user != null ? user.phone : participant.userTel;
            if (name == null) {
                name = "";
            }
            requestHolder.name.setText(name);
            String displayPhone = requestPhone == null ? "" : requestPhone;
            requestHolder.phone.setText(displayPhone);
            ImageView avatarView = requestHolder.avatar;
            // The default picture is set first so a recycled view does not keep the previous row's
            // image while ImageUtils loads the URL, which is null when the request has no profile.
            avatarView.setImageResource(R.drawable.default_user);
            ImageUtils.displayImage(avatarView, user != null ? user.headUrl : null);
            avatarView.setOnClickListener(new AdapterClickListener(requestHolder, requestPhone, 0));
            // Accept and reject share one listener class and are told apart by the final argument:
            // 0 for accept and 1 for reject.
            requestHolder.acceptButton.setOnClickListener(new ContactRequestClickListener(this, participant, 0));
            requestHolder.rejectButton.setOnClickListener(new ContactRequestClickListener(this, participant, 1));
        } else if (holder instanceof NoticeServiceViewHolder) {
            // The item is stored as the row's tag and read back, so the tag reflects the entry
            // bound last.
            holder.itemView.setTag(item);
            NoticeServiceViewHolder serviceHolder = (NoticeServiceViewHolder) holder;
            View itemView = serviceHolder.itemView;
            NoticeTag tag = (NoticeTag) itemView.getTag();
            if (tag != null) {
                serviceHolder.avatar.setImageResource(R.drawable.default_group);
                // A tag type of 1 shows the group-notice texts and uses click index 0. Any other
                // type shows the notice-service texts and uses index 1.
                if (tag.type == 1) {
                    serviceHolder.name.setText(getStringOrDefault(R.string.group_notice_title, "群通知"));
                    String subtitle = getStringOrDefault(R.string.group_notice_subtitle, "入群申请");
                    int count = tag.count;
                    // A positive count replaces the subtitle with the formatted count string; for
                    // example, count 3 yields group_notice_count filled with 3. Zero or a negative
                    // count keeps the plain subtitle. This string comes from the view's context,
                    // not the adapter's field.
                    String subtitleText = count > 0 ? serviceHolder.subtitle.getContext().getString(R.string.group_notice_count, Integer.valueOf(count)) : subtitle;
                    serviceHolder.subtitle.setText(subtitleText);
                    itemView.setOnClickListener(new NoticeClickListener(this, 0));
                } else {
                    serviceHolder.name.setText(getStringOrDefault(R.string.notice_service_title, "通知服务"));
                    serviceHolder.subtitle.setText(getStringOrDefault(R.string.notice_service_subtitle, "管理员通知"));
                    itemView.setOnClickListener(new NoticeClickListener(this, 1));
                }
            }
        } else if (holder instanceof GroupViewHolder) {
            GroupViewHolder groupHolder = (GroupViewHolder) holder;
            GroupInfo group = (GroupInfo) item;
            String groupName = group.getDisplayName();
            if (groupName == null) {
                groupName = "";
            }
            groupHolder.name.setText(groupName);
            // Up to the first five members are joined with 、, followed by the total and, when
            // members were left out, an ellipsis. Seven members A to G give A、B、C、D、E (7人)..., and
            // an empty list gives an empty summary.
            ArrayList memberList = group.getMemberList();
            if (memberList.isEmpty()) {
                name = "";
            } else {
                int totalMembers = memberList.size();
                int displayCount = Math.min(totalMembers, 5);
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < displayCount; i++) {
                    String memberName = (String) memberList.get(i);
                    if (sb.length() > 0) {
                        sb.append("、");
                    }
                    UserProfile cachedUser;
                    // A member string found in memberProfiles is shown by that profile's display
                    // name. With no map or no entry, the raw string is used, and a null member
                    // becomes an empty string.
                    if (this.memberProfiles != null && (cachedUser = (UserProfile) this.memberProfiles.get(memberName)) != null) {
                        memberDisplayName = cachedUser.getDisplayName();
                    } else if (memberName == null) {
                        memberDisplayName = "";
                    } else {
                        memberDisplayName = memberName;
                    }
                    sb.append(memberDisplayName);
                }
                sb.append(" (");
                sb.append(totalMembers);
                sb.append("人)");
                if (totalMembers > displayCount) {
                    sb.append("...");
                }
                name = sb.toString();
            }
            TextView membersView = groupHolder.members;
            // The label resource is put in front and the result is capped at 40 characters. A
            // 55-character text is cut to its first 37 characters plus ..., exactly 40, while
            // texts of 40 or fewer pass unchanged.
            String memberLabel = membersView.getContext().getString(R.string.label_group_members) + name;
            if (memberLabel != null) {
                if (memberLabel.length() <= 40) {
                    name = memberLabel;
                } else {
                    name = memberLabel.substring(0, Math.max(0, 40 - 3)) + "...";
                }
            }
            membersView.setText(name);
            ImageView groupAvatar = groupHolder.avatar;
            groupAvatar.setImageResource(R.drawable.default_group);
            ImageUtils.displayImage(groupAvatar, group.imagePath);
            // AdapterClickListener is shared across rows. Its first argument and index tell the
            // cases apart: 0 request avatar, 1 contact avatar, 2 contact row and 3 group row.
            groupHolder.itemView.setOnClickListener(new AdapterClickListener(this, group, 3));
        } else if (holder instanceof SectionHeaderViewHolder) {
            ((SectionHeaderViewHolder) holder).title.setText(((SectionHeaderItem) item).title);
        } else if (holder instanceof ContactViewHolder) {
            ContactViewHolder contactHolder = (ContactViewHolder) holder;
            UserProfile contactUser = (UserProfile) item;
            String displayName = contactUser.getDisplayName();
            contactHolder.name.setText(displayName);
            String contactPhone = contactUser.phone;
            String remark = "";
            // Second-line priority: the mapped value from contactRemarks, then oldChatId, then the
            // raw phone if not hidden, else the hidden placeholder.
            if (this.contactRemarks != null && contactPhone != null) {
                remark = (String) this.contactRemarks.get(contactPhone);
                if (remark == null) {
                    remark = "";
                }
            }
            View contactView = contactHolder.itemView;
            // The hide_contact_phone setting is read from the oldchat_settings preferences on
            // every bind and defaults to true. Phones therefore stay hidden unless it was turned
            // off, and a changed setting shows on the next rebind.
            boolean hidePhone = contactView.getContext().getSharedPreferences("oldchat_settings", Context.MODE_PRIVATE).getBoolean("hide_contact_phone", true);
            if (remark.length() > 0) {
                contactHolder.phone.setText(remark);
            } else if (!TextUtils.isEmpty(contactUser.oldChatId)) {
                contactHolder.phone.setText(contactUser.oldChatId);
            } else if (!hidePhone) {
                String phone = contactUser.phone;
                if (phone == null) {
                    phone = "";
                }
                contactHolder.phone.setText(phone);
            } else {
                contactHolder.phone.setText(contactView.getContext().getString(R.string.contact_phone_hidden));
            }
            ImageView contactAvatar = contactHolder.avatar;
            contactAvatar.setImageResource(R.drawable.default_user);
            ImageUtils.displayImage(contactAvatar, contactUser.headUrl);
            contactAvatar.setOnClickListener(new AdapterClickListener(contactHolder, contactUser, 1));
            contactView.setOnClickListener(new AdapterClickListener(this, contactUser, 2));
            contactView.setOnLongClickListener(new ItemLongClickListener(this, contactUser, 0));
        }
    }

}
