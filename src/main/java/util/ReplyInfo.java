/*
 * A plain holder whose fields start as null and 0 until they are filled.
 */
package util;

/**
 * A reply message split into its quoted part and its own text; messageId is the server id of the
 * quoted message, 0 when unknown.
 */
public final class ReplyInfo {
    public String body;
    public String quotedText;
    public String senderName;
    public long messageId;
}
