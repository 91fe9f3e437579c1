package app.font.request;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertController.RecycleListView;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ChatActivity;

import java.util.ArrayList;

import app.net.Callback;
import app.oldchat.callbacks.AlertController;
import app.oldchat.callbacks.AlertDialog;
import app.oldchat.callbacks.AlertParams;
import app.oldchat.callbacks.ItemClickListener;
import app.oldchat.callbacks.ItemSelectedListener;
import app.oldchat.callbacks.MultiChoiceAdapter;
import app.oldchat.callbacks.SimpleItemAdapter;

// Shared holder: flag array, object pool, dialog builder or voice message callback
public class DialogWrapper implements Callback {
    /**
     * The meaning depends on the constructor: flag bits for the int array, item count for the
     * pool, dialog theme, or voice message index.
     */
    public int themeResId;
    public final Object contents;

    /**
     * There are ten int slots. Bit i of themeResId marks slot i as set.
     */
    public DialogWrapper() { contents = new int[10]; }

    public DialogWrapper(int maxPoolSize) {
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        // The pool holds objects in slots 0 to themeResId - 1, and themeResId starts at 0.
        contents = new Object[maxPoolSize];
    }

    public DialogWrapper(ArrayList contents) {
        themeResId = 0;
        this.contents = contents;
    }

    public DialogWrapper(ViewGroup contents) {
        this.contents = contents;
    }

    public DialogWrapper(int themeResId, FontProviderEntry[] contents) {
        this.themeResId = themeResId;
        this.contents = contents;
    }

    public DialogWrapper(ChatActivity chatActivity, int index) {
        this.contents = chatActivity;
        this.themeResId = index;
    }

    @Override
    public final void onSuccess(Object o) {
        ChatActivity.sendMediaMessage((ChatActivity)contents, "voice", (String)o, themeResId);
    }

    @Override
    public final void onError(String str) {
        ChatActivity ctx = (ChatActivity)contents;
        Toast.makeText(ctx, R.string.message_send_failed, Toast.LENGTH_SHORT).show();
    }

    public final int getPackedIndex() {
        // Bit 7 (128) marks slot 7. For example, setFlaggedValue(7, 3) makes this return 3, and
        // while that bit is unset it returns 65535.
        if ((this.themeResId & 128) != 0) {
            return ((int[])contents)[7];
        }
        return 65535;
    }

    public final void setFlaggedValue(int index, int value) {
        // Out-of-range indexes are ignored without setting any flag.
        if (index >= 0 && index < ((int[])contents).length) {
            this.themeResId |= 1 << index;
            ((int[])contents)[index] = value;
            return;
        }
    }

    public DialogWrapper(Context context) {
        int theme = AlertDialog.resolveDialogTheme(context, 0);
        this.themeResId = theme;
        this.contents = new AlertParams(new ContextThemeWrapper(context,
                AlertDialog.resolveDialogTheme(context, theme)));
    }

    public final void show() {
        this.create().show();
    }

