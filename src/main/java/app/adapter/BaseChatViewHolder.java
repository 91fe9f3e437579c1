/*
 * Common parent type for the chat row holders; it only passes the row view to BaseViewHolder.
 */
package app.adapter;

import android.view.View;

import app.recycler.BaseViewHolder;

public abstract class BaseChatViewHolder extends BaseViewHolder {
        public BaseChatViewHolder(View itemView) {
            super(itemView);
        }
    }
