package app.adapter;

/**
 * Told by ContactSelectAdapter when the selection changes; the page is found through
 * IndexedCallbackHolder's index.
 */
public interface SelectionListener {
}
