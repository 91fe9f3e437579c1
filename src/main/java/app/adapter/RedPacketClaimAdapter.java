/*
 * Shows a flat list of red packet claims, one row per claim with the claimer's name, formatted
 * amount, claim time and avatar. There is a single view type, and each position is simply the
 * index in claims.
 */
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
    
    public final ArrayList<RedPacketClaim> claims = new ArrayList<RedPacketClaim>();
    /** The same list as claims. */
    public final ArrayList items = claims;

    @Override
    public final void onBindViewHolder(BaseViewHolder holder, int position) {
        RedPacketClaimViewHolder claimViewHolder = (RedPacketClaimViewHolder) holder;
        RedPacketClaim claim = claims.get(position);
        
        // The name falls back to the phone when the user name is empty, and to an empty string
        // when both are null.
        String displayName = claim.userName;
        if (TextUtils.isEmpty(displayName)) {
            displayName = claim.userTel;
        }
        String nameText = displayName != null ? displayName : "";
        claimViewHolder.name.setText(nameText);
        
        // The amount is formatted through a string resource format, so its display pattern is set
        // by the app's resources.
        String amount = holder.itemView.getContext().getString(R.string.red_packet_claim_amount_format, claim.amount);
        claimViewHolder.amountText.setText(amount);
        
        String timeText = DateFormatUtils.formatTimestamp(claim.claimedAt);
        claimViewHolder.time.setText(timeText);
        
        ImageView avatarView = claimViewHolder.avatar;
        // The default avatar is set first, then displayImage is given the claim's head URL.
        avatarView.setImageResource(R.drawable.default_user);
        ImageUtils.displayImage(avatarView, claim.headUrl);
    }

    @Override
    public final int getItemCount() {
        return claims.size();
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(RecyclerView parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(R.layout.item_red_packet_claim, parent, false);
        return new RedPacketClaimViewHolder(itemView);
    }
}
