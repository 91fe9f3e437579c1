/*
 * Drops the message id's entry from MessageAdapter.pendingRunnables, then rebinds that message's
 * row if indexOfMessageId still finds it; a negative index means nothing is redrawn.
 */
package app.adapter;

// 延迟任务：清除该消息的待处理任务并处理其所在列表项
public final class RemoveEntryTask implements Runnable {
    public final MessageAdapter adapter;
    public final long key;

    public RemoveEntryTask(MessageAdapter adapter, long key) {
        this.adapter = adapter;
        this.key = key;
    }

    @Override
    public void run() {
        MessageAdapter adapter = this.adapter;
        adapter.pendingRunnables.remove(this.key);
        int idx = adapter.indexOfMessageId(this.key);
        if (idx >= 0) {
            adapter.rebindItemAt(idx);
        }
    }
}
