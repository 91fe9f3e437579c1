package app.adapter;

// 延迟任务：清除该消息的待处理任务并处理其所在列表项
public final class RemoveEntryTask implements Runnable {
    public final MessageAdapter player;
    public final long key;

    public RemoveEntryTask(MessageAdapter player, long key) {
        this.player = player;
        this.key = key;
    }

    @Override
    public void run() {
        // Drops its own pending entry first. If the message is no longer listed, nothing is
        // removed.
        MessageAdapter player = this.player;
        player.pendingRunnables.remove(this.key);
        int idx = player.indexOfMessageId(this.key);
        if (idx >= 0) {
            player.removeItemAt(idx);
        }
    }
}
