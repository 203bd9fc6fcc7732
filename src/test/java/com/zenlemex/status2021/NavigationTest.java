/*
 * Robolectric tests of MainActivity's navigation. A later run goes from the splash screen to Home.
 * Each drawer entry puts its screen into the main frame with its arguments and toolbar title.
 * Requests that fail after their screen is removed only hide that screen's spinner. Notification
 * intents open a screen above Home, and back leaves full screen before it leaves the status. The
 * status bar view takes its height from the window insets. The shown helper reads the fragment now
 * in frameLayout_main, and MainActivity.toolbar is a static field read directly.
 */
package com.zenlemex.status2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.category.CategoryFragment;
import app.category.CategoryItemsFragment;
import app.category.FavoritesFragment;
import app.category.FavouritesFragment;
import app.category.HomeFragment;
import app.category.HomeFragment2;
import app.category.MyDownloadFragment;
import app.category.MyUploadFragment;
import app.category.PortraitFragment;
import app.category.PortraitStatusFragment;
import app.category.ReferenceCodeFragment;
import app.category.RelatedStatusFragment;
import app.category.RelatedStatusFragment2;
import app.category.SettingsFragment;
import app.category.StatusDetailFragment;
import app.category.StatusGridFragment;
import app.category.SubCategoryFragment;

