/*
 * Tests Home and the screens reached from it: the slider, the portrait and landscape lists with
 * paging, the category strip and grid with their layout switches, search, a blocked account and an
 * offline start. start logs a user in and builds MainActivity. top runs pending fragment
 * transactions before reading frameLayout_main, and inHome does the same for the child manager of
 * the Home container. tap scrolls a list to a position and waits for that row before clicking it,
 * and assertOpens checks the opened detail by its arguments.
 */
package com.zenlemex.status2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.category.CategoryFragment;
import app.category.CategoryItemsFragment;
import app.category.PortraitStatusFragment;
import app.category.SearchResultsFragment;
import app.category.StatusDetailFragment;
import app.category.SubCategoryFragment;

import com.google.android.material.navigation.NavigationView;
import com.zenlemex.status2021.activity.Login;
import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.util.ConnectionHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class HomeTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private MainActivity start(String userId) {
        new ConnectionHelper(context).login(userId, "User", "");
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Fragment top(MainActivity main) {
        // Without this, a fragment committed by a click just before would not be found yet.
        main.getSupportFragmentManager().executePendingTransactions();
        return main.getSupportFragmentManager().findFragmentById(R.id.frameLayout_main);
    }

    private static Fragment inHome(MainActivity main) {
        // Home is a container whose own child manager holds the inner screen in
        // frameLayout_home_main, and that manager's pending transactions run first for the same
        // reason.
        Fragment home2 = top(main);
        home2.getChildFragmentManager().executePendingTransactions();
        return home2.getChildFragmentManager().findFragmentById(R.id.frameLayout_home_main);
    }

    private static <T extends View> T view(Fragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    private static int count(RecyclerView list) {
        // No adapter counts as zero rows, so waits can poll before the data arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    private static void tap(RecyclerView list, int position) {
        // Scrolling first lets the list bind a row that is off screen; the wait covers the layout
        // that follows.
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    // A tap opens the status with the row's id and status type
    private static void assertOpens(MainActivity main, String id, String statusType) {
        Fragment detail = top(main);
        assertTrue(detail instanceof StatusDetailFragment);
        assertEquals(id, detail.getArguments().getString("id"));
        assertEquals(statusType, detail.getArguments().getString("status_type"));
    }

    private static void search(int itemId, String text) {
        // The toolbar menu may not be inflated yet, so the wait lasts until the item exists.
        waitUntil(() -> MainActivity.toolbar.getMenu().findItem(itemId) != null);
        ((SearchView) MainActivity.toolbar.getMenu().findItem(itemId).getActionView()).setQuery(text, true);
    }

    @Test
    public void homeShowsSliderPortraitsAndRowsAndLoadsSecondPage() {
        MainActivity main = start("1");
        Fragment home = inHome(main);
        RecyclerView rows = view(home, R.id.recyclerView_landscape_home);
        RecyclerView portraits = view(home, R.id.recyclerView_portrait_home);
        ViewPager slider = view(home, R.id.slider_home);
        waitUntil(() -> count(rows) == 11 && count(portraits) == 10 && slider.getAdapter() != null);
        assertEquals(5, slider.getAdapter().getCount());
        // The floating button stays hidden while the page is at the top and shows after the scroll
        // down.
        assertEquals(View.GONE, view(home, R.id.fab_home).getVisibility());

        // at the bottom while offline no page is asked for; back online, the second page comes
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored afterwards.
        NetworkInfo network = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        NestedScrollView scroll = view(home, R.id.nestedScrollView_home);
        // At the bottom with no network, Home shows the internet toast instead of loading a page.
        scroll.scrollTo(0, 100000);
        waitUntil(() -> context.getString(R.string.internet_connection).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(manager).setActiveNetworkInfo(network);
        // Scrolling to the top and back down makes a new scroll change, so the bottom is reached
        // again with the network back; the second page then raises the rows from 11 to 18.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, 100000);
        waitUntil(() -> count(rows) == 18);
        assertEquals(View.VISIBLE, view(home, R.id.fab_home).getVisibility());

        // slide 2 (status 11) links out, slide 0 (status 22) opens the status
        ((View) slider.getAdapter().instantiateItem(slider, 2)).performClick();
        // This adapter's instantiateItem returns the slide's view, so the click above acts like a
        // tap on slide 2, and the browser intent it started is read here.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/workout", browser.getDataString());
        ((View) slider.getAdapter().instantiateItem(slider, 0)).performClick();
        assertOpens(main, "22", "image");
        // Back returns to Home before the next tap.
        main.getSupportFragmentManager().popBackStackImmediate();
        tap(portraits, 0);
        assertOpens(main, "29", "gif");
        main.getSupportFragmentManager().popBackStackImmediate();
        tap(rows, 0);
        assertOpens(main, "30", "image");
    }

    @Test
    public void leavingHomeStopsItsSlider() {
        MainActivity main = start("1");
        ViewPager slider = view(inHome(main), R.id.slider_home);
        waitUntil(() -> slider.getAdapter() != null);
        // Selecting the drawer item directly, without a tap, switches the main frame to
        // CategoryFragment.
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_category));
        assertTrue(top(main) instanceof CategoryFragment);
        int shown = slider.getCurrentItem();
        // the slider moves on every 3 s while Home is open
        long end = System.currentTimeMillis() + 3500;
        // The wait idles the looper in 20 ms steps for 3.5 s, longer than one slide period, so a
        // slider that was still running would have moved.
        waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals(shown, slider.getCurrentItem());
    }

    @Test
    public void homeStripOpensCategoryInHomeAndSwitchesLayoutsBothWays() {
        MainActivity main = start("1");
        Fragment home2 = top(main);
        // The category strip belongs to the Home container, not to the inner screen.
        RecyclerView strip = view(home2, R.id.recyclerView_home_main_fragment);
        waitUntil(() -> count(strip) == 5);
        // Tapping a category swaps the inner screen of the Home container and leaves the strip in
        // place.
        tap(strip, 1);
        Fragment items = inHome(main);
        assertTrue(items instanceof CategoryItemsFragment);
        RecyclerView rows = view(items, R.id.recyclerView_sub_category);
        waitUntil(() -> count(rows) == 5);

        // The container's own floating button toggles the inner screen between
        // CategoryItemsFragment and a SubCategoryFragment with typeLayout set to Portrait.
        View fab = view(home2, R.id.fab_home_main);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        Fragment portrait = inHome(main);
        assertTrue(portrait instanceof SubCategoryFragment);
        assertEquals("Portrait", portrait.getArguments().getString("typeLayout"));
        RecyclerView cells = view(portrait, R.id.recyclerView_sub_category);
        // The same category gives 5 landscape rows and 4 portrait cells.
        waitUntil(() -> count(cells) == 4);
        fab.performClick();
        Fragment again = inHome(main);
        assertTrue(again instanceof CategoryItemsFragment);
        waitUntil(() -> count(view(again, R.id.recyclerView_sub_category)) == 5);

        // the last entry, "view all", opens the category grid
        tap(strip, 4);
        assertTrue(top(main) instanceof CategoryFragment);
        // Opening the grid from the strip also checks the matching drawer entry.
        assertEquals(R.id.nav_category, ((NavigationView) main.findViewById(R.id.nav_view)).getCheckedItem().getItemId());
    }

    @Test
    public void categoryGridOpensStatusesAndSwitchesLayoutsBothWays() {
        MainActivity main = start("1");
        NavigationView drawer = main.findViewById(R.id.nav_view);
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_category));
        Fragment grid = top(main);
        RecyclerView tiles = view(grid, R.id.recyclerView_category);
        waitUntil(() -> count(tiles) == 4);
        tap(tiles, 1);
        Fragment items = top(main);
        assertTrue(items instanceof CategoryItemsFragment);
        // Tile 1 opens the category with id 2.
        assertEquals("2", items.getArguments().getString("id"));
        RecyclerView rows = view(items, R.id.recyclerView_sub_category);
        waitUntil(() -> count(rows) == 5);
        tap(rows, 0);
        // Its first row is status 25, a video.
        assertOpens(main, "25", "video");
        main.getSupportFragmentManager().popBackStackImmediate();

        // Here each list screen carries its own switch button, and each switch replaces the screen
        // in the main frame.
        view(items, R.id.fab_sub_category).performClick();
        Fragment portrait = top(main);
        assertTrue(portrait instanceof SubCategoryFragment);
        RecyclerView cells = view(portrait, R.id.recyclerView_sub_category);
        waitUntil(() -> count(cells) == 4);
        view(portrait, R.id.fab_sub_category).performClick();
        Fragment again = top(main);
        assertTrue(again instanceof CategoryItemsFragment);
        waitUntil(() -> count(view(again, R.id.recyclerView_sub_category)) == 5);
        // Back leaves the switched screens for the grid
        main.getSupportFragmentManager().popBackStackImmediate();
        // A single pop after two switches lands on the grid.
        assertTrue(top(main) instanceof CategoryFragment);
    }

    @Test
    public void portraitListPagesUntilAnEmptyPage() {
        MainActivity main = start("1");
        Fragment home = inHome(main);
        // The portrait button opens PortraitStatusFragment in the main frame.
        view(home, R.id.button_portrait_home).performClick();
        Fragment portraits = top(main);
        assertTrue(portraits instanceof PortraitStatusFragment);
        RecyclerView cells = view(portraits, R.id.recyclerView_portrait_fragment);
        // Ten cells plus, at position 10, the footer.
        waitUntil(() -> count(cells) == 11);
        // Bringing the footer into view leads the list to ask for the next page.
        cells.scrollToPosition(10);
        // the second page is empty: the footer's spinner goes
        waitUntil(() -> cells.findViewHolderForAdapterPosition(10) != null
                && ((ViewGroup) cells.findViewHolderForAdapterPosition(10).itemView).getChildAt(0).getVisibility() == View.GONE);
        // The empty page adds nothing, so the count stays 11.
        assertEquals(11, count(cells));
        tap(cells, 0);
        assertOpens(main, "29", "gif");
    }

    @Test
    public void searchShowsMatchingStatusesAndEmptyText() {
        MainActivity main = start("1");
        // ic_search_lg is Home's search item; a query that matches nothing opens
        // SearchResultsFragment with its empty text.
        search(R.id.ic_search_lg, "nothing like this");
        Fragment empty = top(main);
        assertTrue(empty instanceof SearchResultsFragment);
        View emptyText = view(empty, R.id.textView_sub_category);
        waitUntil(() -> emptyText.getVisibility() == View.VISIBLE);
        assertEquals(0, count(view(empty, R.id.recyclerView_sub_category)));

        // the results screen has its own search box: titles holding "love", any case
        search(R.id.ic_searchView, "LOVE");
        Fragment results = top(main);
        RecyclerView rows = view(results, R.id.recyclerView_sub_category);
        // Three statuses match, and the first one opens status 12.
        waitUntil(() -> count(rows) == 3);
        tap(rows, 0);
        assertOpens(main, "12", "image");
    }

    @Test
    public void blockedAccountAnswerLogsOut() {
        // User 3's account comes back as blocked, and a dialog shows once that answer arrives.
        MainActivity main = start("3");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button posted before the login state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button clears the login and starts Login.
        assertFalse(new ConnectionHelper(context).isLoggedIn());
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineHomeShowsMessage() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed before the activity starts, so the internet toast is already
        // there when start returns.
        shadowOf(manager).setActiveNetworkInfo(null);
        start("1");
        assertEquals(context.getString(R.string.internet_connection), ShadowToast.getTextOfLatestToast());
    }
}
