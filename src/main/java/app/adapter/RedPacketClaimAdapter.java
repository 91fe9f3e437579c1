package app.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import app.chat.model.RedPacketClaim;
import app.emoji.images.DateFormatUtils;
import app.emoji.images.ImageUtils;

import com.lanvonia.oldchat.re.R;

import java.util.ArrayList;

import app.recycler.BaseRecyclerAdapter;
import app.recycler.BaseViewHolder;

/**
 * RecyclerView adapter for red packet claim list
 */
public final class RedPacketClaimAdapter extends BaseRecyclerAdapter {
    
    /**
     * One entry per claim. The label falls back from name to url, size is shown as the amount,
     * duration as the time, and mimeType is loaded as the avatar.
     */
    public final ArrayList<RedPacketClaim> claims = new ArrayList<RedPacketClaim>();
    /** The same list as claims. */
    public final ArrayList items = claims;

    @Override
    public final void onBindViewHolder(BaseViewHolder holder, int position) {
        RedPacketClaimViewHolder claimViewHolder = (RedPacketClaimViewHolder) holder;
        // Positions map directly to claims, with no header or footer.
        RedPacketClaim user = claims.get(position);
        
        String displayName = user.userName;
        if (TextUtils.isEmpty(displayName)) {
            displayName = user.userTel;
        }
        String dataString = displayName != null ? displayName : "";
        claimViewHolder.name.setText(dataString);
        
        String amount = holder.itemView.getContext().getString(R.string.red_packet_claim_amount_format, user.amount);
        claimViewHolder.amountText.setText(amount);
        
        String localeResult = DateFormatUtils.formatTimestamp(user.claimedAt);
        claimViewHolder.time.setText(localeResult);
        
        ImageView randomIndex = claimViewHolder.avatar;
        // The placeholder is set first, so a recycled row does not show the previous avatar while
        // the new one loads.
        randomIndex.setImageResource(R.drawable.default_user);
        ImageUtils.displayImage(randomIndex, user.headUrl);
    }

    @Override
    public final int getItemCount() {
        int size = claims.size();
        return size;
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(RecyclerView parent, int viewType) {
        LayoutInflater container = LayoutInflater.from(parent.getContext());
        View itemView = container.inflate(R.layout.item_red_packet_claim, parent, false);
        return new RedPacketClaimViewHolder(itemView);
    }
}