import com.google.android.material.navigation.NavigationView;
import com.zenlemex.status2021.activity.Login;
import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.activity.SplashScreen;
import com.zenlemex.status2021.util.ApiConfig;
import com.zenlemex.status2021.util.ConnectionHelper;
import com.zenlemex.status2021.util.StatusBarView;
import com.zenlemex.status2021.util.VideoPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NavigationTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frameLayout_main);
    }

    @Test
    public void laterRunLandsOnHome() {
        // With the first run marked done, the splash goes to MainActivity; the first-run test in
        // SettingsTest shows it otherwise opens Language.
        new VideoPreferences(context).setFirstRun(false);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(shown(main) instanceof HomeFragment2);
        assertEquals("Home", MainActivity.toolbar.getTitle().toString());
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() {
        // Granted, the storage screens' permission check ends at once (Dexter allows one at a time)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Each row holds a menu id, the expected fragment class, an argument key to check (null to
        // skip the check) and its value. The same class appears twice with different "type"
        // values, so the argument is what tells the status screens from the download screens.
        Object[][] entries = {
                {R.id.nav_category, CategoryFragment.class, "type", "category"},
                {R.id.nav_favourite, FavoritesFragment.class, "typeLayout", "Landscape"},
                {R.id.nav_download, MyDownloadFragment.class, "typeLayout", "Landscape"},
                {R.id.nav_status_image, StatusGridFragment.class, "type", "status"},
                {R.id.nav_status_video, PortraitFragment.class, "type", "status"},
                {R.id.nav_saved_image, StatusGridFragment.class, "type", "download"},
                {R.id.nav_saved_video, PortraitFragment.class, "type", "download"},
                {R.id.nav_reference_code, ReferenceCodeFragment.class, null, null},
                {R.id.nav_setting, SettingsFragment.class, null, null},
                {R.id.nav_home, HomeFragment2.class, null, null},
        };
        for (Object[] entry : entries) {
            nav.getMenu().performIdentifierAction((int) entry[0], 0);
            // The fragment may be put in after the click returns, so its class is polled rather
            // than checked once.
            waitUntil(() -> ((Class<?>) entry[1]).isInstance(shown(main)));
            if (entry[2] != null) {
                assertEquals(entry[3], shown(main).getArguments().getString((String) entry[2]));
            }
            // The toolbar title must match the title of the menu item that was chosen.
            assertEquals(nav.getMenu().findItem((int) entry[0]).getTitle().toString(), MainActivity.toolbar.getTitle().toString());
        }
        // Login is not a fragment: this entry starts the Login activity.
        nav.getMenu().performIdentifierAction(R.id.nav_login, 0);
        assertEquals(Login.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Walks the view tree depth first and collects each visible ProgressBar. Hidden bars are
     * skipped, and a ProgressBar's own children are never visited.
     */
    private static void addSpinners(View view, List<View> spinners) {
        if (view instanceof ProgressBar && view.getVisibility() == View.VISIBLE) {
            spinners.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                addSpinners(((ViewGroup) view).getChildAt(i), spinners);
            }
        }
    }

    // Each screen is left before its request fails (the server answers 404): the failure only
    // hides the left screen's spinner
    @Test
    public void aRequestFailingAfterItsScreenIsLeftIsDropped() {
        // A user is stored first, so the screens run as they do for a logged-in user.
        new ConnectionHelper(context).login("1", "User", "");
        FragmentManager fragments = Robolectric.buildActivity(MainActivity.class).setup().get().getSupportFragmentManager();
        // Pointed at a path the server does not know, so every request fails. It is set after
        // MainActivity is built, so only the screens added below use it.
        ApiConfig.API_URL = server.url() + "missing/";
        Bundle args = new Bundle();
        args.putString("type", "category");
        args.putString("typeLayout", "Landscape");
        // One shared bundle serves every screen, with each id-like key set to "1".
        for (String key : new String[] {"id", "category_name", "post_id", "cat_id"}) {
            args.putString(key, "1");
        }
        List<View> spinners = new ArrayList<>();
        for (Fragment screen : new Fragment[] {new HomeFragment2(), new HomeFragment(), new CategoryFragment(),
                new CategoryItemsFragment(), new SubCategoryFragment(), new FavoritesFragment(), new FavouritesFragment(),
                new MyUploadFragment(), new PortraitStatusFragment(), new ReferenceCodeFragment(),
                new RelatedStatusFragment(), new RelatedStatusFragment2()}) {
            screen.setArguments(args);
            fragments.beginTransaction().add(R.id.frameLayout_main, screen).commitNow();
            // Counting the spinners first lets the check prove that this screen added at least one
            // visible spinner of its own, so its request is still running.
            int shown = spinners.size();
            addSpinners(screen.requireView(), spinners);
            assertTrue(spinners.size() > shown);
            // Removing the screen at once, before its request fails, is the case under test.
            fragments.beginTransaction().remove(screen).commitNow();
        }
        // Each failure arrives after its screen is gone; the test passes only if every collected
        // spinner ends up GONE and no callback throws.
        waitUntil(() -> spinners.stream().allMatch(spinner -> spinner.getVisibility() == View.GONE));
    }

    @Test
    public void accountNotificationOpensTheUsersStatusesOverHome() {
        // An account_status notification carrying user id "2".
        Intent intent = new Intent(context, MainActivity.class).putExtra("type", "account_status").putExtra("id", "2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(shown(main) instanceof MyUploadFragment);
        assertEquals("2", shown(main).getArguments().getString("id"));
        // Back pops MyUploadFragment and shows Home, so Home was placed beneath it.
        main.onBackPressed();
        waitUntil(() -> shown(main) instanceof HomeFragment2);
    }

    @Test
    public void backInFullScreenLeavesFullScreenFirst() {
        Intent intent = new Intent(context, MainActivity.class).putExtra("type", "single_status")
                .putExtra("id", "3").putExtra("status_type", "video");
        // visible() attaches the window, so the full-screen flag and the orientation request take
        // effect.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        waitUntil(() -> main.findViewById(R.id.linearLayout_parent_scd).getVisibility() == View.VISIBLE);
        // Full screen hides the toolbar and asks for landscape.
        main.findViewById(R.id.imageView_fullscreen_scd).performClick();
        assertEquals(View.GONE, MainActivity.toolbar.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());

        // The first back only leaves full screen: the toolbar is back, the orientation is
        // portrait, FLAG_FULLSCREEN is cleared and the detail is still shown.
        main.onBackPressed();
        assertEquals(View.VISIBLE, MainActivity.toolbar.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(shown(main) instanceof StatusDetailFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ll_detail_scd).getVisibility());

        // The second back pops the detail to Home and leaves the activity open.
        main.onBackPressed();
        waitUntil(() -> shown(main) instanceof HomeFragment2);
        assertFalse(main.isFinishing());
    }

    @Test
    public void statusBarViewTakesTheInsetsHeight() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StatusBarView bar = main.findViewById(R.id.statusBar_main);
        ViewGroup column = (ViewGroup) bar.getParent();
        // The bar sits first in the same column as the toolbar, directly above it.
        assertEquals(0, column.indexOfChild(bar));
        assertEquals(1, column.indexOfChild(MainActivity.toolbar));
        // The insets go down from the activity's root, as the window hands them on
        main.findViewById(R.id.drawer_layout).dispatchApplyWindowInsets(
                new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 48, 0, 0)).build());
        // An exact width of 720 and an unspecified height leave the height to the bar's own
        // measure, which must give the 48 px top inset.
        bar.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals(48, bar.getMeasuredHeight());
    }
}
