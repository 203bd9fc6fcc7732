/*
 * Robolectric tests of the login screen against the test server. A correct email and password
 * stores the user's id, name and image and opens the main screen. A wrong pair keeps the screen
 * open with a message, and blank fields are refused before anything is sent. A guest who taps
 * favourite on a status is sent to login and then returned to that same status. The static
 * ConnectionHelper.loginRequested flag is shared by all tests and activities, so it decides where
 * a finished login goes.
 */
package com.zenlemex.status2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import app.category.StatusDetailFragment;

import com.google.android.material.navigation.NavigationView;
import com.zenlemex.status2021.activity.Login;
import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.util.ConnectionHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

    /**
     * Returns as soon as the click is handled; the server's answer comes later, so callers wait on
     * isFinishing or a toast before asserting.
     */
    private static Login logIn(Intent intent, String email, String password) {
        Login login = Robolectric.buildActivity(Login.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.editText_email_login)).setText(email);
        ((EditText) login.findViewById(R.id.editText_password_login)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        return login;
    }

    @Test
    public void rightPairStoresUserAndOpensMain() {
        // Reset because the flag is static and may be left true by another test; the last test
        // shows that while it is true, login finishes without starting MainActivity, which would
        // break the check at the end of this test.
        ConnectionHelper.loginRequested = false;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_login, 0);
        // The intent the drawer sends is captured and given to logIn, so Login starts with exactly
        // the extras the app passes.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), intent.getComponent().getClassName());

        Login login = logIn(intent, "alice@example.com", "alice123");
        waitUntil(login::isFinishing);
        ConnectionHelper connectionHelper = new ConnectionHelper(login);
        assertTrue(connectionHelper.isLoggedIn());
        assertEquals("1", connectionHelper.getUserId());
        assertEquals("Alice Demo", connectionHelper.sharedPreferences.getString(connectionHelper.userNameKey, null));
        // Only the path's ending is checked, so the test does not depend on the host part of the
        // image URL.
        assertTrue(connectionHelper.sharedPreferences.getString(connectionHelper.userImageKey, "").endsWith("/media/user_1.png"));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPairShowsServerMessage() {
        Login login = logIn(new Intent(RuntimeEnvironment.getApplication(), Login.class), "alice@example.com", "bob123");
        // Waiting for the toast shows the answer has arrived before checking that nothing was
        // stored and the screen stayed open.
        waitUntil(() -> "Email or password is wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(new ConnectionHelper(login).isLoggedIn());
    }

    @Test
    public void emptyFieldsAreRefused() {
        // A single space counts as an empty email, so the field is trimmed before the check.
        Login login = logIn(new Intent(RuntimeEnvironment.getApplication(), Login.class), " ", "alice123");
        EditText email = login.findViewById(R.id.editText_email_login);
        assertEquals(login.getString(R.string.please_enter_email), email.getError().toString());

        email.setText("alice@example.com");
        ((EditText) login.findViewById(R.id.editText_password_login)).setText("");
        login.findViewById(R.id.button_login).performClick();
        EditText password = login.findViewById(R.id.editText_password_login);
        assertEquals(login.getString(R.string.please_enter_password), password.getError().toString());
        // nothing was sent
        assertEquals(View.GONE, login.findViewById(R.id.progressbar_login).getVisibility());
    }

    @Test
    public void guestFavouriteGoesToLoginAndBackToTheStatus() {
        // The controller is kept so main can be paused while Login is in front and resumed after
        // it, as when returning from another activity.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        StatusDetailFragment detail = new StatusDetailFragment();
        Bundle args = new Bundle();
        args.putString("id", "1");
        args.putString("type", "home");
        args.putString("status_type", "quote");
        args.putInt("position", 0);
        detail.setArguments(args);
        main.getSupportFragmentManager().beginTransaction()
                .add(R.id.frameLayout_main, detail, "quote").addToBackStack("quote").commit();
        // The parent layout turning visible marks that the status has loaded, so the favourite
        // button can now be tapped.
        waitUntil(() -> detail.getView() != null
                && detail.getView().findViewById(R.id.linearLayout_parent_scd).getVisibility() == View.VISIBLE);

        detail.getView().findViewById(R.id.imageView_fav_scd).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Login.class.getName(), intent.getComponent().getClassName());
        // Tapping favourite as a guest sets the flag, which later makes Login finish instead of
        // opening a new MainActivity.
        assertTrue(ConnectionHelper.loginRequested);

        controller.pause();
        Login login = logIn(intent, "alice@example.com", "alice123");
        waitUntil(login::isFinishing);
        // Only after resume does main react to the login; then the flag is cleared and the same
        // detail fragment is still on top.
        controller.resume();
        assertFalse(ConnectionHelper.loginRequested);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertSame(detail, main.getSupportFragmentManager().findFragmentById(R.id.frameLayout_main));

        // now logged in, the same button favourites the status
        detail.getView().findViewById(R.id.imageView_fav_scd).performClick();
        // Now logged in, the same click reaches the server instead of opening Login.
        waitUntil(() -> "Added to favourites".equals(ShadowToast.getTextOfLatestToast()));
    }
}
