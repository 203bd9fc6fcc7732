/*
 * Tests the all-comments screen, AllComment, opened from status 1's detail, and how its changes
 * show on that detail. comments builds MainActivity through DetailTest.main and keeps the detail
 * fragment in a field. It then builds AllComment from the intent that the "View all" tap started,
 * so both screens are alive together. The assertions read rows through DetailTest.row, which waits
 * until each row is bound.
 */
package com.zenlemex.status2021;

import static com.zenlemex.status2021.DetailTest.main;
import static com.zenlemex.status2021.DetailTest.text;
import static com.zenlemex.status2021.DetailTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import app.category.StatusDetailFragment;

import com.zenlemex.status2021.activity.AllComment;
import com.zenlemex.status2021.activity.Login;
import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.util.ConnectionHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

public class CommentsTest extends AppTest {

    /**
     * Set by comments; the tests read the detail's counter and first comment from it after acting
     * on the other screen.
     */
    private StatusDetailFragment detail;

    // Status 1's comments, opened from its detail's "View all"
    private AllComment comments(String userId) {
        MainActivity main = main(userId);
        detail = DetailTest.open(main, "1", "quote");
        view(detail, R.id.textView_comment_scd).performClick();
        // getNextStartedActivity returns the intent that the click started, so AllComment is built
        // with the extras the detail gave it.
        return Robolectric.buildActivity(AllComment.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static View comment(AllComment screen, int position) {
        return DetailTest.row(screen.findViewById(R.id.recyclerView_all_comment), position);
    }

    private static String commentText(View row) {
        return text(row, R.id.textView_text_comment_item);
    }

    /**
     * Fills the input and taps send, the same path a user takes; an empty text is sent as well, to
     * test the refusal.
     */
    private static void send(AllComment screen, String comment) {
        ((TextView) screen.findViewById(R.id.editText_all_comment)).setText(comment);
        screen.findViewById(R.id.imageView_send_all_comment).performClick();
    }

    private String firstOnDetail() {
        return commentText(DetailTest.row(view(detail, R.id.recyclerView_comment_scd), 0));
    }

    @Test
    public void theScreenListsTheCommentsNewestFirstAndOffersDeleteOnOwnOnly() {
        AllComment screen = comments("1");
        assertEquals("Comments", screen.getSupportActionBar().getTitle().toString());
        assertEquals("Shared it with my family", commentText(comment(screen, 0)));
        assertEquals("Beautiful words", commentText(comment(screen, 3)));
        // Only the logged-in user's own comments show a delete icon, and row 0 is user 1's.
        assertEquals(View.VISIBLE, comment(screen, 0).findViewById(R.id.imageView_delete_comment_item).getVisibility());
        // comment 3 is Bob's
        assertEquals(View.GONE, comment(screen, 1).findViewById(R.id.imageView_delete_comment_item).getVisibility());
    }

    @Test
    public void anEmptyCommentIsRefusedAndOneAddedComesFirstOnTheDetail() {
        AllComment screen = comments("1");
        send(screen, "");
        assertEquals("Please enter a comment", ((TextView) screen.findViewById(R.id.editText_all_comment)).getError().toString());
        send(screen, "Me too");
        // The status starts with four comments, so after an addition the detail's counter reads 5
        // and the new comment heads both lists.
        waitUntil(() -> commentText(comment(screen, 0)).equals("Me too"));
        waitUntil(() -> text(detail, R.id.textView_comment_scd).equals("View all (5)"));
        assertEquals("Me too", firstOnDetail());
    }

    @Test
    public void aCommentDeletedThereLeavesTheDetailAndTheTotalDrops() {
        AllComment screen = comments("1");
        comment(screen, 0).findViewById(R.id.imageView_delete_comment_item).performClick();
        // Deleting the newest of the four leaves 3, and the next comment moves to the top on both
        // screens.
        waitUntil(() -> text(detail, R.id.textView_comment_scd).equals("View all (3)"));
        assertEquals("Thanks, everyone!", firstOnDetail());
        assertEquals("Thanks, everyone!", commentText(comment(screen, 0)));
    }

    @Test
    public void aGuestIsSentToLogin() {
        // loginRequested is static, so it is reset first; otherwise a value left by an earlier
        // test could make this one pass.
        ConnectionHelper.loginRequested = false;
        // A null id skips the login in DetailTest.main, so the screen is opened as a guest.
        AllComment screen = comments(null);
        send(screen, "Hello");
        assertEquals(Login.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ConnectionHelper.loginRequested);
    }
}
