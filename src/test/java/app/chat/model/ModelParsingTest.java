/*
 * Feeds hand-built JSON objects to GroupInfo.fromJson and ChatMessage.fromJson and checks how
 * loose server values are normalised: id lists with mixed separators, booleans sent as strings,
 * absent fields and a missing group name.
 */
package app.chat.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ModelParsingTest {

    @Test
    public void groupParsingFallsBackAndSplitsIds() throws Exception {
        // The member string mixes an ideographic comma, plain commas and a blank entry, so parsing
        // must split on both separators and drop the blank, leaving 200, 300 and 400.
        GroupInfo group = GroupInfo.fromJson(new JSONObject()
                .put("group_id", "g1").put("owner_id", "100")
                .put("members", "200、300, ,400").put("authority", "200")
                .put("muteAll", "true").put("affiliations", "300"));
        assertEquals(Arrays.asList("200", "300", "400"), group.getMemberList());
        // The owner 100 is not in the member list, yet still counts as a member.
        assertTrue(group.isMember("100"));
        assertTrue(group.isAuthorized("200"));
        assertFalse(group.isAuthorized("300"));
        assertTrue(group.isMuteAllEnabled());
        assertEquals(Arrays.asList("300"), group.getMuteMemberList());
        assertEquals("g1", group.getDisplayName());
    }

    @Test
    public void messageParsingDefaultsTypeAndReadsGroupFlag() throws Exception {
        // No message_type is sent, so the parser must supply "text"; is_group arrives as the
        // upper-case string "TRUE".
        ChatMessage message = ChatMessage.fromJson(new JSONObject()
                .put("id", 7).put("conversation_id", "g1").put("is_group", "TRUE").put("content", "hi"));
        assertEquals("text", message.messageType);
        assertTrue(message.group);
        assertFalse(message.isRead);
        assertEquals(7, message.serverId);
    }
}
