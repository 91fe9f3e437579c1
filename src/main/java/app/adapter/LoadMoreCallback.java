/*
 * Implementers supply onRefresh; unless it is overridden, onLoadMore just calls it.
 */
package app.adapter;

/**
 * The moments list footer: loads the next page.
 */
public interface LoadMoreCallback {
    void onRefresh();

    /** The footer's "load more" tap. */
    default void onLoadMore() {
        onRefresh();
    }
}