    public final AlertDialog create() {
        AlertDialog alertDialog = new AlertDialog(((AlertParams) (contents)).context, themeResId);
        AlertParams alertParams = (AlertParams)contents;

        AlertController alertController = alertDialog.controller;
        // A content view replaces the message and icon. The title, buttons and list are still
        // applied.
        if (alertParams.contentView != null) {
            alertController.customView = alertParams.contentView;
        } else {
            if (alertParams.message != null) {
                alertController.message = alertParams.message;
                if (alertController.messageView != null) {
                    alertController.messageView.setText(alertParams.message);
                }
            }
            if (alertParams.icon != null) {
                alertController.icon = alertParams.icon;
                alertController.iconId = 0;
                if (alertController.iconView != null) {
                    alertController.iconView.setVisibility(View.VISIBLE);
                    alertController.iconView.setImageDrawable(alertParams.icon);
                }
            }
        }
        if (alertParams.title != null) {
            alertController.title = alertParams.title;
            if (alertController.titleView != null) {
                alertController.titleView.setText(alertParams.title);
            }
        }
        if (alertParams.positiveText != null) {
            // -1 and -2 are the values of DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
            alertController.setButton(-1, alertParams.positiveText, alertParams.positiveListener);
        }
        if (alertParams.negativeText != null) {
            alertController.setButton(-2, alertParams.negativeText, alertParams.negativeListener);
        }
        if (alertParams.items != null || alertParams.adapter != null) {
            ListAdapter adapter;
            RecycleListView listView = (RecycleListView) alertParams.inflater.inflate(alertController.listLayout, null);

            if (alertParams.multiChoice) {
                // Multiple choice always uses items, which must be a CharSequence array. Any
                // adapter is ignored.
                adapter = new MultiChoiceAdapter(alertParams, alertParams.context, alertController.multiChoiceLayout, (CharSequence[]) alertParams.items, listView);
            } else {
                int itemLayout = alertParams.singleChoice ? alertController.singleChoiceLayout : alertController.simpleListLayout;
                ListAdapter listAdapter = alertParams.adapter;
                // Otherwise a supplied adapter takes precedence over items.
                adapter = listAdapter != null ? listAdapter : new SimpleItemAdapter(alertParams.context, itemLayout, alertParams.items);
            }
            alertController.listAdapter = adapter;
            alertController.checkedItem = alertParams.checkedItem;
            // Only one of the two listeners is installed, and onClickListener wins. Both are
            // attached as item click handlers.
            if (alertParams.onClickListener != null) {
                listView.setOnItemClickListener(new ItemClickListener(alertParams, alertController));
            } else {
                if (alertParams.onItemSelectedListener != null) {
                    listView.setOnItemClickListener(new ItemSelectedListener(alertParams, listView, alertController));
                }
            }
            alertController.listView = listView;
            if (alertParams.singleChoice) {
                // 1 and 2 are ListView.CHOICE_MODE_SINGLE and CHOICE_MODE_MULTIPLE.
                listView.setChoiceMode(1);
            } else if (alertParams.multiChoice) {
                listView.setChoiceMode(2);
            }
        }
        if (alertParams.customView != null) {
            alertController.customViewWrapper = alertParams.customView;
            alertController.viewSpacingLeft = 0;
            alertController.viewSpacingSpecified = false;
        }
        alertDialog.setCancelable(alertParams.cancelable);
        // A cancelable dialog is also closed by touches outside it. A non-cancelable one keeps the
        // default behaviour.
        if (alertParams.cancelable) {
            alertDialog.setCanceledOnTouchOutside(true);
        }
        // Any cancel listener is cleared. Only the dismiss and key listeners from the params are
        // used.
        alertDialog.setOnCancelListener((DialogInterface.OnCancelListener) null);
        alertDialog.setOnDismissListener(alertParams.onDismissListener);
        if (alertParams.onKeyListener != null) {
            alertDialog.setOnKeyListener(alertParams.onKeyListener);
        }
        return alertDialog;
    }

    public final void setMessageRes(int resId) {
        AlertParams alertParams = (AlertParams)contents;
        alertParams.message = alertParams.context.getText(resId);
    }

    public final void setTitleRes(int resId) {
        AlertParams alertParams = (AlertParams)contents;
        alertParams.title = alertParams.context.getText(resId);
    }

    public final void setItems(CharSequence[] names, DialogInterface.OnClickListener listener) {
        AlertParams alertParams = (AlertParams)contents;
        alertParams.items = names;
        ((AlertParams) (alertParams)).onClickListener = listener;
    }

    public final void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        AlertParams alertParams = (AlertParams)contents;
        alertParams.positiveText = alertParams.context.getText(textId);
        alertParams.positiveListener = listener;
    }

    public final void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        AlertParams alertParams = (AlertParams)contents;
        alertParams.negativeText = alertParams.context.getText(textId);
        alertParams.negativeListener = listener;
    }

    public final void setCustomView(View view) {
        AlertParams alertParams = (AlertParams)contents;
        alertParams.customView = view;
    }

    /**
     * The duplicate check scans only the filled slots. Returning the same instance twice throws,
     * and a full pool returns false without keeping the object.
     */
    public boolean release(Object o) {
        boolean found = false;
        for (int i = 0; i < themeResId; ++i) {
            if (((Object[])contents)[i] != o) continue;
            found = true;
            break;
        }
        if (found) {
            throw new IllegalStateException("Already in the pool!");
        }
        if (themeResId < ((Object[])contents).length) {
            ((Object[])contents)[themeResId] = o;
            themeResId++;
            return true;
        }
        return false;
    }

    /**
     * Objects come back in last-in, first-out order, and an empty pool gives null. The slot is
     * cleared so the pool holds no reference to the object it handed out.
     */
    public Object acquire() {
        if (themeResId > 0) {
            int last = themeResId - 1;
            Object object = ((Object[])contents)[last];
            ((Object[])contents)[last] = null;
            --themeResId;
            return object;
        }
        return null;
    }
}
