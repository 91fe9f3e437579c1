/*
 * Drives a moments feed made of a profile header row, one row per moment and a load-more footer
 * row. Positions map as header 0, moments 1 to n and footer n+1, so the list index is the position
 * minus 1. Binding a moment row resolves the author, lays out up to nine images, works out whether
 * the current user liked it, and builds comment lines. Comment author names come from contacts,
 * from the comment's user, or from a phone-to-name map that is filled lazily. setMoments resets
 * that map, while setLoading and updateMoment refresh single rows.
 */
package app.adapter;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.actions.MomentCommentCallback;
import api.ApiClient;
import app.chat.model.Comment;
import app.chat.model.Moment;
import app.chat.model.UserProfile;
import app.emoji.images.DateFormatUtils;
import app.emoji.images.ImageUtils;

import com.lanvonia.oldchat.re.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.recycler.BaseRecyclerAdapter;
import app.recycler.BaseViewHolder;

public final class MomentsAdapter extends BaseRecyclerAdapter {


    /**
     * Holds only the moments; the header and footer rows are not in this list.
     */
    public final ArrayList<Moment> moments = new ArrayList<>();
    public UserProfile user;
    /**
     * Together with loading, decides the footer text and whether the footer can be tapped.
     */
    public boolean hasMore = false;
    public boolean loading = false;
    /**
     * When false, the header's publish, change-cover and refresh buttons are hidden and their
     * listeners are removed.
     */
    public boolean actionsVisible = true;
    public ItemCallback itemCallback;
    public LoadMoreCallback loadMoreCallback;
    public MomentCallback longClickCallback;
    public MomentCommentCallback headerListener;
    /**
     * Compared with like entries to pick the like or unlike text. Also compared with
     * moment.userTel to decide whether a row offers its long-press action.
     */
    public String currentUserId;
    
    /**
     * Phone-to-name map used as the last lookup for comment author names. It is filled at most
     * once per data set and emptied by setMoments.
     */
    public final HashMap<String, String> commentNames = new HashMap<String, String>();
    /** The same map as commentNames. */
    public final HashMap<String, String> itemCache = commentNames;
    /**
     * Makes sure commentNames is filled only once. It is reset together with the map.
     */
    public boolean userNamesLoaded = false;

