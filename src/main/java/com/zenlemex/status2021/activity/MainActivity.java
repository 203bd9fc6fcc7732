/*
 * Hosts the app's fragment screens in one container under a shared toolbar and navigation drawer.
 * It routes drawer taps, notification extras and event-bus events to those screens. On first
 * creation it shows HomeFragment2, then adds the fragment named by a notification's type extra on
 * top of Home with a back-stack entry. Drawer choices go through openScreen, which clears the back
 * stack and replaces the container, so each choice starts a fresh stack. From onCreate to
 * onDestroy it listens for BooleanFlag to track a video's full screen and ResultHolder to mark the
 * category entry, and onBackPressed uses the tracked full-screen state.
 */
package com.zenlemex.status2021.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.category.CategoryFragment;
import app.category.CategoryItemsFragment;
import app.category.FavoritesFragment;
import app.category.HomeFragment2;
import app.category.MyDownloadFragment;
import app.category.MyUploadFragment;
import app.category.PortraitFragment;
import app.category.ReferenceCodeFragment;
import app.category.SettingsFragment;
import app.category.StatusDetailFragment;
import app.category.StatusGridFragment;

import com.google.android.material.navigation.NavigationView;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.util.BooleanFlag;
import com.zenlemex.status2021.util.EventBusHolder;
import com.zenlemex.status2021.util.ResultHolder;
import com.zenlemex.status2021.util.SourceHolder;

import org.greenrobot.eventbus.Subscribe;

