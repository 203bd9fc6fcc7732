/*
 * Tests StatusDetailFragment for quotes, images and videos: likes, favourites, follows, comments,
 * related statuses, search and the video player. main builds MainActivity, logged in unless userId
 * is null, and open adds a detail over frameLayout_main. loaded waits until the detail's parent
 * layout is visible, which the tests take as the status having loaded. The static helpers view,
 * click, text and row are shared with CommentsTest, and row waits until a list has bound the
 * requested position.
 */
package com.zenlemex.status2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.category.MyUploadFragment;
import app.category.RelatedStatusFragment;
import app.category.RelatedStatusFragment2;
import app.category.SearchResultsFragment;
import app.category.StatusDetailFragment;
import app.model.StatusItem;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.zenlemex.status2021.activity.Login;
import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.activity.ViewImage;
import com.zenlemex.status2021.util.ConnectionHelper;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DetailTest extends AppTest {

    static MainActivity main(String userId) {
        if (userId != null) {
            new ConnectionHelper(RuntimeEnvironment.getApplication()).login(userId, "Test", "");
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Fragment top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frameLayout_main);
    }

    static StatusDetailFragment loaded(MainActivity main) {
        // The checks run in this order so that none of them touches a missing fragment or view:
        // the top may not be a detail yet, and a detail may not have a view yet.
        waitUntil(() -> top(main) instanceof StatusDetailFragment && top(main).getView() != null
                && view(top(main), R.id.linearLayout_parent_scd).getVisibility() == View.VISIBLE);
        return (StatusDetailFragment) top(main);
    }

    // Adds a status's detail over Home, as HomeFragment.openStatusDetail does
    static StatusDetailFragment open(MainActivity main, String id, String statusType) {
        StatusDetailFragment fragment = new StatusDetailFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("status_type", statusType);
        fragment.setArguments(args);
        // The status id is both the tag and the back-stack name; add keeps the screen below in
        // place, so Back returns to it.
        main.getSupportFragmentManager().beginTransaction().add(R.id.frameLayout_main, fragment, id).addToBackStack(id).commit();
        return loaded(main);
    }

    static <T extends View> T view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    static void click(Fragment fragment, int id) {
        view(fragment, id).performClick();
    }

    static String text(Object parent, int id) {
        // parent is either a Fragment, whose root view is searched, or a View such as a list row;
        // anything else fails the cast.
        View view = parent instanceof Fragment ? ((Fragment) parent).getView() : (View) parent;
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static View row(RecyclerView list, int position) {
        // It waits without scrolling, so the position must fall inside the area the list has laid
        // out.
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aGuestSeesAQuoteInItsColourAndALikeSendsHimToLogin() {
        ConnectionHelper.loginRequested = false;
        MainActivity main = main(null);
        StatusDetailFragment detail = open(main, "1", "quote");
        TextView quote = view(detail, R.id.textView_quotes_scd);
        assertEquals("Love is patience", quote.getText().toString());
        // The colour is read from the ColorDrawable behind the quote; any other background fails
        // the cast.
        assertEquals(0xFFE91E63, ((ColorDrawable) quote.getBackground()).getColor());
        // A guest's like starts Login and sets loginRequested.
        click(detail, R.id.imageView_like_scd);
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ConnectionHelper.loginRequested);
    }

    @Test
    public void anImageShowsAndATapOpensViewImage() {
        MainActivity main = main(null);
        StatusDetailFragment detail = open(main, "2", "image");
        // An image has no play button.
        assertEquals(View.GONE, view(detail, R.id.imageView_play_scd).getVisibility());
        click(detail, R.id.imageView_scd);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The path handed to ViewImage is an absolute address under this test's server url.
        assertEquals(server.url() + "media/land_green.png", intent.getStringExtra("path"));
        ViewImage viewImage = Robolectric.buildActivity(ViewImage.class, intent).setup().get();
        assertEquals("Image", viewImage.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void likeFavouriteAndFollowFromAListRow() throws Exception {
        // Home sits inside the first fragment of the activity, in that fragment's own child
        // manager.
        MainActivity main = main("1");
        Fragment home = main.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()
                .findFragmentById(R.id.frameLayout_home_main);
        RecyclerView rows = view(home, R.id.recyclerView_landscape_home);
        // status 30, Dan's image
        row(rows, 0).performClick();
        StatusDetailFragment detail = loaded(main);
        // Each like flips the count, first to 11 and then back to 10; the wait checks the detail
        // and the Home row together, so the row is updated as well.
        for (String likes : new String[] {"11", "10"}) {
            click(detail, R.id.imageView_like_scd);
            waitUntil(() -> text(detail, R.id.textView_like_scd).equals(likes)
                    && text(row(rows, 0), R.id.textView_like_home_status).equals(likes));
        }
        // The Home list is private, so reflection reads landscapeItems to reach the item behind
        // row 0 and watch its favourite field change.
        Field field = home.getClass().getDeclaredField("landscapeItems");
        field.setAccessible(true);
        StatusItem item = ((List<StatusItem>) field.get(home)).get(0);
        for (String favourite : new String[] {"true", "false"}) {
            click(detail, R.id.imageView_fav_scd);
            waitUntil(() -> item.getFavourite().equals(favourite));
            int icon = favourite.equals("true") ? R.drawable.ic_fav_hov : R.drawable.ic_fav;
            // Drawables loaded from the same resource share one ConstantState, so assertSame shows
            // which icon is set.
            assertSame(detail.getResources().getDrawable(icon).getConstantState(),
                    ((ImageView) view(detail, R.id.imageView_fav_scd)).getDrawable().getConstantState());
        }
        // Following turns the label to Unfollow, and the second click turns it back to Follow.
        for (String label : new String[] {"Unfollow", "Follow"}) {
            click(detail, R.id.textView_follow_scd);
            waitUntil(() -> text(detail, R.id.textView_follow_scd).equals(label));
        }
    }

    @Test
    public void aCommentAppearsAtTheTopAndAnEmptyOneIsRefused() {
        StatusDetailFragment detail = open(main("1"), "1", "quote");
        TextView input = view(detail, R.id.editText_comment_scd);
        click(detail, R.id.imageView_comment_scd);
        assertEquals("Please enter a comment", input.getError().toString());
        input.setText("Lovely");
        click(detail, R.id.imageView_comment_scd);
        // Status 1 starts with four comments, so the counter reads 5 once the new one is saved,
        // and that comment is listed first.
        waitUntil(() -> text(detail, R.id.textView_comment_scd).equals("View all (5)"));
        assertEquals("Lovely", text(row(view(detail, R.id.recyclerView_comment_scd), 0), R.id.textView_text_comment_item));
    }

    @Test
    public void theRelatedStripAndButtonOpenRelatedStatuses() {
        MainActivity main = main(null);
        StatusDetailFragment detail = open(main, "1", "quote");
        // Tapping the first related status opens it, and the wait lasts until the fragment on top
        // is no longer the first detail.
        row(view(detail, R.id.recyclerView_scd_fragment), 0).performClick();
        waitUntil(() -> top(main) != detail);
        // status 21 in the place of 1
        StatusDetailFragment related = loaded(main);
        assertEquals("Hearts and stars", MainActivity.toolbar.getTitle().toString());
        // A single back-stack entry, the one open added, means the related status took the first
        // detail's place instead of stacking on it.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        // For a quote the related button opens RelatedStatusFragment; for status 5, an image, it
        // opens RelatedStatusFragment2. row(..., 0) only waits until the first cell is bound.
        click(related, R.id.button_related_scd);
        waitUntil(() -> top(main) instanceof RelatedStatusFragment);
        row(view(top(main), R.id.recyclerView_portrait_fragment), 0);
        click(open(main, "5", "image"), R.id.button_related_scd);
        waitUntil(() -> top(main) instanceof RelatedStatusFragment2);
        row(view(top(main), R.id.recyclerView_portrait_fragment), 0);
    }

    @Test
    public void anOwnStatusCanNotBeLikedOrFollowedAndItsCardOpensItsStatuses() {
        MainActivity main = main("4");
        StatusDetailFragment detail = open(main, "30", "image");
        // On the user's own status, the like and the follow are each refused with a toast.
        click(detail, R.id.imageView_like_scd);
        assertEquals("You cannot like your own status", ShadowToast.getTextOfLatestToast());
        click(detail, R.id.textView_follow_scd);
        assertEquals("You cannot follow yourself", ShadowToast.getTextOfLatestToast());
        // The user card opens MyUploadFragment for the status owner, id 4.
        click(detail, R.id.cardView_user_scd);
        waitUntil(() -> top(main) instanceof MyUploadFragment);
        assertEquals("4", top(main).getArguments().getString("id"));
    }

    @Test
    public void aSearchFromTheDetailShowsTheResultsAlone() {
        MainActivity main = main(null);
        open(main, "1", "quote");
        ((SearchView) MainActivity.toolbar.getMenu().findItem(R.id.ic_searchView).getActionView()).setQuery("love", true);
        // setQuery with submit set to true runs the search as if it had been typed and sent.
        waitUntil(() -> top(main) instanceof SearchResultsFragment);
        // After the search the back stack is empty, so the detail is not kept under the results.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aVideoViewIsCountedOnceWhenPlaybackEndsAndEachPlayerIsReleased() {
        MainActivity main = main("1");
        StatusDetailFragment detail = open(main, "3", "video");
        click(detail, R.id.imageView_play_scd);
        PlayerView playerView = view(detail, R.id.player_view);
        Player first = playerView.getPlayer();
        assertEquals(server.url() + "media/clip.mp4", first.getCurrentMediaItem().playbackProperties.uri.toString());
        // The count becomes 60 once this first playback is counted; the second playback below must
        // not raise it.
        waitUntil(() -> text(detail, R.id.textView_view_scd).equals("60"));
        click(detail, R.id.imageView_play_scd);
        // a second play releases the first player, Back the second
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        Player second = playerView.getPlayer();
        waitUntil(() -> second.getPlaybackState() == Player.STATE_ENDED);
        // After the second playback ends the count is still 60, so the view was counted only once.
        assertEquals("60", text(detail, R.id.textView_view_scd));
        // Leaving the detail through the back stack must release the second player as well.
        main.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(Player.STATE_IDLE, second.getPlaybackState());
    }
}