    @Override
    public final void onBindViewHolder(BaseViewHolder holder, int position) {
        int typeId = getItemViewType(position);
        
        if (typeId == 0) {
            MomentsHeaderViewHolder headerViewHolder = (MomentsHeaderViewHolder) holder;
            String displayName = user != null ? user.getDisplayName() : "";
            // The shown id prefers oldChatId and falls back to phone. With no user, both the name
            // and the id label are blank.
            String phone = user != null ? user.oldChatId : "";
            if (TextUtils.isEmpty(phone) && user != null) { phone = user.phone; }

            headerViewHolder.name.setText(displayName);
            View rowView = holder.itemView;
            if (TextUtils.isEmpty(phone)) { headerViewHolder.phone.setText(""); }
            else { headerViewHolder.phone.setText(rowView.getContext().getString(R.string.label_phone_display, phone)); }
            
            // A default avatar and a colour cover are set before displayImage is asked for the
            // user's pictures.
            headerViewHolder.avatar.setImageResource(R.drawable.default_user);
            headerViewHolder.cover.setImageDrawable(new ColorDrawable(ApiClient.getCoverColor(rowView.getContext())));
            ImageUtils.displayImage(headerViewHolder.avatar, (user != null ? user.headUrl : null));
            ImageUtils.displayImage(headerViewHolder.cover, (user != null ? user.coverUrl : null));

            int visibility = actionsVisible ? View.VISIBLE : View.GONE;
            headerViewHolder.publishButton.setVisibility(visibility);
            headerViewHolder.changeCoverButton.setVisibility(visibility);
            headerViewHolder.refreshButton.setVisibility(visibility);

            // Listeners are cleared when the buttons are hidden, because a recycled holder may
            // still carry listeners from an earlier bind.
            if (actionsVisible) {
                headerViewHolder.publishButton.setOnClickListener(new MomentClickListener(this, 1));
                headerViewHolder.changeCoverButton.setOnClickListener(new MomentClickListener(this, 2));
                headerViewHolder.refreshButton.setOnClickListener(new MomentClickListener(this, 3));
            } else {
                headerViewHolder.publishButton.setOnClickListener(null);
                headerViewHolder.changeCoverButton.setOnClickListener(null);
                headerViewHolder.refreshButton.setOnClickListener(null);
            }
            return;

        } else if (typeId == 2) {
            MomentsLoadMoreViewHolder loadMoreViewHolder = (MomentsLoadMoreViewHolder) holder;
            // The footer can be tapped only when more data exists and no load is running. Its text
            // shows loading first, then load more, otherwise no more. For example, hasMore true
            // and loading true gives a disabled row showing loading.
            loadMoreViewHolder.itemView.setEnabled(hasMore && !loading);
            
            int textRes = loading ? R.string.moments_loading : hasMore ? R.string.moments_load_more : R.string.moments_no_more;
            loadMoreViewHolder.loadMoreView.setText(textRes);
            // The mode 0 listener is attached on every bind, but a disabled item view does not
            // deliver the tap.
            loadMoreViewHolder.itemView.setOnClickListener(new MomentClickListener(this, 0));
            return;

        } else {
            // Position 1 maps to moments index 0, because the header takes position 0.
            int momentIndex = position - 1;
            Moment moment = moments.get(momentIndex);
            MomentViewHolder momentViewHolder = (MomentViewHolder) holder;
            
            String displayName = moment.displayName;
            String avatarUrl = moment.avatarUrl;
            String userTel = moment.userTel;
            
            // A linked user profile overrides the stored name and avatar. Its phone replaces
            // userTel only when it is non-empty.
            if (moment.user != null) {
                displayName = moment.user.getDisplayName();
                avatarUrl = moment.user.headUrl;
                if (!TextUtils.isEmpty(moment.user.phone)) { userTel = moment.user.phone; }
            }
            
            String safeName = displayName != null ? displayName : "";
            momentViewHolder.name.setText(safeName);
            
            String timeText = DateFormatUtils.formatTimestamp(moment.createdAt);
            String safeTime = timeText != null ? timeText : "";
            momentViewHolder.time.setText(safeTime);
            
            String contentText = moment.content != null ? moment.content : "";
            momentViewHolder.content.setText(contentText);
            
            momentViewHolder.avatar.setImageResource(R.drawable.default_user);
            ImageUtils.displayImage(momentViewHolder.avatar, avatarUrl);
            
            // Both the avatar and the name open the author by phone, using modes 1 and 2.
            momentViewHolder.avatar.setOnClickListener(new ImageOrUserClickListener(1, userTel));
            momentViewHolder.name.setOnClickListener(new ImageOrUserClickListener(2, userTel));

            ArrayList<String> imageUrls = moment.imageUrls;
            GridLayout imageGrid = momentViewHolder.images;
            // The grid is emptied first because holders are reused; otherwise images from an
            // earlier moment would stay.
            imageGrid.removeAllViews();
            
            if (imageUrls == null || imageUrls.isEmpty()) {
                imageGrid.setVisibility(View.GONE);
            } else {
                imageGrid.setVisibility(View.VISIBLE);
                Context context = imageGrid.getContext();
                int imageSize = context.getResources().getDimensionPixelSize(R.dimen.moment_image_size);
                int imageSpacing = context.getResources().getDimensionPixelSize(R.dimen.space_xs);
                // At most nine images are shown. For example, 12 URLs give 9 views and 3 URLs give
                // 3.
                int maxCount = Math.min(imageUrls.size(), 9);
                
                for (int index = 0; index < maxCount; index++) {
                    String momentImageUrl = imageUrls.get(index);
                    ImageView boundImage = new ImageView(context);
                    boundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    
                    GridLayout.LayoutParams imageParams = new GridLayout.LayoutParams();
                    imageParams.width = imageSize;
                    imageParams.height = imageSize;
                    imageParams.setMargins(0, 0, imageSpacing, imageSpacing);
                    boundImage.setLayoutParams(imageParams);
                    boundImage.setImageResource(R.drawable.default_user);
                    
                    // A blank URL still takes a grid cell with the placeholder, but gets no image
                    // load and no click listener.
                    if (momentImageUrl != null && momentImageUrl.trim().length() > 0) {
                        ImageUtils.displayImage(boundImage, momentImageUrl);
                        boundImage.setOnClickListener(new AdapterClickListener(context, momentImageUrl, 11));
                    }
                    imageGrid.addView(boundImage);
                }
            }

            // The moment counts as liked only when currentUserId is non-blank and appears in the
            // likes list.
            boolean userLiked = false;
            if (currentUserId != null && currentUserId.trim().length() != 0) {
                for (String likeValue : moment.likes) {
                    if (currentUserId.equals(likeValue)) {
                        userLiked = true;
                        break;
                    }
                }
            }
            
            int likeStringRes = userLiked ? R.string.moments_unlike : R.string.moments_like;
            momentViewHolder.likeButton.setText(likeStringRes);
            // The listener gets the current liked state, so one tap toggles between like and
            // unlike.
            momentViewHolder.likeButton.setOnClickListener(new LikeClickListener(this, moment, userLiked));
            
            ItemLongClickListener listener = null;
            // A long press is offered only on the current user's own moments and only when a
            // callback is set. The check uses moment.userTel, not the linked profile's phone.
            // Otherwise the listener is cleared with null.
            if (this.longClickCallback != null && currentUserId != null && currentUserId.equals(moment.userTel)) {
                listener = new ItemLongClickListener(this, moment, 3);
            }
            momentViewHolder.itemView.setOnLongClickListener(listener);
            
            AdapterClickListener commentListener = new AdapterClickListener(this, moment, 10);
            momentViewHolder.commentButton.setOnClickListener(commentListener);

            TextView likeLabel = momentViewHolder.likeCount;
            ArrayList likeList = moment.likes;
            if (likeList == null || likeList.isEmpty()) {
                likeLabel.setVisibility(View.GONE);
            } else {
                likeLabel.setVisibility(View.VISIBLE);
                likeLabel.setText(momentViewHolder.itemView.getContext().getString(R.string.moments_like_count, likeList.size()));
            }
            
            LinearLayout commentLayout = momentViewHolder.comments;
            commentLayout.removeAllViews();
            ArrayList<Comment> commentList = moment.comments;
            
            if (commentList == null || commentList.isEmpty()) {
                commentLayout.setVisibility(View.GONE);
            } else {
                commentLayout.setVisibility(View.VISIBLE);
                Context context = momentViewHolder.itemView.getContext();
                // Each comment line uses 12sp text in the secondary colour.
                int textSize = 12;
                int textColor = context.getResources().getColor(R.color.colorTextSecondary);
                
                // Null comments are skipped, so the layout may hold fewer lines than the list has
                // entries.
                for (Comment comment : commentList) {
                    if (comment == null) { continue; }
                    TextView commentView = new TextView(context);
                    commentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                    commentView.setTextColor(textColor);
                    
                    // Author names are looked up in this order: the device contact name for the
                    // phone, then the comment user's userName, then its oldChatId, then the cached
                    // friend and contact map, and finally a placeholder string.
                    String resolvedName = null;
                    String commentUserTel = comment.userTel;
                    if (!TextUtils.isEmpty(commentUserTel)) {
                        resolvedName = ApiClient.findContactName(context, commentUserTel);
                    }
                    
                    if (TextUtils.isEmpty(resolvedName)) {
                        if (comment.user != null) {
                            if (!TextUtils.isEmpty(comment.user.userName)) { resolvedName = comment.user.userName; }
                            else if (!TextUtils.isEmpty(comment.user.oldChatId)) { resolvedName = comment.user.oldChatId; }
                            else { resolvedName = ""; }
                        }
                        if (TextUtils.isEmpty(resolvedName)) {
                            if (!TextUtils.isEmpty(commentUserTel)) {
                                // Name lookup tables are filled once per data set
                                if (!userNamesLoaded) {
                                    userNamesLoaded = true;
                                    // Friends are added before contacts, and existing keys are
                                    // never overwritten. A phone found in both lists therefore
                                    // keeps the friend's name.
                                    addUserNames(ApiClient.getCachedFriends(context));
                                    addUserNames(ApiClient.getCachedContacts(context));
                                }
                                resolvedName = commentNames.get(commentUserTel);
                                if (TextUtils.isEmpty(resolvedName)) { resolvedName = context.getString(R.string.moments_comment_user_placeholder); }
                            } else {
                                resolvedName = context.getString(R.string.moments_comment_user_placeholder);
                            }
                        }
                    }
                    
                    String content = comment.content != null ? comment.content : "";
                    // Each line reads name, colon, space and content. A null content gives "Name:
                    // ".
                    commentView.setText(resolvedName + ": " + content);
                    commentLayout.addView(commentView);
                }
            }
        }
    }

