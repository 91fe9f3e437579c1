/*
 * Turns a list of ChatMessage objects into RecyclerView rows and draws each row. rebuildItems
 * expands the messages into display rows: an optional load-more row at the top, a time divider
 * wherever five minutes or more pass between messages, notice rows for recalls and group notices,
 * and plain message rows. onBindViewHolder first resets a recycled holder, then fills it by
 * message type (image, emoji, video, voice, call, file, red packet, or text with a reply quote and
 * @mention colouring), and finally sets send status, avatar, group sender name and highlight.
 * Pending outgoing messages show a sending indicator only after one second, through delayed tasks
 * on a main-thread handler that are keyed per message and removed by cancelDelayedUpdate. Voice
 * playback state is shared between binding and stopVoice, and showActionMenu collects the actions
 * a message allows, which performAction then runs.
 */
package app.adapter;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;
import com.lanvonia.oldchat.ui.widget.GifImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import app.recycler.BaseRecyclerAdapter;
import app.recycler.BaseViewHolder;

import org.json.JSONObject;

import api.ApiClient;
import app.net.AsyncJob;
import app.compat.CompositeHelper;
import app.chat.model.ChatMessage;
import app.actions.ChatCallbacks;
import app.actions.MediaTask;
import app.actions.MessageUpdateCallback;
import app.actions.RedPacketClickHandler;
import app.actions.DialogConfirmListener;
import app.actions.ActivityClickListener;
import app.font.request.DialogWrapper;
import app.emoji.images.ImageFiles;
import app.emoji.images.ImageUtils;
import util.ReplyInfo;
import app.emoji.images.DateFormatUtils;

/**
 * Binding and the position lookups read only items, so a change to messages shows on screen only
 * after rebuildItems or addMessage has updated items to match.
 */
public final class MessageAdapter extends BaseRecyclerAdapter {
    /**
     * Five minutes in milliseconds (300000). A time divider goes before a message whose timestamp
     * is at least this far after the previous message's, so a gap of exactly 300000 ms still gets
     * a divider.
     */
    private static final long GROUP_TIME_GAP_MS = 5 * 60 * 1000L;
    /**
     * Messages of this type, like those of type "revoke", are drawn as notice rows (row type 4),
     * and their content is shown as is.
     */
    private static final String MESSAGE_TYPE_GROUP_NOTICE = "group_notice";

    /**
     * Display rows (ChatListItem) are built from messages plus time dividers, load-more and
     * notice rows. Positions passed to RecyclerView index this list.
     */
    public final ArrayList items = new ArrayList();
    /**
     * Source messages in the order they are drawn. The divider test subtracts the previous
     * timestamp, so it only inserts dividers inside the list when timestamps increase down the
     * list.
     */
    public final ArrayList messages = new ArrayList();
    /**
     * When true, sender names appear above bubbles, owner badges can be added, and recall notices
     * name the member.
     */
    public boolean isGroup;
    /**
     * Compared with message.senderTel to decide whether the owner badge is appended to a sender
     * name.
     */
    public String groupOwnerId;
    /**
     * When true, rebuildItems puts a load-more row (type 3) at position 0.
     */
    public boolean hasMore;
    /**
     * Read at bind time: the load-more row shows the loading text and is disabled while this is
     * true, so the row must be bound again after this changes.
     */
    public boolean loadingMore;
    /**
     * Names that are coloured when they follow '@' in text messages. setMentionNames fills this
     * set and drops empty names.
     */
    public final HashSet mentionNames = new HashSet();
    /**
     * serverId of the message drawn with the highlight background. A value of 0 or below
     * highlights nothing.
     */
    public long highlightMessageId;
    /**
     * The single voice animation being tracked, kept so stopVoice can stop it. startVoiceAnimation
     * replaces it.
     */
    public AnimationDrawable voiceAnimation;
    /**
     * Binding treats a non-null player, together with a matching path and sender side, as meaning
     * that a row's clip is playing.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Icon of the row that is playing now. stopVoice resets it to the static icon.
     */
    public ImageView playingVoiceView;
    public String playingVoicePath;
    /**
     * Together with playingVoicePath it identifies the playing clip, and it picks the icon set.
     * stopVoice does not clear this flag.
     */
    public boolean playingVoiceFromSelf;
    /**
     * Built on the main looper, so delayed status tasks run on the UI thread, where adapter notify
     * calls are allowed.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Delayed status tasks, keyed by a boxed Long pendingKey (the local id, or the timestamp when
     * the id is 0). Binding posts at most one task per key, and cancelDelayedUpdate removes both
     * the map entry and the handler callback.
     */
    public final HashMap pendingRunnables = new HashMap();
    /** The same map as pendingRunnables. */
    public final HashMap playbackTasks = pendingRunnables;
    /** The same handler as handler. */
    public final Handler playbackHandler = handler;
    /**
     * Host whose activity carries out reply and recall. While this is null, the reply and recall
     * actions are left out of the menu.
     */
    public ChatCallbacks chatHost;
    /**
     * Allows recall to be offered on other members' group messages as well as on one's own.
     */
    public boolean allowRecall;
    public RedPacketClickHandler loadMoreListener;
    public RedPacketClickHandler redPacketListener;
    public RedPacketClickHandler resendListener;
    /**
     * Quote rows are made tappable only while this is set.
     */
    public RedPacketClickHandler quoteClickListener;
    public RedPacketClickHandler mentionListener;

    public MessageAdapter() {
    }

    /**
     * Gives the view a square size of 64 dp for emoji or 160 dp otherwise, converted by screen
     * density: at density 2.0 that is 128 or 320 px. The view must already have layout params,
     * which are edited in place and then set again so the change takes effect.
     */
    public static void setThumbnailSize(ImageView imageView, boolean isEmoji) {
        int sizePx = (int) ((isEmoji ? 64 : 160) * imageView.getResources().getDisplayMetrics().density);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = sizePx;
        layoutParams.height = sizePx;
        imageView.setLayoutParams(layoutParams);
    }

    /**
     * Appends one message to both lists and notifies only the new rows instead of rebuilding
     * everything. The row added here is always a plain message row (type -1); notice rows come
     * only from rebuildItems.
     */
    public final void addMessage(ChatMessage message) {
        messages.add(message);

        ArrayList list = items;
        int oldSize = list.size();
        // Walks back past divider and load-more rows to the last message that has a positive
        // timestamp. The value stays 0 when there is no such message.
        long previousTimestamp = 0L;
        for (int i = list.size() - 1; i >= 0; i--) {
            ChatListItem item = (ChatListItem) list.get(i);
            if (item.type == 2 || item.type == 3) {
                continue;
            }
            ChatMessage itemMessage = item.message;
            if (itemMessage == null) {
                continue;
            }
            // A row with a timestamp of 0 or below does not stop the walk, so an earlier dated
            // message is used instead.
            previousTimestamp = itemMessage.timestamp;
            if (previousTimestamp > 0L) {
                break;
            }
        }

        long timestamp = message.timestamp;
        // Example: previous message at 10:00:00 and new one at 10:04:59 is a gap of 299000 ms, so
        // no divider; at 10:05:00 the gap is 300000 ms and a divider is added. The first dated
        // message always gets a divider, and a message with timestamp 0 never does.
        if (timestamp > 0L && (previousTimestamp <= 0L || timestamp - previousTimestamp >= GROUP_TIME_GAP_MS)) {
            list.add(new ChatListItem(2, null, DateFormatUtils.formatTimestamp(timestamp)));
        }
        list.add(new ChatListItem(-1, message, ""));

        // One or two rows were appended, depending on the divider. Notifying just that range
        // leaves the existing rows and their positions untouched.
        int insertedCount = list.size() - oldSize;
        notifyItemRangeInserted(oldSize, insertedCount);
    }

