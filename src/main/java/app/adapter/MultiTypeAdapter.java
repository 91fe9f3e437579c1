/*
 * Backs three kinds of list with one class, chosen by the mode fixed at construction: 0 is an
 * emoji file grid with a trailing add cell, 1 is friend requests, and any other value is group
 * join requests. items is a raw list whose elements are File, FriendRequest or GroupJoinRequest by
 * mode, and onBindViewHolder casts them back. setItems replaces the contents and then calls
 * notifyDataSetChanged. New click listeners are attached on every bind because holders are reused;
 * the accept and reject listeners of friend rows read source when tapped.
 */
package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.actions.ActivityClickListener;
import app.chat.model.GroupJoinRequest;
import app.chat.model.FriendRequest;
import app.chat.model.UserProfile;
import app.emoji.images.ImageUtils;
import app.net.Callback;
import app.recycler.BaseRecyclerAdapter;
import app.recycler.BaseViewHolder;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.widget.GifImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MultiTypeAdapter extends BaseRecyclerAdapter {
    /**
     * The element type depends on mode, so an element of the wrong type throws ClassCastException
     * when it is bound.
     */
    public final ArrayList items;
    /**
     * Set by the owner; FriendRequestClickListener casts it to FriendRequestCallback when tapped.
     */
    public Callback source;
    public final int mode;

    public MultiTypeAdapter(int mode) {
        this.mode = mode;
        // Every branch creates the same empty list; the mode changes only later behavior.
        switch (mode) {
            case 2: {
                this.items = new ArrayList();
                break;
            }
            case 1: {
                this.items = new ArrayList();
                break;
            }
            default: {
                this.items = new ArrayList();
                break;
            }
        }
    }

    @Override
    public final int getItemCount() {
        ArrayList items = this.items;
        switch (mode) {
            case 0: {
                // Mode 0 adds one slot for the add cell; for example 3 files give 4 positions, and
                // position 3 is the add cell.
                return items.size() + 1;
            }
            case 1: {
                return items.size();
            }
            default: {
                return items.size();
            }
        }
    }

    @Override
    public final int getItemViewType(int position) {
        int mode = this.mode;
        switch (mode) {
            case 0: {
                // Only the slot just past the last file is type 1; modes other than 0 have the one
                // view type 0.
                if (position == this.items.size()) {
                    return 1;
                }
                return 0;
            }
            default: {
                return 0;
            }
        }
    }

    @Override
    public final void onBindViewHolder(BaseViewHolder viewHolder, int position) {
        boolean isGifFile;
        ArrayList items = this.items;
        int mode = this.mode;
        // avatarUrl stays null unless a sender profile supplies a head URL.
        String avatarUrl = null;
        switch (mode) {
            case 0: {
                EmojiViewHolder emojiHolder = (EmojiViewHolder) viewHolder;
                // The add cell shows the plus icon and clears any long-click listener left from a
                // file cell this holder showed before.
                if (getItemViewType(position) == 1) {
                    ImageView imageView = emojiHolder.emojiView;
                    if (imageView instanceof GifImageView) {
                        ((GifImageView) imageView).invalidate();
                    }
                    imageView.setImageResource(R.drawable.icon_chat_plus);
                    imageView.setOnClickListener(new ActivityClickListener(12, this));
                    imageView.setOnLongClickListener(null);
                    return;
                }

                File file = (File) items.get(position);
                ImageView imageView = emojiHolder.emojiView;
                boolean isGifView = imageView instanceof GifImageView;
                if (isGifView) {
                    // A file counts as GIF when its name ends in .gif in any case, for example
                    // Smile.GIF, and only when the view is a GifImageView that can play it.
                    isGifFile = file != null && file.getName().toLowerCase().endsWith(".gif");
                } else {
                    isGifFile = false;
                }
                if (isGifFile) {
                    GifImageView gifView = (GifImageView) imageView;
                    gifView.invalidate();
                    gifView.setGifFile(file);
                } else {
                    if (isGifView) {
                        ((GifImageView) imageView).invalidate();
                    }
                    // The emoji icon is set first as a placeholder, then displayImage loads the
                    // file from its absolute path.
                    imageView.setImageResource(R.drawable.icon_chat_emoji);
                    ImageUtils.displayImage(imageView, file.getAbsolutePath());
                }
                // Each listener gets the file of this position, so a recycled holder never acts on
                // the file it showed before.
                imageView.setOnClickListener(new AdapterClickListener(this, file, 4));
                imageView.setOnLongClickListener(new ItemLongClickListener(this, file, 1));
                return;
            }
            case 1: {
                FriendRequestViewHolder friendHolder = (FriendRequestViewHolder) viewHolder;
                FriendRequest request = (FriendRequest) items.get(position);
                UserProfile sender = request.user;
                // With a sender profile, name and phone come from it; without one, both fall back
                // to request.userTel.
                String displayName = sender != null ? sender.getDisplayName() : request.userTel;
                final String phone = sender != null ? sender.phone : request.userTel;
                if (displayName == null) {
                    displayName = "";
                }
                friendHolder.name.setText(displayName);
                friendHolder.phone.setText(phone != null ? phone : "");
                ImageView avatar = friendHolder.avatar;
                // The default image resets a reused row before the remote avatar loads.
                avatar.setImageResource(R.drawable.default_user);
                if (sender != null) {
                    // avatarUrl is the sender's headUrl. It stays null without a profile, so
                    // displayImage then gets null and the default image remains.
                    avatarUrl = sender.headUrl;
                }
                ImageUtils.displayImage(avatar, avatarUrl);
                // The avatar listener gets the holder and the phone shown in the row.
                avatar.setOnClickListener(new AdapterClickListener(friendHolder, phone, 5));
                // Mode 0 accepts and mode 1 rejects; both use the request of this position.
                friendHolder.acceptButton.setOnClickListener(new FriendRequestClickListener(this, request, 0));
                friendHolder.rejectButton.setOnClickListener(new FriendRequestClickListener(this, request, 1));
                return;
            }
            default: {
                GroupRequestViewHolder groupHolder = (GroupRequestViewHolder) viewHolder;
                GroupJoinRequest contact = (GroupJoinRequest) items.get(position);
                UserProfile sender = null;
                if (contact != null) {
                    // A temporary UserProfile is built so getDisplayName can produce the name. The
                    // fields map as written: userTel to phone, userName to userName, userHeadUrl to
                    // headUrl.
                    sender = new UserProfile();
                    sender.phone = contact.userTel;
                    sender.userName = contact.userName;
                    sender.headUrl = contact.userHeadUrl;
                }
                // getDisplayName runs on the temporary profile; with a null contact the name is
                // empty.
                String displayName = sender != null ? sender.getDisplayName() : (contact != null ? contact.userTel : "");
                if (displayName == null) {
                    displayName = "";
                }
                groupHolder.name.setText(displayName);
                String remark = contact != null ? contact.groupName : "";
                TextView groupView = groupHolder.group;
                // The subtitle string, a full-width colon and the group name are joined; a null
                // group name leaves only the subtitle and the colon.
                groupView.setText(groupView.getContext().getString(R.string.group_notice_subtitle) + "：" + (remark != null ? remark : ""));
                final ImageView avatar = groupHolder.avatar;
                avatar.setImageResource(R.drawable.default_user);
                if (sender != null) {
                    avatarUrl = sender.headUrl;
                }
                ImageUtils.displayImage(avatar, avatarUrl);
                // Mode 0 accepts and mode 1 rejects the join request of this position.
                groupHolder.acceptButton.setOnClickListener(new GroupRequestClickListener(this, contact, 0));
                groupHolder.rejectButton.setOnClickListener(new GroupRequestClickListener(this, contact, 1));
                return;
            }
        }
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(RecyclerView parent, int viewType) {
        // The layout depends on mode alone, so in mode 0 the add cell and the file cells share
        // item_emoji and differ only in binding.
        switch (mode) {
            case 0: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_emoji, parent, false);
                return new EmojiViewHolder(view);
            }
            case 1: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_friend_request, parent, false);
                return new FriendRequestViewHolder(view);
            }
            default: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_request, parent, false);
                return new GroupRequestViewHolder(view);
            }
        }
    }

    /**
     * Replaces the whole list; null data just empties it, and the full notify afterwards rebinds
     * every row.
     */
    public final void setItems(List data) {
        ArrayList items = this.items;
        switch (mode) {
            case 0: {
                items.clear();
                if (data != null) {
                    Iterator iterator = data.iterator();
                    while (iterator.hasNext()) {
                        File file = (File) iterator.next();
                        boolean gif = false;
                        // Mode 0 drops GIF files by name, in any case; for example a.png and b.GIF
                        // keep only a.png.
                        if (file != null && file.getName().toLowerCase().endsWith(".gif")) {
                            gif = true;
                        }
                        if (!gif) {
                            items.add(file);
                        }
                    }
                }
                notifyDataSetChanged();
                return;
            }
            case 1: {
                items.clear();
                if (data != null) {
                    // Modes other than 0 copy the data as given, without filtering.
                    items.addAll(data);
                }
                notifyDataSetChanged();
                return;
            }
            default: {
                items.clear();
                if (data != null) {
                    items.addAll(data);
                }
                notifyDataSetChanged();
                return;
            }
        }
    }
}