    /**
     * Adds a phone-to-name entry for each profile that has a phone, preferring userName over
     * oldChatId. Profiles with neither are skipped, and a phone already in the map keeps its first
     * name.
     */
    public final void addUserNames(ArrayList<UserProfile> users) {
        for (UserProfile userProfile : users) {
            if (userProfile != null && !TextUtils.isEmpty(userProfile.phone)) {
                if (!commentNames.containsKey(userProfile.phone)) {
                    String value;
                    if (!TextUtils.isEmpty(userProfile.userName)) { value = userProfile.userName; }
                    else if (!TextUtils.isEmpty(userProfile.oldChatId)) { value = userProfile.oldChatId; }
                    else { value = ""; }
                    
                    if (!TextUtils.isEmpty(value)) { commentNames.put(userProfile.phone, value); }
                }
            }
        }
    }

    /**
     * Replaces the whole list and marks loading as done. It also drops the name map, so the next
     * comment bind rebuilds it from the current caches.
     */
    public final void setMoments(List<Moment> momentsList, boolean hasMoreData) {
        moments.clear();
        moments.addAll(momentsList);
        this.hasMore = hasMoreData;
        this.loading = false;
        commentNames.clear();
        this.userNamesLoaded = false;
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        // Adds two rows for the header and footer, so an empty feed still has 2 rows.
        return moments.size() + 2;
    }

