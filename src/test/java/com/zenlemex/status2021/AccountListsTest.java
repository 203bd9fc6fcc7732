/*
 * Runs the main screen's account-only entries under Robolectric: the favourites list and its
 * layout switch, the guest messages, a user's own statuses, and the reference code's copy and
 * share. Most tests log a user in through ConnectionHelper before building MainActivity, then open
 * a drawer entry with openEntry and read the fragment in frameLayout_main through top. The lists
 * come from the server that AppTest starts, so loadedList waits for an adapter. texts then
 * flattens every visible row into one string that the assertions search.
 */
package com.zenlemex.status2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.category.FavoritesFragment;
import app.category.FavouritesFragment;

import com.google.android.material.navigation.NavigationView;
import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.util.ConnectionHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class AccountListsTest extends AppTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Fires the drawer entry the way a tap would, through the navigation menu.
     */
    private static MainActivity openEntry(MainActivity main, int entry) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(entry, 0);
        // Idling the main looper runs the fragment transaction the entry committed, so the new
        // screen and its views exist before the caller looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static View top(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frameLayout_main).getView();
    }

    /**
     * Returns once the list has an adapter, which is taken as the sign that the answer arrived;
     * the rows are only bound when texts lays the list out.
     */
    private static RecyclerView loadedList(MainActivity main, int id) {
        RecyclerView list = top(main).findViewById(id);
        waitUntil(() -> list.getAdapter() != null);
        return list;
    }

    // The texts of the visible views of all rows, laid out tall enough for every row
    private static String texts(View view) {
        if (view instanceof RecyclerView) {
            // A RecyclerView binds only the rows that fit its height, so it is given exactly 720
            // by 20000 pixels and laid out before its children are read; a nested list gets the
            // same size when the recursion reaches it.
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 720, 20000);
        }
        StringBuilder out = new StringBuilder();
        // A hidden or gone view adds nothing, and neither do any of its children, so text that a
        // row hides is left out.
        if (view.getVisibility() == View.VISIBLE) {
            // Any TextView subclass, a button for example, counts as text, and each text is
            // followed by a newline; other views add text only through their children.
            if (view instanceof TextView) {
                out.append(((TextView) view).getText()).append('\n');
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    out.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return out.toString();
    }

    @Test
    public void favouritesListAndSwitchLayouts() {
        new ConnectionHelper(app()).login("1", "Alice Demo", "");
        MainActivity main = openEntry(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.nav_favourite);
        String rows = texts(loadedList(main, R.id.recyclerView_sub_category));
        // The whole collected text is the failure message, so a failing run shows what the list
        // did hold.
        assertTrue(rows, rows.contains("Love letters") && rows.contains("Sunset over the hills"));
        assertFalse(rows.contains("Morning motivation"));

        // The floating button switches the layout; the screen it opens is FavouritesFragment,
        // while the landscape one is FavoritesFragment.
        top(main).findViewById(R.id.fab_sub_category).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The switched screen has its own list, so loadedList waits for that list's adapter again.
        RecyclerView.Adapter<?> grid = loadedList(main, R.id.recyclerView_sub_category).getAdapter();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameLayout_main) instanceof FavouritesFragment);
        // status 5 alone, as a portrait cell (view type 1); 2 would be the footer
        assertEquals(1, grid.getItemViewType(0));
        // Every later item must be of view type 2, so no second status is in the grid.
        for (int i = 1; i < grid.getItemCount(); i++) {
            assertEquals(2, grid.getItemViewType(i));
        }

        // A second tap switches back, and the landscape screen receives its layout through the
        // typeLayout argument.
        top(main).findViewById(R.id.fab_sub_category).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment back = main.getSupportFragmentManager().findFragmentById(R.id.frameLayout_main);
        assertTrue(back instanceof FavoritesFragment);
        assertEquals("Landscape", back.getArguments().getString("typeLayout"));
    }

    @Test
    public void guestSeesNotLoggedIn() {
        // Nothing is logged in here, so the favourites entry answers with the not-logged-in toast
        // and hides textView_sub_category.
        MainActivity main = openEntry(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.nav_favourite);
        assertEquals(main.getString(R.string.you_have_not_login), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, top(main).findViewById(R.id.textView_sub_category).getVisibility());

        // The reference code screen puts the same not-logged-in text in its no-data view and hides
        // its main layout.
        openEntry(main, R.id.nav_reference_code);
        TextView noData = top(main).findViewById(R.id.textView_noDataFound_reference_code);
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals(main.getString(R.string.you_have_not_login), noData.getText().toString());
        assertEquals(View.GONE, top(main).findViewById(R.id.rel_reference_code_fragment).getVisibility());
    }

    @Test
    public void userStatusesMarkInReviewOnOwnListOnly() {
        new ConnectionHelper(app()).login("4", "Dan Smith", "");
        String own = statusesOf("4");
        assertTrue(own, own.contains("Sunrise run") && own.contains("Autumn leaves"));
        String inReview = app().getString(R.string.in_review);
        // split with limit -1 keeps trailing empty pieces, so n marks always give n + 1 pieces,
        // even when the text ends with a mark; for example "a X b X" splits into "a ", " b " and
        // "", which counts 2.
        assertEquals(own, 3, own.split(inReview, -1).length - 1);

        // Logging in as user 1 and opening user 4's list again shows it as another user sees it:
        // one status fewer and no review mark.
        new ConnectionHelper(app()).login("1", "Alice Demo", "");
        String other = statusesOf("4");
        assertTrue(other.contains("Autumn leaves"));
        assertFalse(other.contains("Sunrise run") || other.contains(inReview));
    }

    // A user's statuses, opened as a notification's "account_status" opens them
    private static String statusesOf(String id) {
        // The type and id extras ask MainActivity to open that account's statuses at start. A new
        // activity is built on each call, so each list is fetched under the login current at that
        // moment.
        Intent intent = new Intent(app(), MainActivity.class).putExtra("type", "account_status").putExtra("id", id);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return texts(loadedList(main, R.id.recyclerView_myUpload_fragment));
    }

    @Test
    public void referenceCodeCopiedAndShared() {
        new ConnectionHelper(app()).login("1", "Alice Demo", "");
        MainActivity main = openEntry(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.nav_reference_code);
        TextView code = top(main).findViewById(R.id.textView_reference_code);
        // The code is read from the server, so the test waits until the text view holds it instead
        // of reading it right away.
        waitUntil(() -> code.getText().toString().equals("ALICE01"));

        top(main).findViewById(R.id.linearLayout_copy_reference_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ALICE01", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.copy_text), ShadowToast.getTextOfLatestToast());

        // clickMenuItem goes through the activity's options menu; the intent it starts is a
        // chooser whose EXTRA_INTENT holds the SEND intent that carries the text.
        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The text must start with the label, ":-" and the code; whatever follows is not checked.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(main.getString(R.string.your_reference_code) + ":-ALICE01"));
    }
}