    @Override
    public final int getItemCount() {
        // Counts display rows, so dividers, the load-more row and notice rows are all included.
        return items.size();
    }

    @Override
    public final int getItemViewType(int position) {
        // Rows of type 2 (time), 3 (load more) and 4 (notice) keep their own view types. Every
        // other row is a message row, which must carry a non-null message and becomes 1 for own
        // messages (right layout) or 0 for others (left layout).
        ChatListItem item = (ChatListItem) items.get(position);
        if (item.type == 2) {
            return 2;
        }
        if (item.type == 3) {
            return 3;
        }
        if (item.type == 4) {
            return 4;
        }
        return item.message.self ? 1 : 0;
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(RecyclerView parent, int viewType) {
        // The view type chooses both the layout and the holder class. onBindViewHolder tells rows
        // apart by holder class, so the two methods must stay in step.
        if (viewType == 2) {
            return new ChatTimeViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_time, parent, false));
        }
        if (viewType == 3) {
            return new LoadMoreViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_load_more, parent, false));
        }
        if (viewType == 4) {
            return new ChatNoticeViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_notice, parent, false));
        }
        int layoutRes = viewType == 1 ? R.layout.item_message_right : R.layout.item_message_left;
        return new MessageViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false));
    }

    @Override
    public final void onBindViewHolder(BaseViewHolder holder, int position) {
        // Every holder must be a BaseChatViewHolder; the cast fails for any other holder.
        BaseChatViewHolder baseHolder = (BaseChatViewHolder) holder;
        ChatListItem item = (ChatListItem) items.get(position);
        if (baseHolder instanceof ChatTimeViewHolder) {
            ((ChatTimeViewHolder) baseHolder).timeTextView.setText(item.text);
            return;
        }
        if (baseHolder instanceof LoadMoreViewHolder) {
            LoadMoreViewHolder loadHolder = (LoadMoreViewHolder) baseHolder;
            // The text and enabled state follow loadingMore at bind time, and the click listener
            // is created again on each bind.
            loadHolder.loadMoreText.setText(
                    loadingMore ? R.string.chat_load_more_loading : R.string.chat_load_more);
            loadHolder.itemView.setEnabled(!loadingMore);
            loadHolder.itemView.setOnClickListener(new ActivityClickListener(13, this));
            return;
        }
        if (baseHolder instanceof ChatNoticeViewHolder) {
            ChatNoticeViewHolder noticeHolder = (ChatNoticeViewHolder) baseHolder;
            Context context = baseHolder.itemView.getContext();
            ChatMessage noticeMessage = item.message;
            String noticeText = "";
            // With no context or no message the notice stays empty. Group notices show their
            // content. Any other notice is read as a recall: own messages use
            // message_recalled_self; group messages from others use message_recalled_member with
            // senderName, or senderTel when the name is empty, and fall back to
            // message_recalled_other when both are empty; one-to-one messages use
            // message_recalled_other.
            if (context != null && noticeMessage != null) {
                if (MESSAGE_TYPE_GROUP_NOTICE.equals(noticeMessage.messageType)) {
                    if (noticeMessage.content != null) {
                        noticeText = noticeMessage.content;
                    }
                } else if (noticeMessage.self) {
                    noticeText = context.getString(R.string.message_recalled_self);
                } else if (isGroup) {
                    String name = TextUtils.isEmpty(noticeMessage.senderName)
                            ? noticeMessage.senderTel : noticeMessage.senderName;
                    if (!TextUtils.isEmpty(name)) {
                        noticeText = context.getString(R.string.message_recalled_member, name);
                    } else {
                        noticeText = context.getString(R.string.message_recalled_other);
                    }
                } else {
                    noticeText = context.getString(R.string.message_recalled_other);
                }
            }
            noticeHolder.noticeTextView.setText(noticeText);
            return;
        }
        MessageViewHolder messageHolder = (MessageViewHolder) baseHolder;
        ChatMessage message = item.message;
        // Null content becomes "" and a null type is treated as "text", so the final else branch
        // handles both plain text and any unknown type.
        String content = message.content != null ? message.content : "";
        CharSequence displayText = content;
        String messageType = message.messageType != null ? message.messageType : "text";
        // Holders are recycled, so every visibility, colour, compound drawable and listener that a
        // branch below might set is first reset here, and each branch then shows only what its
        // type needs. A new branch must undo anything it changes that is not reset here.
        messageHolder.textView.setVisibility(View.GONE);
        messageHolder.textView.setTextColor(messageHolder.textView.getResources().getColor(R.color.colorTextPrimary));
        messageHolder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        messageHolder.textView.setCompoundDrawablePadding(0);
        if (messageHolder.mediaContainer != null) {
            messageHolder.mediaContainer.setVisibility(View.GONE);
        }
        messageHolder.imageView.setVisibility(View.GONE);
        if (messageHolder.videoPlayView != null) {
            messageHolder.videoPlayView.setVisibility(View.GONE);
        }
        messageHolder.voiceView.setVisibility(View.GONE);
        if (messageHolder.fileView != null) {
            messageHolder.fileView.setVisibility(View.GONE);
        }
        if (messageHolder.replyView != null) {
            messageHolder.replyView.setVisibility(View.GONE);
            messageHolder.replyView.setOnClickListener(null);
        }
        messageHolder.textView.setOnClickListener(null);
        messageHolder.textView.setOnLongClickListener(null);
        messageHolder.imageView.setOnLongClickListener(null);
        messageHolder.voiceView.setOnLongClickListener(null);
        if (messageHolder.fileView != null) {
            messageHolder.fileView.setOnClickListener(null);
            messageHolder.fileView.setOnLongClickListener(null);
        }
        messageHolder.bubbleView.setOnLongClickListener(null);
        int bubbleResId;
        // The sender side picks the bubble drawable, and the voice and red-packet types then swap
        // in their own drawables.
        if (message.self) {
            bubbleResId = R.drawable.bg_bubble_out;
        } else {
            bubbleResId = R.drawable.bg_bubble_in;
        }
        if ("voice".equals(messageType)) {
            bubbleResId = message.self ? R.drawable.bg_voice_out : R.drawable.bg_voice_in;
        } else if ("red_packet".equals(messageType)) {
            bubbleResId = message.self ? R.drawable.bg_red_packet_out : R.drawable.bg_red_packet_in;
        }
        int bubblePadding;
        // Voice bubbles use the small spacing and all other types the medium spacing, on all four
        // sides.
        if ("voice".equals(messageType)) {
            bubblePadding = messageHolder.spaceSmall;
        } else {
            bubblePadding = messageHolder.spaceMedium;
        }
        messageHolder.bubbleView.setBackgroundResource(bubbleResId);
        messageHolder.bubbleView.setPadding(bubblePadding, bubblePadding, bubblePadding, bubblePadding);
        // Own bubbles, except red packets, are tinted with the theme colour blended by
        // ApiClient.blendColor toward black in dark mode (weight 0.65) or toward white otherwise
        // (weight 0.78). The dark_mode flag is read from the oldchat_settings preferences on every
        // bind.
        if (message.self && !"red_packet".equals(messageType)) {
            int themeColor = ApiClient.getThemeColor(baseHolder.itemView.getContext());
            android.content.SharedPreferences prefs = baseHolder.itemView.getContext().getSharedPreferences("oldchat_settings", Context.MODE_PRIVATE);
            boolean isDarkMode = prefs.getBoolean("dark_mode", false);
            float alpha;
            int baseColor;
            if (isDarkMode) {
                alpha = 0.65f;
                baseColor = Color.BLACK;
            } else {
                alpha = 0.78f;
                baseColor = Color.WHITE;
            }
            int bubbleColor = ApiClient.blendColor(alpha, themeColor, baseColor);
            View bubbleView = messageHolder.bubbleView;
            if (bubbleView != null) {
                android.graphics.drawable.Drawable background = bubbleView.getBackground();
                if (background != null) {
                    // mutate() gives this view its own drawable state, so recolouring does not
                    // change other bubbles loaded from the same resource. A GradientDrawable takes
                    // the colour directly; other drawables get an SRC_IN filter that keeps their
                    // shape and replaces their colour.
                    background = background.mutate();
                    if (background instanceof android.graphics.drawable.GradientDrawable) {
                        ((android.graphics.drawable.GradientDrawable) background).setColor(bubbleColor);
                    } else {
                        background.setColorFilter(bubbleColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    }
                    bubbleView.setBackgroundDrawable(background);
                }
            }
        }
        if ("image".equals(messageType) || "emoji".equals(messageType)) {
            // GIF urls in image or emoji messages are not drawn as pictures here. The text view
            // shows the text from extractDisplayText instead, or the emoji or image tag string
            // when that text is empty.
            if (isGifUrl(message.mediaUrl)) {
                messageHolder.imageView.setVisibility(View.GONE);
                messageHolder.textView.setVisibility(View.VISIBLE);
                String emojiText = ApiClient.extractDisplayText(content);
                if (TextUtils.isEmpty(emojiText)) {
                    emojiText = "emoji".equals(messageType)
                            ? baseHolder.itemView.getContext().getString(R.string.message_emoji_tag)
                            : baseHolder.itemView.getContext().getString(R.string.message_image_tag);
                }
                messageHolder.textView.setText(emojiText);
                messageHolder.textView.setOnLongClickListener(new MessageLongClickListener(this, message, 0));
                messageHolder.voiceView.setOnClickListener(null);
            } else {
                if (messageHolder.mediaContainer != null) {
                    messageHolder.mediaContainer.setVisibility(View.VISIBLE);
                }
                messageHolder.imageView.setVisibility(View.VISIBLE);
                // The size is set before loading so that the decode below can read the target size
                // from the layout params.
                setThumbnailSize(messageHolder.imageView, "emoji".equals(messageType));
                if ("emoji".equals(messageType)) {
                    messageHolder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                } else {
                    messageHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                // Cleared first so a recycled view does not show the previous message's picture
                // while the new one loads.
                messageHolder.imageView.setImageDrawable(null);
                if (messageHolder.videoPlayView != null) {
                    messageHolder.videoPlayView.setVisibility(View.GONE);
                }
                if ("emoji".equals(messageType)) {
                    ImageView emojiView = messageHolder.imageView;
                    if (emojiView != null) {
                        String emojiUrl = message.mediaUrl;
                        if (!TextUtils.isEmpty(emojiUrl)) {
                            emojiView.setTag(emojiUrl);
                            Context context = emojiView.getContext();
                            File cachedFile = null;
                            if (context != null) {
                                // A cache file that is missing or empty counts as not cached,
                                // which leads to the download path below.
                                cachedFile = ImageFiles.remoteCacheFile(context, emojiUrl);
                                if (cachedFile != null && (!cachedFile.exists() || cachedFile.length() <= 0L)) {
                                    cachedFile = null;
                                }
                            }
                            boolean gifEmoji = isGifUrl(emojiUrl);
                            boolean isGifView = emojiView instanceof GifImageView;
                            if (cachedFile != null) {
                                if (isGifView && gifEmoji) {
                                    GifImageView gifView = (GifImageView) emojiView;
                                    gifView.invalidate();
                                    gifView.setGifFile(cachedFile);
                                } else {
                                    if (isGifView) {
                                        ((GifImageView) emojiView).invalidate();
                                    }
                                    if (cachedFile.exists()) {
                                        // The target size comes from the layout params set by
                                        // setThumbnailSize. If they are missing or not positive
                                        // the screen size is used, and 256 px when even that is
                                        // not positive.
                                        ViewGroup.LayoutParams layoutParams = emojiView.getLayoutParams();
                                        int width;
                                        int height;
                                        if (layoutParams != null) {
                                            width = layoutParams.width;
                                            height = layoutParams.height;
                                        } else {
                                            width = 0;
                                            height = 0;
                                        }
                                        if (width <= 0 || height <= 0) {
                                            width = emojiView.getResources().getDisplayMetrics().widthPixels;
                                            height = emojiView.getResources().getDisplayMetrics().heightPixels;
                                        }
                                        if (width <= 0) {
                                            width = 256;
                                        }
                                        if (height <= 0) {
                                            height = 256;
                                        }
                                        Bitmap bitmap;
                                        if (!cachedFile.exists()) {
                                            bitmap = null;
                                        } else {
                                            // The first decode reads only the image bounds,
                                            // without pixels, so a sample size can be chosen
                                            // before the real decode.
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inJustDecodeBounds = true;
                                            BitmapFactory.decodeFile(cachedFile.getAbsolutePath(), options);
                                            int outHeight = options.outHeight;
                                            int outWidth = options.outWidth;
                                            int sampleSize;
                                            // Example with a 128 px target (64 dp at density 2)
                                            // and a 1000x800 file: both sides exceed 256, so
                                            // sampleSize goes to 2 (500x400, still above) and then
                                            // to 4 (250x200), where the loop stops. 250x200 is far
                                            // below the pixel cap, so the bitmap is decoded at
                                            // quarter size.
                                            if (width > 0 && height > 0 && outHeight > 0 && outWidth > 0) {
                                                // Halve until the image is at most twice the target size
                                                sampleSize = 1;
                                                while (outHeight / sampleSize > height * 2
                                                        || outWidth / sampleSize > width * 2) {
                                                    sampleSize *= 2;
                                                }
                                                // Keep the decoded bitmap under 12 million pixels
                                                while (outWidth > 0 && outHeight > 0 && sampleSize > 0
                                                        && outHeight / (long) sampleSize * (outWidth / (long) sampleSize)
                                                        > 12000000L) {
                                                    // The pixel product is computed in long so that
                                                    // large dimensions cannot overflow int. Each pass
                                                    // halves both sides again.
                                                    sampleSize *= 2;
                                                }
                                                if (sampleSize < 1) {
                                                    sampleSize = 1;
                                                }
                                            } else {
                                                // A failed bounds decode leaves the out sizes
                                                // non-positive, and then the full-size decode is
                                                // used.
                                                sampleSize = 1;
                                            }
                                            options.inSampleSize = sampleSize;
                                            options.inJustDecodeBounds = false;
                                            // RGB_565 uses two bytes per pixel instead of four and
                                            // drops alpha; inDither smooths the reduced colour
                                            // depth.
                                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                                            options.inDither = true;
                                            bitmap = BitmapFactory.decodeFile(cachedFile.getAbsolutePath(), options);
                                        }
                                        // A failed decode leaves the view blank, since it was
                                        // cleared above.
                                        if (bitmap != null) {
                                            emojiView.setImageBitmap(bitmap);
                                        }
                                    }
                                }
                            } else {
                                // Without a cache file, a GIF-capable view with a GIF url is
                                // cleared, while other views load the url through ImageUtils. In
                                // both cases a background download may then start.
                                if (isGifView && gifEmoji) {
                                    GifImageView gifView = (GifImageView) emojiView;
                                    gifView.invalidate();
                                    gifView.setTag(null);
                                    gifView.invalidate();
                                    gifView.setImageDrawable(null);
                                } else {
                                    if (isGifView) {
                                        ((GifImageView) emojiView).invalidate();
                                    }
                                    ImageUtils.displayImage(emojiView, emojiUrl);
                                }
                                if (context != null && !TextUtils.isEmpty(emojiUrl)) {
                                    // Start at most one download per emoji url
                                    boolean alreadyDownloading;
                                    // The contains check and the add happen together under
                                    // ImageFiles.LOCK, so two binds of the same url cannot both
                                    // find it missing and both start a job.
                                    synchronized (ImageFiles.LOCK) {
                                        alreadyDownloading = ImageFiles.activeDownloads.contains(emojiUrl);
                                        if (!alreadyDownloading) {
                                            ImageFiles.activeDownloads.add(emojiUrl);
                                        }
                                    }
                                    if (!alreadyDownloading) {
                                        // The job gets the application context rather than the
                                        // view's context.
                                        Context appContext = context.getApplicationContext();
                                        new AsyncJob(appContext, emojiUrl).execute(new Void[0]);
                                    }
                                }
                            }
                        }
                    }
                } else if (messageHolder.imageView instanceof GifImageView
                        && isGifUrl(message.mediaUrl)) {
                    GifImageView gifView = (GifImageView) messageHolder.imageView;
                    gifView.invalidate();
                    gifView.setTag(null);
                    gifView.invalidate();
                    gifView.setImageDrawable(null);
                } else {
                    if (messageHolder.imageView instanceof GifImageView) {
                        ((GifImageView) messageHolder.imageView).invalidate();
                    }
                    // Thumbnail choice: for images, a thumbnail url embedded in the content comes
                    // first, then one built from mediaUrl; emoji use only the built one. If both
                    // are empty, the full url is loaded instead.
                    String displayUrl;
                    if ("image".equals(messageType)) {
                        displayUrl = ApiClient.extractThumbnailUrl(content);
                    } else {
                        displayUrl = "";
                    }
                    if (TextUtils.isEmpty(displayUrl)) {
                        displayUrl = ApiClient.buildThumbnailUrl(message.mediaUrl);
                    }
                    String fallbackUrl = ApiClient.buildFullUrl(message.mediaUrl);
                    ImageUtils.displayImage(
                            messageHolder.imageView,
                            TextUtils.isEmpty(displayUrl) ? fallbackUrl : displayUrl);
                }
                // Images get ImageOrUserClickListener with the full url; emoji get no click
                // action. Each kind has its own long-press code.
                if ("image".equals(messageType)) {
                    String fullUrl = ApiClient.buildFullUrl(message.mediaUrl);
                    messageHolder.imageView.setOnClickListener(new ImageOrUserClickListener(0, fullUrl));
                    messageHolder.imageView.setOnLongClickListener(new MessageLongClickListener(this, message, 8));
                } else {
                    messageHolder.imageView.setOnClickListener(null);
                    messageHolder.imageView.setOnLongClickListener(new MessageLongClickListener(this, message, 9));
                }
                messageHolder.voiceView.setOnClickListener(null);
            }
        } else if ("video".equals(messageType)) {
            // The thumbnail url comes from the content or is built from mediaUrl. Without one, the
            // video appears as a tappable text tag; with one, the thumbnail is shown with the play
            // overlay, and the image and overlay share one click listener.
            String thumbnailUrl = ApiClient.extractThumbnailUrl(content);
            if (TextUtils.isEmpty(thumbnailUrl)) {
                thumbnailUrl = ApiClient.buildThumbnailUrl(message.mediaUrl);
            }
            View longClickTarget;
            MessageLongClickListener longClickListener;
            if (TextUtils.isEmpty(thumbnailUrl)) {
                messageHolder.textView.setVisibility(View.VISIBLE);
                messageHolder.textView.setText(baseHolder.itemView.getContext().getString(R.string.message_video_tag));
                messageHolder.textView.setOnClickListener(new MessageClickListener(this, message, 3));
                longClickTarget = messageHolder.textView;
                longClickListener = new MessageLongClickListener(this, message, 10);
            } else {
                if (messageHolder.mediaContainer != null) {
                    messageHolder.mediaContainer.setVisibility(View.VISIBLE);
                }
                messageHolder.imageView.setVisibility(View.VISIBLE);
                setThumbnailSize(messageHolder.imageView, false);
                messageHolder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                messageHolder.imageView.setImageDrawable(null);
                if (messageHolder.imageView instanceof GifImageView) {
                    ((GifImageView) messageHolder.imageView).invalidate();
                }
                ImageUtils.displayImage(messageHolder.imageView, thumbnailUrl);
                if (messageHolder.videoPlayView != null) {
                    messageHolder.videoPlayView.setVisibility(View.VISIBLE);
                }
                MessageClickListener playListener = new MessageClickListener(this, message, 4);
                messageHolder.imageView.setOnClickListener(playListener);
                if (messageHolder.videoPlayView != null) {
                    messageHolder.videoPlayView.setOnClickListener(playListener);
                }
                longClickTarget = messageHolder.imageView;
                longClickListener = new MessageLongClickListener(this, message, 11);
            }
            // Long-press goes to whichever view is visible, the text tag or the thumbnail.
            longClickTarget.setOnLongClickListener(longClickListener);
            messageHolder.voiceView.setOnClickListener(null);
        } else if ("voice".equals(messageType)) {
            messageHolder.voiceView.setVisibility(View.VISIBLE);
            ImageView voiceIcon = messageHolder.voiceIconView;
            String voicePath = message.mediaUrl;
            boolean self = message.self;
            if (voiceIcon != null) {
                // Because rows are recycled, the playing animation is restored only when the
                // player exists and both the path and the sender side match the clip now playing.
                // Otherwise the static icon is set, which also replaces any animation left on a
                // reused icon.
                if (mediaPlayer != null && voicePath != null && voicePath.equals(playingVoicePath)
                        && self == playingVoiceFromSelf) {
                    startVoiceAnimation(voiceIcon, self);
                } else {
                    voiceIcon.setImageResource(self ? R.drawable.chatto_voice_playing
                            : R.drawable.chatfrom_voice_playing);
                }
            }
            messageHolder.voiceView.setOnClickListener(new VoicePlayClickListener(this, message, messageHolder));
            messageHolder.voiceView.setOnLongClickListener(new MessageLongClickListener(this, message, 12));
            // Voice length in seconds is the first run of digits in the content
            String lengthText = message.content;
            int seconds = 0;
            // Example: content "12s" gives 12, and "a7b3" gives 7, because the loop stops at the
            // first non-digit after a digit. No digits, or a value of 0, gives 1 second.
            if (lengthText != null && lengthText.length() != 0) {
                boolean inDigits = false;
                for (int i = 0; i < lengthText.length(); i++) {
                    char ch = lengthText.charAt(i);
                    if (ch >= '0' && ch <= '9') {
                        seconds = seconds * 10 + (ch - '0');
                        inDigits = true;
                    } else if (inDigits) {
                        break;
                    }
                }
            }
            if (seconds <= 0) {
                seconds = 1;
            }
            TextView lengthView = messageHolder.voiceLengthView;
            if (lengthView != null) {
                lengthView.setText(baseHolder.itemView.getContext()
                        .getString(R.string.chat_voice_length_format, Integer.valueOf(seconds)));
            }
            View voiceView = messageHolder.voiceView;
            // Width grows 6 dp per second, up to 20 seconds, on a 72 dp base: 1 s gives 78 dp, 12
            // s gives 144 dp, and 20 s or more gives 192 dp. The 220 dp limit is applied before
            // converting by density.
            int widthDp = Math.min(seconds, 20) * 6 + 72;
            int widthPx = (int) ((widthDp > 220 ? 220 : widthDp) * voiceView.getResources().getDisplayMetrics().density);
            ViewGroup.LayoutParams layoutParams = voiceView.getLayoutParams();
            layoutParams.width = widthPx;
            voiceView.setLayoutParams(layoutParams);
        } else if ("call".equals(messageType)) {
            messageHolder.textView.setVisibility(View.VISIBLE);
            // Empty content falls back to the call tag. The phone icon sits to the right of the
            // text for own messages and to the left for others, with medium padding.
            CharSequence callText = TextUtils.isEmpty(displayText)
                    ? baseHolder.itemView.getContext().getString(R.string.message_call_tag) : displayText;
            messageHolder.textView.setText(callText);
            if (message.self) {
                messageHolder.textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_call, 0);
            } else {
                messageHolder.textView.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_menu_call, 0, 0, 0);
            }
            messageHolder.textView.setCompoundDrawablePadding(messageHolder.spaceMedium);
            messageHolder.textView.setOnLongClickListener(new MessageLongClickListener(this, message, 1));
            messageHolder.voiceView.setOnClickListener(null);
            messageHolder.imageView.setOnClickListener(null);
        } else if ("file".equals(messageType)) {
            if (messageHolder.fileView != null) {
                messageHolder.fileView.setVisibility(View.VISIBLE);
                Context context = baseHolder.itemView.getContext();
                // The name is extracted from the content with the file tag as the fallback, and a
                // literal label is used when there is no context. message_file_unknown is used
                // when the result is empty. Nothing is shown if the layout has no file view.
                String fileName = ApiClient.extractFileName(message.content,
                        context == null ? "\u3010\u6587\u4ef6\u3011"
                        : context.getString(R.string.message_file_tag));
                if (TextUtils.isEmpty(fileName)) {
                    fileName = context != null ? context.getString(R.string.message_file_unknown) : "";
                }
                if (messageHolder.fileNameView != null) {
                    messageHolder.fileNameView.setText(fileName);
                }
                if (messageHolder.fileHintView != null) {
                    // The hint text takes the theme colour.
                    messageHolder.fileHintView.setTextColor(ApiClient.getThemeColor(baseHolder.itemView.getContext()));
                }
                messageHolder.fileView.setOnClickListener(new MessageClickListener(this, message, 0));
                messageHolder.fileView.setOnLongClickListener(new MessageLongClickListener(this, message, 2));
            }
            messageHolder.voiceView.setOnClickListener(null);
            messageHolder.imageView.setOnClickListener(null);
        } else if ("red_packet".equals(messageType)) {
            messageHolder.textView.setVisibility(View.VISIBLE);
            // White text on the red-packet bubble, which was chosen above and is left untinted.
            messageHolder.textView.setTextColor(messageHolder.textView.getResources().getColor(android.R.color.white));
            Context context = baseHolder.itemView.getContext();
            String packetText = "";
            if (context != null) {
                String packetTag = context.getString(R.string.message_red_packet_tag);
                // Empty content shows the tag alone. Otherwise the content is read as JSON, and if
                // parsing fails the defaults stay, leaving only the tag. Example:
                // {"title":"Hi","total_amount":100,"total_count":5} gives the tag, " Hi", the
                // amount text for 100 and the count text for 5. The count is added only when the
                // amount is positive and the count is above 1.
                if (TextUtils.isEmpty(message.content)) {
                    packetText = packetTag;
                } else {
                    String title = "";
                    int totalAmount = 0;
                    int totalCount = 0;
                    try {
                        JSONObject json = new JSONObject(message.content);
                        title = json.optString("title");
                        totalAmount = json.optInt("total_amount", 0);
                        totalCount = json.optInt("total_count", 0);
                    } catch (Exception ignored) {
                    }
                    StringBuilder builder = new StringBuilder(packetTag);
                    if (!TextUtils.isEmpty(title)) {
                        builder.append(" ");
                        builder.append(title);
                    }
                    if (totalAmount > 0) {
                        builder.append(" ");
                        builder.append(context.getString(R.string.message_red_packet_amount,
                                Integer.valueOf(totalAmount)));
                        if (totalCount > 1) {
                            builder.append(" ");
                            builder.append(context.getString(R.string.message_red_packet_count,
                                    Integer.valueOf(totalCount)));
                        }
                    }
                    packetText = builder.toString();
                }
            }
            messageHolder.textView.setText(packetText);
            messageHolder.textView.setOnClickListener(new MessageClickListener(this, message, 1));
            messageHolder.textView.setOnLongClickListener(new MessageLongClickListener(this, message, 3));
            // The picture url is mediaUrl when that is set, otherwise image_url from the JSON
            // content. With neither, the image and its container stay hidden.
            String packetImageUrl = "";
            if (!TextUtils.isEmpty(message.mediaUrl)) {
                packetImageUrl = message.mediaUrl;
            } else if (!TextUtils.isEmpty(message.content)) {
                try {
                    packetImageUrl = new JSONObject(message.content).optString("image_url");
                } catch (Exception ignored) {
                }
            }
            if (!TextUtils.isEmpty(packetImageUrl)) {
                if (messageHolder.mediaContainer != null) {
                    messageHolder.mediaContainer.setVisibility(View.VISIBLE);
                }
                messageHolder.imageView.setVisibility(View.VISIBLE);
                setThumbnailSize(messageHolder.imageView, false);
                ImageUtils.displayImage(messageHolder.imageView, packetImageUrl);
                if (messageHolder.videoPlayView != null) {
                    messageHolder.videoPlayView.setVisibility(View.GONE);
                }
                messageHolder.imageView.setOnClickListener(new MessageClickListener(this, message, 2));
                messageHolder.imageView.setOnLongClickListener(new MessageLongClickListener(this, message, 4));
            } else {
                messageHolder.imageView.setVisibility(View.GONE);
                if (messageHolder.mediaContainer != null) {
                    messageHolder.mediaContainer.setVisibility(View.GONE);
                }
                if (messageHolder.imageView instanceof GifImageView) {
                    ((GifImageView) messageHolder.imageView).invalidate();
                }
            }
            messageHolder.voiceView.setOnClickListener(null);
        } else {
            messageHolder.textView.setVisibility(View.VISIBLE);
            // When parseReply finds a body, only that body is shown in the bubble, and the quoted
            // part goes to the reply row below.
            ReplyInfo reply = ApiClient.parseReply(content);
            if (reply != null && reply.body != null) {
                content = reply.body;
                displayText = content;
            }
            TextView textView = messageHolder.textView;
            Context context = textView.getContext();
            if (context != null && !TextUtils.isEmpty(displayText)) {
                HashSet names = mentionNames;
                // The scan runs only when there are known names and the text contains an '@'.
                // Spans are placed on displayText using indexes from content, which hold the same
                // string at this point.
                if (!names.isEmpty() && content.indexOf('@') >= 0) {
                    // Color every "@name" whose name is a known member
                    SpannableString spannable = new SpannableString(displayText);
                    int mentionColor = android.support.v4.content.ContextCompat.getColor(context, R.color.colorMention);
                    int length = content.length();
                    int end = 0;
                    // Example with names {Ann} and text "hi @Ann and @Bob": '@' is at 3 and the
                    // name runs to the space at 7; "Ann" is known, so 3..7 ("@Ann") is coloured.
                    // The next '@' at 12 gives "Bob", which is not known, and end reaches the
                    // length. A name ends only at whitespace, so "@Ann," yields "Ann," and no
                    // match. An '@' as the last character stops the scan.
                    while (end < length) {
                        int atIndex = content.indexOf('@', end);
                        if (atIndex < 0 || atIndex >= length - 1) {
                            break;
                        }
                        int nameStart = atIndex + 1;
                        for (end = nameStart; end < length && !Character.isWhitespace(content.charAt(end)); end++) {
                        }
                        if (end > nameStart && names.contains(content.substring(nameStart, end))) {
                            spannable.setSpan(new ForegroundColorSpan(mentionColor), atIndex, end,
                                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    displayText = spannable;
                }
            }
            textView.setText(displayText);
            messageHolder.textView.setOnLongClickListener(new MessageLongClickListener(this, message, 5));
            messageHolder.voiceView.setOnClickListener(null);
            messageHolder.imageView.setOnClickListener(null);
            View replyView = messageHolder.replyView;
            if (replyView != null) {
                TextView replyTextView = messageHolder.replyTextView;
                if (replyTextView != null) {
                    if (reply != null && !TextUtils.isEmpty(reply.quotedText)) {
                        String quotedText = reply.quotedText;
                        // The preview is "sender: quote" when the quote carries a sender name,
                        // otherwise the quote alone, passed through formatReplyPreview.
                        replyTextView.setText(ApiClient.formatReplyPreview(!TextUtils.isEmpty(reply.senderName)
                                ? reply.senderName + ": " + quotedText : quotedText));
                        View replyBarView = messageHolder.replyBarView;
                        if (replyBarView != null) {
                            // The bar beside the quote takes the theme colour.
                            replyBarView.setBackgroundColor(ApiClient.getThemeColor(replyBarView.getContext()));
                        }
                        replyView.setVisibility(View.VISIBLE);
                        // The quote is tappable only when it refers to a real message id and a
                        // quoteClickListener is set.
                        replyView.setOnClickListener(reply.messageId > 0L && quoteClickListener != null
                                ? new AdapterClickListener(this, reply, 9) : null);
                    } else {
                        replyView.setVisibility(View.GONE);
                    }
                }
            }
        }
        // The whole bubble answers long-press too, on top of the listener on the type-specific
        // view.
        messageHolder.bubbleView.setOnLongClickListener(new MessageLongClickListener(this, message, 6));
        // Only some layouts have status views. The failed view's click is cleared first so that a
        // recycled row cannot act on the wrong message.
        if (messageHolder.statusView != null) {
            if (messageHolder.failedView != null) {
                messageHolder.failedView.setOnClickListener(null);
            }
            if (message.self) {
                long rowId = message.id;
                // Delayed tasks are keyed by the local id, or by the timestamp when there is no
                // local id yet. A key of 0 is never scheduled.
                long pendingKey;
                if (rowId != 0L) {
                    pendingKey = rowId;
                } else {
                    pendingKey = message.timestamp;
                }
                // Any status other than pending cancels a task that is still waiting, so no
                // delayed task is left for a message that is no longer pending.
                if (message.status != 0) {
                    cancelDelayedUpdate(pendingKey);
                }
                if (message.status == 0) {
                    long now = System.currentTimeMillis();
                    long elapsed = now - message.timestamp;
                    // Example: a message stamped 400 ms ago hides the status row and posts a task
                    // to run 600 ms later; a message stamped 1500 ms ago shows the sending view at
                    // once.
                    if (elapsed >= 1000L) {
                        cancelDelayedUpdate(pendingKey);
                        messageHolder.statusView.setVisibility(View.VISIBLE);
                        if (messageHolder.sendingView != null) {
                            messageHolder.sendingView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Show the sending indicator only once a message has been pending for a second
                        messageHolder.statusView.setVisibility(View.GONE);
                        long delay = 1000L - elapsed;
                        // containsKey boxes pendingKey to Long, which matches the Long keys used
                        // by put and by remove in cancelDelayedUpdate. Repeated binds within the
                        // first second therefore post only one task.
                        if (pendingKey != 0L && !pendingRunnables.containsKey(pendingKey)) {
                            long safeDelay = Math.max(0L, delay);
                            Runnable task = new RemoveEntryTask(this, pendingKey);
                            pendingRunnables.put(pendingKey, task);
                            handler.postDelayed(task, safeDelay);
                        }
                    }
                    if (messageHolder.failedView != null) {
                        messageHolder.failedView.setVisibility(View.GONE);
                    }
                } else if (message.status == 2) {
                    messageHolder.statusView.setVisibility(View.VISIBLE);
                    if (messageHolder.sendingView != null) {
                        messageHolder.sendingView.setVisibility(View.GONE);
                    }
                    if (messageHolder.failedView != null) {
                        messageHolder.failedView.setVisibility(View.VISIBLE);
                        messageHolder.failedView.setOnClickListener(new MessageClickListener(this, message, 5));
                    }
                } else {
                    messageHolder.statusView.setVisibility(View.GONE);
                }
            } else {
                messageHolder.statusView.setVisibility(View.GONE);
            }
        }
        // The default avatar is set before loading so that a recycled row does not show the
        // previous sender while the new one loads.
        messageHolder.avatarView.setImageResource(R.drawable.default_user);
        ImageUtils.displayImage(messageHolder.avatarView, message.senderHeadUrl);
        messageHolder.avatarView.setOnClickListener(new AdapterClickListener(baseHolder, message, 8));
        messageHolder.avatarView.setOnLongClickListener(new MessageLongClickListener(this, message, 7));
        if (isGroup) {
            String displayName;
            CharSequence senderText;
            if (message.senderName != null) {
                displayName = message.senderName;
            } else {
                displayName = "";
            }
            // Own messages show the me-label instead of the stored sender name.
            if (message.self) {
                displayName = messageHolder.itemView.getContext().getString(R.string.label_me_self);
            }
            boolean isOwnerMessage;
            // A message counts as the owner's when groupOwnerId is set and equals its senderTel.
            if (!TextUtils.isEmpty(groupOwnerId) && groupOwnerId.equals(message.senderTel)) {
                isOwnerMessage = true;
            } else {
                isOwnerMessage = false;
            }
            senderText = displayName;
            if (isOwnerMessage) {
                Context context = baseHolder.itemView.getContext();
                if (context != null) {
                    String ownerLabel = context.getString(R.string.group_owner_tag);
                    if (!TextUtils.isEmpty(ownerLabel)) {
                        String senderName = displayName != null ? displayName : "";
                        // Example: sender "Ann" gives "Ann " followed by the label, and the colour
                        // span runs from index 4 to the end, so only the label takes the theme
                        // colour. When the label resource is empty, the plain name is used.
                        String textWithBadge = senderName + " " + ownerLabel;
                        android.text.SpannableString spannable = new android.text.SpannableString(textWithBadge);
                        int start = senderName.length() + 1;
                        if (start < textWithBadge.length()) {
                            int badgeColor = ApiClient.getThemeColor(context);
                            android.text.style.ForegroundColorSpan colorSpan =
                                    new android.text.style.ForegroundColorSpan(badgeColor);
                            spannable.setSpan(colorSpan, start, textWithBadge.length(),
                                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        senderText = spannable;
                    } else {
                        senderText = displayName != null ? displayName : "";
                    }
                }
            }
            messageHolder.senderView.setText(senderText);
            messageHolder.senderView.setVisibility(View.VISIBLE);
        } else {
            messageHolder.senderView.setVisibility(View.GONE);
        }
        // The highlight matches serverId, not the local id. Rows that are not highlighted get a
        // transparent background, so a recycled row loses an old highlight.
        boolean isHighlight = highlightMessageId > 0L && message.serverId == highlightMessageId;
        messageHolder.itemView.setBackgroundResource(isHighlight
                ? R.drawable.bg_message_highlight
                : android.R.color.transparent);
    }

    /**
     * Removes the task for pendingKey from both the map and the handler queue, so the task does
     * not run and a later bind can post a new one for the same key. A key of 0 is ignored,
     * matching onBindViewHolder, which never schedules key 0.
     */
    public final void cancelDelayedUpdate(long pendingKey) {
        if (pendingKey == 0L) {
            return;
        }
        Runnable task = (Runnable) pendingRunnables.remove(Long.valueOf(pendingKey));
        if (task != null) {
            handler.removeCallbacks(task);
        }
    }

    /** The row of the message with local id rowId, or -1. */
    public final int positionOfLocalId(long rowId) {
        return indexOfMessageId(rowId);
    }

    /** The row of the message with the given serverId, or -1. */
    public final int positionOfServerId(long serverId) {
        return indexOfServerId(serverId);
    }

    /** Binds row position again (RemoveEntryTask: the sending spinner may now show). */
    public final void rebindItemAt(int position) {
        notifyItemChanged(position);
    }

    /** The same as stopVoice. */
    public final void stopPlayback() {
        stopVoice();
    }

    /**
     * Scans the display rows in order, skipping dividers and the load-more row; notice rows are
     * still searched. Ids of 0 or below return -1 at once, so messages without a local id cannot
     * be found here.
     */
    public final int indexOfMessageId(long rowId) {
        if (rowId <= 0L) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            ChatListItem item = (ChatListItem) items.get(i);
            if (item.type == 2 || item.type == 3) {
                continue;
            }
            ChatMessage message = item.message;
            if (message != null && message.id == rowId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares serverId, not rowId. Ids of 0 or below return -1.
     */
    public final int indexOfServerId(long serverId) {
        if (serverId <= 0L) {
            return -1;
        }
        // The scan is linear in the number of rows, and the first match wins if server ids repeat.
        for (int i = 0; i < items.size(); i++) {
            ChatListItem item = (ChatListItem) items.get(i);
            if (item.type == 2 || item.type == 3) {
                continue;
            }
            ChatMessage message = item.message;
            if (message != null && message.serverId == serverId) {
                return i;
            }
        }
        return -1;
    }

    public static boolean isGifUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String value = url.toLowerCase();
        int queryIdx = value.indexOf("?");
        if (queryIdx > 0) {
            value = value.substring(0, queryIdx);
        }
        int hashIdx = value.indexOf("#");
        if (hashIdx > 0) {
            value = value.substring(0, hashIdx);
        }
        return value.endsWith(".gif");
    }

    /**
     * Replaces the source list and the load-more flag, then rebuilds all rows. A null list clears
     * the conversation. The elements are copied into messages, so later changes to the caller's
     * list are not seen.
     */
    public final void setMessages(List list, boolean hasMore) {
        messages.clear();
        if (list != null) {
            messages.addAll(list);
        }
        this.hasMore = hasMore;
        rebuildItems();
    }

    /**
     * Rebuilds every display row from messages and redraws the whole list. Row positions can
     * shift, so any position taken earlier may no longer be correct.
     */
    public final void rebuildItems() {
        ArrayList list = items;
        list.clear();
        if (hasMore) {
            list.add(new ChatListItem(3, null, ""));
        }
        if (messages != null && !messages.isEmpty()) {
            long previousTimestamp = 0L;
            for (Iterator iter = messages.iterator(); iter.hasNext();) {
                ChatMessage message = (ChatMessage) iter.next();
                // Null messages are skipped and do not affect the divider gap.
                if (message == null) {
                    continue;
                }
                boolean needsTimeDivider;
                if (message.timestamp > 0L
                        && (previousTimestamp <= 0L || message.timestamp - previousTimestamp >= GROUP_TIME_GAP_MS)) {
                    needsTimeDivider = true;
                } else {
                    needsTimeDivider = false;
                }
                if (needsTimeDivider) {
                    list.add(new ChatListItem(2, null, DateFormatUtils.formatTimestamp(message.timestamp)));
                }
                // Messages of type revoke or group_notice become notice rows (type 4), which
                // ChatNoticeViewHolder draws.
                boolean isNoticeMessage = "revoke".equals(message.messageType) || MESSAGE_TYPE_GROUP_NOTICE.equals(message.messageType);
                list.add(isNoticeMessage
                        ? new ChatListItem(4, message, "")
                        : new ChatListItem(-1, message, ""));
                // previousTimestamp follows every message, including one with timestamp 0, so the
                // next dated message after such a message gets a divider of its own.
                previousTimestamp = message.timestamp;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the mention set, skipping null or empty names, and rebinds every row so that text
     * spans are worked out again.
     */
    public final void setMentionNames(ArrayList names) {
        mentionNames.clear();
        if (names != null) {
            Iterator iterator = names.iterator();
            while (iterator.hasNext()) {
                String name = (String) iterator.next();
                if (!TextUtils.isEmpty(name)) {
                    mentionNames.add(name);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Switches the icon to the animated drawable for the sender side, starts it if it is an
     * AnimationDrawable, and stores it in voiceAnimation. An animation stored earlier is replaced
     * here without being stopped.
     */
    public final void startVoiceAnimation(ImageView imageView, boolean self) {
        if (imageView == null) {
            return;
        }
        imageView.setImageResource(self
                ? R.drawable.voice_to_icon
                : R.drawable.voice_from_icon);
        if (imageView.getDrawable() instanceof AnimationDrawable) {
            voiceAnimation = (AnimationDrawable) imageView.getDrawable();
            voiceAnimation.start();
        } else {
            voiceAnimation = null;
        }
    }

    /**
     * Stops the animation, restores the playing row's static icon, then stops and releases the
     * player. Each player call sits in its own try because stop throws IllegalStateException in
     * some player states. Afterwards the player, icon view and path are null, so onBindViewHolder
     * no longer treats any row as playing; with nothing playing, the method only clears these
     * fields.
     */
    public final void stopVoice() {
        if (voiceAnimation != null) {
            voiceAnimation.stop();
            voiceAnimation = null;
        }
        if (playingVoiceView != null) {
            playingVoiceView.setImageResource(playingVoiceFromSelf
                    ? R.drawable.chatto_voice_playing
                    : R.drawable.chatfrom_voice_playing);
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception ignored) {
            }
            try {
                mediaPlayer.release();
            } catch (Exception ignored) {
            }
        }
        mediaPlayer = null;
        playingVoiceView = null;
        playingVoicePath = null;
    }

    /**
     * Builds the list of actions this message allows: 1 (copy) for text, 2 (save) for images, 4
     * (add emoji) for others' emoji, 3 (reply) whenever chatHost is set, and 5 (recall) when
     * recall is allowed. Notice messages get no menu. A single action runs at once without a
     * dialog; two or more open a list whose labels follow the order of visibleActions.
     */
    public final void showActionMenu(Context context, ChatMessage message) {
        if (context == null || message == null) {
            return;
        }
        boolean systemNotice = "revoke".equals(message.messageType)
                || MESSAGE_TYPE_GROUP_NOTICE.equals(message.messageType);
        if (systemNotice) {
            return;
        }

        String messageType = message.messageType != null ? message.messageType : "text";
        ArrayList visibleActions = new ArrayList();
        if ("text".equals(messageType)) {
            visibleActions.add(Integer.valueOf(1));
        } else if ("image".equals(messageType)) {
            visibleActions.add(Integer.valueOf(2));
        } else if ("emoji".equals(messageType) && !message.self) {
            visibleActions.add(Integer.valueOf(4));
        }
        if (chatHost != null) {
            visibleActions.add(Integer.valueOf(3));
        }
        // Recall needs a server id and status 1. Own messages must be dated and at most 120000 ms
        // (two minutes) old, so a message sent 90 s ago qualifies and one sent 130 s ago does not.
        // Others' messages must be group messages while allowRecall is on.
        boolean canRecall = message.serverId > 0L
                && message.status == 1
                && (message.self
                ? message.timestamp > 0L
                && System.currentTimeMillis() - message.timestamp <= 120000L
                : message.group && allowRecall);
        if (canRecall && chatHost != null) {
            visibleActions.add(Integer.valueOf(5));
        }
        if (visibleActions.isEmpty()) {
            return;
        }
        if (visibleActions.size() == 1) {
            performAction(context, ((Integer) visibleActions.get(0)).intValue(), message);
            return;
        }

        String[] labels = new String[visibleActions.size()];
        for (int i = 0; i < visibleActions.size(); i++) {
            int action = ((Integer) visibleActions.get(i)).intValue();
            String label;
            if (action == 1) {
                label = context.getString(R.string.message_action_copy);
            } else if (action == 2) {
                label = context.getString(R.string.message_action_save);
            } else if (action == 3) {
                label = context.getString(R.string.message_action_reply);
            } else if (action == 4) {
                label = context.getString(R.string.message_action_add_emoji);
            } else if (action == 5) {
                label = context.getString(R.string.message_action_revoke);
            } else {
                label = "";
            }
            labels[i] = label;
        }
        DialogWrapper dialog = new DialogWrapper(context);
        dialog.setItems(labels, new DialogConfirmListener(this, visibleActions, context, message, 4));
        dialog.show();
    }

    /**
     * Runs one action code from showActionMenu; codes other than 1 to 5 do nothing.
     */
    public final void performAction(Context context, int action, ChatMessage message) {
        if (message == null) {
            return;
        }
        if (action == 1) {
            String content = message.content;
            if (context != null) {
                // The clipboard receives the display text extracted from the content, not the raw
                // content.
                String clipboardText = ApiClient.extractDisplayText(content);
                ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                if (manager != null) {
                    manager.setPrimaryClip(ClipData.newPlainText("message", clipboardText));
                    Toast.makeText(context, R.string.message_copy_done, Toast.LENGTH_SHORT).show();
                }
            }
            return;
        }
        if (action == 4) {
            String emojiUrl = message.mediaUrl;
            if (context != null && !TextUtils.isEmpty(emojiUrl)) {
                // Runs through a MediaTask on the application context, and ToastResultCallback
                // receives the outcome.
                ToastResultCallback callback = new ToastResultCallback(context, 0);
                if (TextUtils.isEmpty(emojiUrl)) {
                    callback.showResultToast(false);
                } else {
                    Context appContext = context.getApplicationContext();
                    new MediaTask(
                            appContext,
                            emojiUrl,
                            callback,
                            1).execute();
                }
            }
            return;
        }
        if (action == 2) {
            String imageUrl = message.mediaUrl;
            if (context != null) {
                String fullUrl = ApiClient.buildFullUrl(imageUrl);
                // Saving starts only when storage permission is already held. Otherwise
                // checkStoragePermission asks for it, and the user has to choose save again
                // afterwards.
                if (checkStoragePermission(context)) {
                    ToastResultCallback callback = new ToastResultCallback(context, 1);
                    if (TextUtils.isEmpty(fullUrl)) {
                        callback.showResultToast(false);
                        return;
                    }
                    Context appContext = context.getApplicationContext();
                    new MediaTask(
                            appContext,
                            fullUrl,
                            callback,
                            3).execute();
                }
            }
            return;
        }
        if (action == 3) {
            if (chatHost != null) {
                ChatActivity activity = chatHost.activity;
                // Reply is ignored in service conversations and for system notices. Otherwise the
                // activity's reply target is set, the reply bar and input are refreshed, the emoji
                // panel is hidden, and the keyboard is requested for the input box.
                if (activity.isServiceConversation || ChatActivity.isSystemNotice(message)) {
                    return;
                }
                activity.replyTarget = message;
                activity.updateReplyBar();
                activity.prepareReplyInput();
                activity.hideEmojiPanel();
                if (activity.inputEdit != null) {
                    activity.inputEdit.requestFocus();
                    android.view.inputmethod.InputMethodManager imm =
                            (android.view.inputmethod.InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(activity.inputEdit, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            }
            return;
        }
        if (action == 5) {
            if (chatHost != null) {
                ChatActivity activity = chatHost.activity;
                // Recall needs a signed-in user, whose phone number is sent as user_tel.
                if (activity.currentUser == null) {
                    return;
                }
                // Own messages, and other members' group messages for an admin (allowRecall), that
                // are not already revoked can be recalled from here.
                if (!(message.self || message.group && allowRecall) || ChatActivity.isRevoked(message)) {
                    return;
                }
                long now = System.currentTimeMillis();
                int failureMessage;
                // The two-minute window of own messages is checked again at tap time, because the
                // menu may have been open for a while.
                if (!message.self || message.timestamp > 0L && now - message.timestamp <= 120000L) {
                    // Posts message_id and user_tel to message/revoke, handing this activity and
                    // message to MessageUpdateCallback. A message with no server id, or not in
                    // status 1, gets the recall-failed toast instead, and an own message past two
                    // minutes gets the timeout toast.
                    if (message.serverId > 0L && message.status == 1) {
                        String messageId = String.valueOf(message.serverId);
                        String userTel = activity.currentUser.phone;
                        MessageUpdateCallback callback = new MessageUpdateCallback(activity, message, 7);
                        ApiClient.post(
                                "message/revoke",
                                android.support.v4.app.ScreenHelpers.params("message_id", messageId, "user_tel", userTel),
                                new CompositeHelper(27),
                                callback);
                        return;
                    }
                    failureMessage = R.string.message_recall_failed;
                } else {
                    failureMessage = R.string.message_recall_timeout;
                }
                Toast.makeText(activity, failureMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void playVideo(Context context, String videoUrl) {
        if (context == null || TextUtils.isEmpty(videoUrl)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(videoUrl), "video/*");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ex) {
            Toast.makeText(context.getApplicationContext(),
                    R.string.message_video_play_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns true without checking on API 29 and above, and below API 23, where permissions are
     * granted at install. On API 23 to 28 it checks WRITE_EXTERNAL_STORAGE. When that is missing,
     * it requests the permission with code 5201 if the context is an Activity, shows a toast, and
     * returns false; it does not wait for the request result.
     */
    public static boolean checkStoragePermission(Context context) {
        if (Build.VERSION.SDK_INT >= 29) {
            return true;
        }
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }
        if (android.support.v4.content.ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (context instanceof Activity) {
            android.support.v4.app.ActivityCompat.requestPermissions(
                    (Activity) context,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    5201);
        }
        Toast.makeText(context.getApplicationContext(),
                R.string.message_save_need_permission,
                Toast.LENGTH_SHORT).show();
        return false;
    }

}
