package app.net;

/**
 * Marks a listener token that WsManager keeps in its listeners list.
 */
public interface StateListener {
}