    @Override
    public final int getItemViewType(int position) {
        if (position == 0) { return 0; }
        // This is checked after position 0, so with no moments, position 1 is the footer: the
        // count is 2, and 2 minus 1 is 1.
        if (position == getItemCount() - 1) { return 2; }
        return 1; // CONTENT_TYPE
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(RecyclerView parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        
        if (viewType == 0) {
            View headerView = inflater.inflate(R.layout.item_moments_header, parent, false);
            return new MomentsHeaderViewHolder(headerView);
            
        } else if (viewType == 2) {
            View footerView = inflater.inflate(R.layout.item_moments_footer, parent, false);
            return new MomentsLoadMoreViewHolder(footerView);
            
        } else {
            View momentView = inflater.inflate(R.layout.item_moment, parent, false);
            return new MomentViewHolder(momentView);
        }
    }

    /**
     * Only the footer row, at the last position, is refreshed, because the loading flag shows only
     * there.
     */
    public final void setLoading(boolean loadingState) {
        this.loading = loadingState;
        notifyItemChanged(getItemCount() - 1);
    }

    /**
     * Finds the first moment with the same id, replaces it and refreshes position index+1 to skip
     * the header. A null moment, a null id or no match changes nothing.
     */
    public final void updateMoment(Moment updatedMoment) {
        if (updatedMoment != null && updatedMoment.id != null) {
            for (int index = 0; index < moments.size(); index++) {
                Moment currentMoment = moments.get(index);
                if (updatedMoment.id.equals(currentMoment.id)) {
                    moments.set(index, updatedMoment);
                    notifyItemChanged(index + 1);
                    return;
                }
            }
        }
    }
}
