/*
 * Common parent type for the conversation list holders, so ConversationAdapter can cast any holder
 * it binds to this type.
 */
package app.adapter;

import android.view.View;

import app.recycler.BaseViewHolder;

public abstract class BaseConversationViewHolder extends BaseViewHolder {
    public BaseConversationViewHolder(View itemView) {
        super(itemView);
    }
}
