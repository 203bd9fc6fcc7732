/*
 * Robolectric tests of the settings screen and the screens it opens. They cover a theme saved and
 * applied after a restart through the splash, the cache size shown and cleared, and the stored
 * notification switch. They also cover the text screens, the contact and verification forms and
 * account deletion. Two tests check that the language chosen at first run or from Home's menu
 * narrows Home's rows. Helpers open settings through the drawer, take the next started activity's
 * intent so each screen gets what the app sent, and read view texts. connectionHelper reads the
 * same preferences the app writes.
 */
package com.zenlemex.status2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zenlemex.status2021.activity.AVStatus;
import com.zenlemex.status2021.activity.AboutUs;
import com.zenlemex.status2021.activity.AccountVerification;
import com.zenlemex.status2021.activity.ContactUs;
import com.zenlemex.status2021.activity.DeleteAccount;
import com.zenlemex.status2021.activity.EarnPoint;
import com.zenlemex.status2021.activity.Faq;
import com.zenlemex.status2021.activity.Language;
import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.activity.PrivacyPolice;
import com.zenlemex.status2021.activity.SplashScreen;
import com.zenlemex.status2021.util.ConnectionHelper;
import com.zenlemex.status2021.util.VideoPreferences;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.api.StubServer;

public class SettingsTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final ConnectionHelper connectionHelper = new ConnectionHelper(app);

    // Settings opened from the drawer, as the user does
    private static MainActivity openSettings(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The listener is called directly, then the main looper is idled so the fragment
        // transaction has run before returning.
        main.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_setting));
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static MainActivity openSettings() {
        // Builds a fresh MainActivity for tests that need no earlier state.
        return openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // A one-element array lets the lambda store the intent it polls. Polling is needed because
        // some starts happen only after a request answers.
        Intent[] intent = new Intent[1];
        waitUntil(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    // Every text in Home's landscape rows
    private static String homeRows(Activity main) {
        RecyclerView rows = main.findViewById(R.id.recyclerView_landscape_home);
        // Returns an empty string while the list or its adapter is missing, so a caller's
        // waitUntil keeps polling instead of failing on null.
        if (rows == null || rows.getAdapter() == null) {
            return "";
        }
        // Without measure and layout the RecyclerView creates no item views, so collect would find
        // no text.
        rows.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        rows.layout(0, 0, 720, rows.getMeasuredHeight());
        StringBuilder texts = new StringBuilder();
        collect(rows, texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView) {
            // A '|' after each text keeps neighbouring texts from running together in the contains
            // checks.
            texts.append(((TextView) view).getText()).append('|');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    // AppCompat recreates every activity it knows of when the night mode changes; in the app
    // finishAffinity has closed them, here earlier tests' activities are still open: forget them
    private static void forgetOpenActivities() throws Exception {
        // getDeclaredField throws NoSuchFieldException if AppCompatDelegate has no private static
        // field named sActivityDelegates.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    @Test
    public void themeIsSavedAndAppliedAfterRestart() throws Exception {
        MainActivity main = openSettings();
        assertEquals("System default", text(main, R.id.textView_themType_setting));
        main.findViewById(R.id.rel_them_setting).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.radioButton_dark_them).performClick();
        dialog.findViewById(R.id.textView_ok_them).performClick();
        // Choosing dark and pressing OK stores "dark" and finishes main, which restarts through
        // the splash screen.
        assertEquals("dark", connectionHelper.sharedPreferences.getString(connectionHelper.themeKey, ""));
        assertTrue(main.isFinishing());

        // The first run is cleared so the splash opens MainActivity, not Language.
        new VideoPreferences(app).setFirstRun(false);
        forgetOpenActivities();
        // The night mode is static, so finally resets it and forgets the activities again, or
        // later tests would run in dark mode.
        try {
            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, next(main, SplashScreen.class)).setup().get();
            // The splash reads the stored theme and sets the default night mode before
            // MainActivity starts.
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            MainActivity again = Robolectric.buildActivity(MainActivity.class, next(splash, MainActivity.class)).setup().get();
            assertTrue(new ConnectionHelper(again).isDarkMode());
            assertEquals("Dark", text(openSettings(again), R.id.textView_themType_setting));
        } finally {
            forgetOpenActivities();
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    @Test
    public void cacheSizeIsShownAndClearingEmptiesIt() throws Exception {
        File cache = app.getExternalCacheDir();
        try (RandomAccessFile file = new RandomAccessFile(new File(cache, "media.tmp"), "rw")) {
            // 1572864 bytes is 1.5 × 1048576, so the size is shown in megabytes of 1048576 bytes
            // with one decimal: "Size 1.5 MB".
            file.setLength(1572864);
        }
        MainActivity main = openSettings();
        assertEquals("Size 1.5 MB", text(main, R.id.textView_size_setting));
        main.findViewById(R.id.imageView_clear_setting).performClick();
        // Clearing deletes the files in the external cache and shows the size again as 0.0.
        assertEquals(0, cache.list().length);
        assertEquals("Size 0.0 MB", text(main, R.id.textView_size_setting));
    }

    @Test
    public void notificationSwitchIsStored() {
        MainActivity main = openSettings();
        TextView switchSetting = main.findViewById(R.id.switch_setting);
        switchSetting.performClick();
        // Reading with a default of true means false can only come from a written value, so one
        // click turned the switch off and stored it.
        assertFalse(connectionHelper.sharedPreferences.getBoolean(connectionHelper.notificationKey, true));
        // Opening settings again rebuilds the switch from the stored value.
        openSettings(main);
        assertFalse(((android.widget.Checkable) main.findViewById(R.id.switch_setting)).isChecked());
    }

    @Test
    public void eachTextScreenOpensWithItsText() {
        MainActivity main = openSettings();
        // Three parallel arrays: row i opens screens.get(i), which must show texts[i].
        int[] rows = {R.id.textView_aboutUs_setting, R.id.textView_privacy_policy_setting, R.id.textView_faq_setting, R.id.textView_point_setting};
        int[] texts = {R.string.about_us_text, R.string.privacy_policy_text, R.string.faq_text, R.string.earn_point_text};
        List<Class<? extends Activity>> screens = List.of(AboutUs.class, PrivacyPolice.class, Faq.class, EarnPoint.class);
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            Activity screen = Robolectric.buildActivity(screens.get(i), next(main, screens.get(i))).setup().get();
            assertEquals(app.getString(texts[i]), text(screen, R.id.textView_text));
        }
    }

    @Test
    public void contactMessageIsSentAndEmptyFieldsRefused() {
        MainActivity main = openSettings();
        main.findViewById(R.id.textView_contactUs_setting).performClick();
        ContactUs contact = Robolectric.buildActivity(ContactUs.class, next(main, ContactUs.class)).setup().get();
        EditText name = contact.findViewById(R.id.editText_name_contact);
        EditText message = contact.findViewById(R.id.editText_message_contact);
        View send = contact.findViewById(R.id.button_send_contact);

        send.performClick();
        // With every field empty, only the name's error is checked.
        assertEquals(app.getString(R.string.please_enter_name), name.getError().toString());
        name.setText("Alice");
        ((EditText) contact.findViewById(R.id.editText_email_contact)).setText("alice@example.com");
        ((EditText) contact.findViewById(R.id.editText_subject_contact)).setText("Hello");
        // A message of spaces counts as empty, and no toast shows that nothing was sent.
        message.setText("  ");
        send.performClick();
        assertEquals(app.getString(R.string.please_enter_message), message.getError().toString());
        assertNull(ShadowToast.getLatestToast());

        message.setText("Nice app");
        send.performClick();
        waitUntil(contact::isFinishing);
        assertEquals("Thank you, your message has been sent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void verificationRequestIsSentThenStatusShowsPending() {
        // A stored user lets the verification screen receive the name.
        connectionHelper.login("1", "Alice Demo", "");
        MainActivity main = openSettings();
        main.findViewById(R.id.textView_verification_setting).performClick();
        Intent intent = next(main, AccountVerification.class);
        assertEquals("Alice Demo", intent.getStringExtra("name"));
        AccountVerification request = Robolectric.buildActivity(AccountVerification.class, intent).setup().get();
        assertEquals("Alice Demo", text(request, R.id.editText_fullName_verification));
        ((EditText) request.findViewById(R.id.editText_message_verification)).setText("It is me");
        request.findViewById(R.id.button_send_verification).performClick();
        waitUntil(request::isFinishing);
        assertEquals("Your verification request has been sent", ShadowToast.getTextOfLatestToast());

        // After a request is sent, the same row opens AVStatus instead of AccountVerification.
        main.findViewById(R.id.textView_verification_setting).performClick();
        AVStatus status = Robolectric.buildActivity(AVStatus.class, next(main, AVStatus.class)).setup().get();
        waitUntil(() -> text(status, R.id.textView_av_status).equals("Your verification request is pending"));
    }

    @Test
    public void deletedAccountIsLoggedOutAndGoneOnTheServer() throws Exception {
        connectionHelper.login("1", "Alice Demo", "");
        MainActivity main = openSettings();
        main.findViewById(R.id.textView_deleteAccount_setting).performClick();
        DeleteAccount delete = Robolectric.buildActivity(DeleteAccount.class, next(main, DeleteAccount.class)).setup().get();
        delete.findViewById(R.id.button_delete_account).performClick();
        Intent home = next(delete, MainActivity.class);
        // Deleting starts MainActivity with FLAG_ACTIVITY_CLEAR_TASK, finishes the screen and logs
        // the user out.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(delete.isFinishing());
        assertFalse(connectionHelper.isLoggedIn());

        // The account is gone on the server
        Field store = StubServer.class.getDeclaredField("store");
        // The server's private store is read by reflection and its user(int) lookup is called;
        // null for id 1 shows the deletion reached the server.
        store.setAccessible(true);
        Method user = store.getType().getDeclaredMethod("user", int.class);
        user.setAccessible(true);
        assertNull(user.invoke(store.get(server), 1));
    }

    @Test
    public void firstRunLanguageNarrowsHome() {
        // No first-run flag is set, so the splash opens Language with type "splash".
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent intent = next(splash, Language.class);
        assertEquals("splash", intent.getStringExtra("type"));
        Language language = Robolectric.buildActivity(Language.class, intent).setup().get();
        ListView list = language.findViewById(R.id.listView_language);
        waitUntil(() -> list.getCount() == 3);
        // Clicking position 2 picks the third language, stored as "3", and saving also ends the
        // first run.
        list.performItemClick(null, 2, 2);
        language.findViewById(R.id.button_save_language).performClick();
        assertEquals("3", connectionHelper.getLanguageIds());
        assertFalse(new VideoPreferences(app).isFirstRun());
        assertTrue(language.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next(language, MainActivity.class)).setup().get();
        // Home then shows only rows of that language: "Mountain lake" and "Keep going" but not
        // "Autumn leaves".
        waitUntil(() -> homeRows(main).contains("Mountain lake"));
        assertTrue(homeRows(main).contains("Keep going"));
        assertFalse(homeRows(main).contains("Autumn leaves"));
    }

    @Test
    public void languagesChosenFromHomesMenuReloadHome() {
        new VideoPreferences(app).setFirstRun(false);
        // Starting with language "1" makes Home show "Autumn leaves".
        connectionHelper.setLanguageIds("1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitUntil(() -> homeRows(main).contains("Autumn leaves"));

        MainActivity.toolbar.getMenu().performIdentifierAction(R.id.search_language, 0);
        Intent intent = next(main, Language.class);
        // main is paused, saved and stopped, as when Language covers it.
        controller.pause().saveInstanceState(new android.os.Bundle()).stop();
        Language language = Robolectric.buildActivity(Language.class, intent).setup().get();
        ListView list = language.findViewById(R.id.listView_language);
        waitUntil(() -> list.getCount() == 3);
        // The stored id "1" preselects the first item. The clicks toggle it off and turn on items
        // 1 and 2, giving "2,3".
        assertTrue(list.isItemChecked(0));
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 2, 2);
        language.findViewById(R.id.button_save_language).performClick();
        assertEquals("2,3", connectionHelper.getLanguageIds());
        assertTrue(language.isFinishing());
        // Opened from Home's menu, Language only finishes; restarting and resuming main is what
        // reloads Home.
        assertNull(shadowOf(language).getNextStartedActivity());

        controller.restart().resume();
        waitUntil(() -> homeRows(main).contains("Forest path") && homeRows(main).contains("Keep going"));
        assertFalse(homeRows(main).contains("Autumn leaves"));
    }
}
