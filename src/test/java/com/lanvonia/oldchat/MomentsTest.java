/*
 * Exercises the moments feed and its compose screen under Robolectric. @Before signs in Ann,
 * registers Bob and makes them friends, and the tests seed moments through call before opening
 * MomentsActivity. In the feed's RecyclerView, position 0 is a header with the publish, refresh
 * and change-cover controls, the moments follow newest first, and the last position is a load-more
 * footer. A page of n moments therefore gives n + 2 rows. Results are checked on screen and
 * against the data read back through call, reusing the dialog, toast and picker helpers from
 * GroupManageTest.
 */
package com.lanvonia.oldchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.ui.ActionDispatcher;

import com.lanvonia.oldchat.re.R;
import com.lanvonia.oldchat.ui.ImagePreviewActivity;
import com.lanvonia.oldchat.ui.MainActivity;
import com.lanvonia.oldchat.ui.MomentComposeActivity;
import com.lanvonia.oldchat.ui.MomentsActivity;

public class MomentsTest extends AppTestBase {
    /**
     * The same phone numbers as ANN and BOB in GroupManageTest, used here as user_tel.
     */
    static final String ANN = "13800000001", BOB = "13800000002";
    /**
     * Set by open, or by the Discover test. row and footer read list.
     */
    MomentsActivity screen;
    RecyclerView list;

    @Before
    public void makeUsers() throws Exception {
        storeSession(registerUser(ANN, "Ann"));
        registerUser(BOB, "Bob");
        GroupManageTest.friends(ANN, BOB);
    }

    static String post(String tel, String content, String... images) throws Exception {
        // Any image addresses are joined with U+3001, which gives an empty string when none are
        // passed. The new moment's id is read from the reply.
        return new JSONObject(call("moment/add", "user_tel", tel, "content", content,
                "image_urls", String.join("\u3001", images))).getString("id");
    }

