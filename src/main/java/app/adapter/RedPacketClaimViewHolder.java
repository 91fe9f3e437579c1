/*
 * Looks up the avatar, name, time and amount views of one red packet claim row once, at
 * construction. RedPacketClaimAdapter fills these fields for each claim.
 */
package app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvonia.oldchat.re.R;

import app.recycler.BaseViewHolder;

/**
 * ViewHolder for red packet claim item
 */
public final class RedPacketClaimViewHolder extends BaseViewHolder {
    public final ImageView avatar;
    public final TextView name;
    public final TextView time;
    public final TextView amountText;

    public RedPacketClaimViewHolder(View itemView) {
        super(itemView);
        avatar = (ImageView) itemView.findViewById(R.id.red_packet_claim_avatar);
        name = (TextView) itemView.findViewById(R.id.red_packet_claim_name);
        time = (TextView) itemView.findViewById(R.id.red_packet_claim_time);
        amountText = (TextView) itemView.findViewById(R.id.red_packet_claim_amount);
    }
}
