package app.adapter;

/**
 * An adapter's hold on its screen; it is the selection listener of ContactSelectAdapter.
 */
public interface AdapterCallback extends SelectionListener {
}