    static JSONObject moment(String id) throws Exception {
        // Looks the moment up by id in Ann's feed, and returns null once it has been deleted.
        JSONArray all = new JSONArray(call("moment/list", "user_tel", ANN));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        }
        return null;
    }

    /** Opens the feed as the Discover entry does and waits for the first page. */
    void open() throws Exception {
        screen = start(MomentsActivity.class);
        list = screen.findViewById(R.id.moments_list);
        // The loading indicator turning GONE marks that the first page has arrived.
        waitUntil("feed loaded", () -> screen.findViewById(R.id.moments_loading).getVisibility() == View.GONE);
    }

    /** The row at position, scrolled into view. */
    View row(int position) throws Exception {
        // Scrolling and settling make the RecyclerView bind the row, because
        // findViewHolderForAdapterPosition gives null for a position that is not laid out.
        list.scrollToPosition(position);
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String footer() throws Exception {
        // The footer is the last adapter position, and its text says whether another page can be
        // loaded.
        return ((TextView) row(list.getAdapter().getItemCount() - 1).findViewById(R.id.moment_load_more)).getText().toString();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void discoverEntryOpensTheFeed() throws Exception {
        post(BOB, "Hello from Bob");
        MainActivity main = start(MainActivity.class);
        // The menu_groups item brings up the fragment tagged tab_discover, which holds the moments
        // entry.
        click(main.findViewById(R.id.menu_groups));
        View discover = main.getSupportFragmentManager().findFragmentByTag("tab_discover").getView();
        click(discover.findViewById(R.id.discover_entry_moments));
        screen = startNext(MomentsActivity.class);
        list = screen.findViewById(R.id.moments_list);
        waitUntil("moment shown", () -> texts(list).contains("Hello from Bob"));
        // The header row shows the signed-in user's name.
        assertTrue(texts(row(0)).contains("Ann"));
    }

    @Test
    public void feedPagesByTenAndRefreshes() throws Exception {
        // Twelve moments: the first page holds ten, so the list has 12 rows (header, ten moments,
        // footer), and the footer sits at row 11.
        for (int i = 1; i <= 12; i++) post(BOB, "m" + i);
        open();
        assertEquals(12, list.getAdapter().getItemCount());
        assertEquals(screen.getString(R.string.moments_load_more), footer());
        click(row(11).findViewById(R.id.moment_load_more));
        // The second page adds the remaining two moments, for 14 rows, and the footer switches to
        // no-more.
        waitUntil("second page", () -> list.getAdapter().getItemCount() == 14);
        assertEquals(screen.getString(R.string.moments_no_more), footer());
        // Newest first, so m12 to m3 fill rows 1 to 10, m2 is row 11 and the oldest, m1, is row
        // 12.
        assertEquals("m1", ((TextView) row(12).findViewById(R.id.moment_content)).getText().toString());
        post(BOB, "m13");
        // Refresh reloads only the first page. m13 lands in row 1 and the count drops back to ten
        // moments plus header and footer.
        click(row(0).findViewById(R.id.moments_refresh));
        waitUntil("refreshed", () -> texts(row(1)).contains("m13"));
        assertEquals(12, list.getAdapter().getItemCount());
    }

    @Test
    public void postsAMomentWithAnImage() throws Exception {
        open();
        click(row(0).findViewById(R.id.moments_publish));
        // Publishing starts the composer for a result. Robolectric only records that intent, so
        // the test builds the composer from it and later hands the result back by hand.
        ShadowActivity.IntentForResult compose = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MomentComposeActivity.class.getName(), compose.intent.getComponent().getClassName());
        MomentComposeActivity composer = start(MomentComposeActivity.class, compose.intent);
        click(composer.findViewById(R.id.moment_compose_add_image));
        GroupManageTest.deliverPick(composer, GroupManageTest.picked());
        // Each picked image adds one child to the image strip.
        assertEquals(1, ((ViewGroup) composer.findViewById(R.id.moment_compose_images)).getChildCount());
        type(composer, R.id.moment_compose_content, "Sunny day");
        click(composer.findViewById(R.id.moment_compose_post));
        waitUntil("posted", composer::isFinishing);
        assertEquals(composer.getString(R.string.moments_post_success), GroupManageTest.toast());
        // RESULT_OK is what the feed receives below, and it leads the feed to reload and show the
        // new post.
        assertEquals(Activity.RESULT_OK, shadowOf(composer).getResultCode());
        JSONObject stored = new JSONArray(call("moment/list", "user_tel", ANN)).getJSONObject(0);
        assertEquals("Sunny day", stored.getString("content"));
        // The stored moment's image_url points under /files/, so the picked image was uploaded.
        assertTrue(stored.getString("image_url").contains("/files/"));
        shadowOf(screen).receiveResult(compose.intent, Activity.RESULT_OK, null);
        waitUntil("feed reloaded", () -> texts(list).contains("Sunny day"));
    }

    @Test
    public void changesTheCover() throws Exception {
        open();
        click(row(0).findViewById(R.id.moments_change_cover));
        GroupManageTest.deliverPick(screen, GroupManageTest.picked());
        // String.valueOf turns a null coverUrl into "null", so the poll keeps waiting instead of
        // throwing. The cover is then checked both in the saved profile and on the server.
        waitUntil("cover saved", () -> String.valueOf(new ActionDispatcher(app()).loadProfile().coverUrl).contains("/files/"));
        assertTrue(new JSONObject(call("user/get_user_info", "user_tel", ANN)).getString("coverUrl").contains("/files/"));
    }

    @Test
    public void likesAndUnlikesAMoment() throws Exception {
        String id = post(BOB, "Bob's walk");
        // Bob likes his own moment first, so the count starts at 1 and Ann's like makes it 2.
        call("moment/like", "user_tel", BOB, "moment_id", id, "like", "1");
        open();
        TextView like = row(1).findViewById(R.id.moment_like);
        assertEquals(screen.getString(R.string.moments_like), like.getText().toString());
        // The count label reads as the number followed by " likes".
        assertEquals("1 likes", ((TextView) row(1).findViewById(R.id.moment_like_count)).getText().toString());
        click(like);
        waitUntil("liked", () -> ((TextView) row(1).findViewById(R.id.moment_like)).getText().toString().equals(screen.getString(R.string.moments_unlike)));
        assertEquals("2 likes", ((TextView) row(1).findViewById(R.id.moment_like_count)).getText().toString());
        assertTrue(moment(id).getJSONArray("likes").toString().contains(ANN));
        click(row(1).findViewById(R.id.moment_like));
        waitUntil("unliked", () -> ((TextView) row(1).findViewById(R.id.moment_like)).getText().toString().equals(screen.getString(R.string.moments_like)));
        assertFalse(moment(id).getJSONArray("likes").toString().contains(ANN));
    }

    @Test
    public void commentsOnAMoment() throws Exception {
        String id = post(BOB, "Bob's walk");
        open();
        click(row(1).findViewById(R.id.moment_comment));
        GroupManageTest.input(dialog()).setText("Nice");
        GroupManageTest.press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // A comment is shown as the author's name, a colon and the text.
        waitUntil("comment shown", () -> texts(row(1)).contains("Ann: Nice"));
        assertEquals("Nice", moment(id).getJSONArray("comments").getJSONObject(0).getString("content"));
    }

    @Test
    public void deletesOwnMomentOnly() throws Exception {
        post(BOB, "Not mine");
        String id = post(ANN, "Mine");
        open();
        // Bob's older moment is row 2 and Ann's newer one is row 1. A long click on someone else's
        // moment is not handled and opens no dialog.
        assertFalse(row(2).performLongClick());
        assertNull(dialog());
        assertTrue(row(1).performLongClick());
        settle();
        GroupManageTest.press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Deleting the only moment of Ann's leaves one moment plus header and footer.
        waitUntil("deleted", () -> list.getAdapter().getItemCount() == 3);
        assertNull(moment(id));
        assertTrue(texts(list).contains("Not mine"));
    }

    @Test
    public void opensAMomentImage() throws Exception {
        // none.png does not need to exist: the check is only that the preview receives the URL as
        // EXTRA_URL.
        String url = server.baseUrl() + "files/none.png";
        post(BOB, "Look", url);
        open();
        ViewGroup images = row(1).findViewById(R.id.moment_images);
        click(images.getChildAt(0));
        ImagePreviewActivity preview = startNext(ImagePreviewActivity.class);
        assertEquals(url, preview.getIntent().getStringExtra(ImagePreviewActivity.EXTRA_URL));
    }

    @Test
    public void blankCommentAndEmptyPostAreRefused() throws Exception {
        String id = post(BOB, "Bob's walk");
        open();
        click(row(1).findViewById(R.id.moment_comment));
        GroupManageTest.input(dialog()).setText("  ");
        GroupManageTest.press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // A comment made only of spaces is refused, and the server keeps zero comments.
        assertEquals(screen.getString(R.string.moments_comment_empty), GroupManageTest.toast());
        assertEquals(0, moment(id).getJSONArray("comments").length());
        click(row(0).findViewById(R.id.moments_publish));
        MomentComposeActivity composer = start(MomentComposeActivity.class, shadowOf(screen).getNextStartedActivityForResult().intent);
        click(composer.findViewById(R.id.moment_compose_post));
        // An empty post is refused, the composer stays open, and the server still has only Bob's
        // moment.
        assertEquals(composer.getString(R.string.moments_post_empty), GroupManageTest.toast());
        assertFalse(composer.isFinishing());
        assertEquals(1, new JSONArray(call("moment/list", "user_tel", ANN)).length());
    }

    @Test
    public void failedRefreshKeepsTheFeed() throws Exception {
        post(BOB, "Kept");
        open();
        // With the server stopped, the refresh fails. The feed keeps its rows, shows the network
        // error and hides the loading indicator.
        server.stop();
        click(row(0).findViewById(R.id.moments_refresh));
        waitUntil("error shown", () -> screen.getString(R.string.error_network).equals(GroupManageTest.toast()));
        assertTrue(texts(list).contains("Kept"));
        assertEquals(View.GONE, screen.findViewById(R.id.moments_loading).getVisibility());
    }
}