/**
 * Holds the toolbar every screen titles, the main container and the navigation drawer; opens
 * Home, and the target of a notification's extras on top of it.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Static, so fragments can title or hide it without a reference to this activity. It holds the
     * toolbar of the most recently created MainActivity.
     */
    public static Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    /**
     * Set by BooleanFlag events and cleared by back.
     */
    private boolean isFullscreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        // A title set on the action bar keeps the activity's title (the app name, applied after
        // the first screen has titled the toolbar) from replacing the screens' titles
        getSupportActionBar().setTitle(R.string.home);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        // The toggle puts the drawer icon on the toolbar and opens or closes the drawer from it;
        // syncState draws the icon for the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open, R.string.close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        // Paired with the unregister in onDestroy; both @Subscribe methods below receive events
        // only between the two calls.
        EventBusHolder.getEventBus().register(this);

        // Runs only on first creation. After a recreation the fragment manager restores the shown
        // fragments, and the notification is not opened a second time.
        if (savedInstanceState == null) {
            openScreen(new HomeFragment2(), null, null);
            navigationView.setCheckedItem(R.id.nav_home);
            // Its transaction is queued after Home's, so the notification's fragment lies above
            // Home and back returns to Home.
            openNotification(getIntent());
        }
    }

    // The screen a notification names: a status, a category's statuses or a user's statuses
    private void openNotification(Intent intent) {
        String type = intent.getStringExtra("type");
        // An intent without a type extra, such as a plain launch, opens nothing. A type outside
        // the three cases returns at default.
        if (type == null) {
            return;
        }
        Bundle bundle = new Bundle();
        Fragment fragment;
        switch (type) {
            case "single_status":
                fragment = new StatusDetailFragment();
                bundle.putString("id", intent.getStringExtra("id"));
                // The notification's id is passed on as the fragment's argument, together with the
                // status_type extra for single_status.
                bundle.putString("type", "notification");
                bundle.putString("status_type", intent.getStringExtra("status_type"));
                break;
            case "category":
                fragment = new CategoryItemsFragment();
                bundle.putString("id", intent.getStringExtra("id"));
                bundle.putString("category_name", intent.getStringExtra("title"));
                bundle.putString("type", "category");
                // category opens the landscape item list, with the notification's title as
                // category_name.
                bundle.putString("typeLayout", "Landscape");
                break;
            case "account_status":
                fragment = new MyUploadFragment();
                bundle.putString("id", intent.getStringExtra("id"));
                bundle.putString("type", "account_status");
                break;
            default:
                return;
        }
        fragment.setArguments(bundle);
        // add rather than replace keeps Home in the container beneath it. The back-stack entry
        // makes back remove only this fragment.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frameLayout_main, fragment, type)
                .addToBackStack(type)
                .commit();
    }

    // Replaces the main container and empties the back stack
    private void openScreen(Fragment fragment, String key, String value) {
        // Without a key the fragment gets no arguments bundle at all; with one, it gets exactly
        // one string argument.
        if (key != null) {
            Bundle bundle = new Bundle();
            bundle.putString(key, value);
            fragment.setArguments(bundle);
        }
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so stacked screens such as a
        // notification's fragment are gone before the replace below. Popping immediately keeps
        // this step ahead of that replace.
        getSupportFragmentManager().popBackStackImmediate(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        // The replace is not added to the back stack, so back from a drawer screen reaches
        // super.onBackPressed with an empty stack and the activity finishes.
        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_main, fragment).commit();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_home) {
            openScreen(new HomeFragment2(), null, null);
        } else if (id == R.id.nav_category) {
            openScreen(new CategoryFragment(), "type", "category");
        } else if (id == R.id.nav_favourite) {
            openScreen(new FavoritesFragment(), "typeLayout", "Landscape");
        } else if (id == R.id.nav_download) {
            openScreen(new MyDownloadFragment(), "typeLayout", "Landscape");
        } else if (id == R.id.nav_status_image) {
            // StatusGridFragment and PortraitFragment each serve two entries, told apart by the
            // type argument "status" or "download".
            openScreen(new StatusGridFragment(), "type", "status");
        } else if (id == R.id.nav_status_video) {
            openScreen(new PortraitFragment(), "type", "status");
        } else if (id == R.id.nav_saved_image) {
            openScreen(new StatusGridFragment(), "type", "download");
        } else if (id == R.id.nav_saved_video) {
            openScreen(new PortraitFragment(), "type", "download");
        } else if (id == R.id.nav_reference_code) {
            openScreen(new ReferenceCodeFragment(), null, null);
        } else if (id == R.id.nav_setting) {
            openScreen(new SettingsFragment(), null, null);
        } else if (id == R.id.nav_login) {
            // Login opens as its own activity; the container and the toolbar title stay as they
            // were.
            startActivity(new Intent(this, Login.class));
        }
        if (id != R.id.nav_login) {
            // The entry's title; a screen that sets its own sets it when it opens, after this
            toolbar.setTitle(item.getTitle());
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        // Returning true shows the tapped item as selected in the drawer.
        return true;
    }

    // A video's full screen hides the toolbar; leaving it shows the toolbar again
    @Subscribe
    public void getFullscreen(BooleanFlag booleanFlag) {
        // A BooleanFlag with enabled true hides the toolbar and makes the next back press leave
        // full screen instead of the screen.
        isFullscreen = booleanFlag.getEnabled();
        toolbar.setVisibility(isFullscreen ? View.GONE : View.VISIBLE);
    }

    // CategoryFragment opened from Home's "view all"
    @Subscribe
    public void getResult(ResultHolder resultHolder) {
        // Only marks the Category entry as checked in the drawer; the container is not changed
        // here.
        navigationView.setCheckedItem(R.id.nav_category);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then leaves full screen, and only after that falls to
        // the default handling.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (isFullscreen) {
            // Back leaves a video's full screen before it leaves the screen
            isFullscreen = false;
            // Restores the layout here, without a BooleanFlag event, which is why isFullscreen is
            // reset by hand above.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            toolbar.setVisibility(View.VISIBLE);
            EventBusHolder.getEventBus().post(new SourceHolder(""));
        } else {
            // With a fragment on the back stack this pops it; with an empty stack the activity
            // finishes.
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the bus keeps no reference to the destroyed activity.
        EventBusHolder.getEventBus().unregister(this);
    }
}
