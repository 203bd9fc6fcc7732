/*
 * Tests NotificationExtenderExample, the OneSignal extender service. The push helper builds a
 * payload, hands it to the service and returns the single notification it posts. The open helper
 * replays the tap's saved intent through SplashScreen into MainActivity and returns the fragment
 * shown. The tests check the posted title, text, picture, icon, channel and immutable intent. They
 * also check that each data type leads to the right screen or intent: a status, a category, an
 * external link or just the app.
 */
package com.zenlemex.status2021.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.fragment.app.Fragment;

import app.category.CategoryItemsFragment;
import app.category.StatusDetailFragment;

import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;
import com.zenlemex.status2021.AppTest;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.activity.SplashScreen;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    // Hands the extender a push as OneSignal would and returns the notification it posts
    private Notification push(String title, String body, String bigPicture, String data) throws Exception {
        OSNotificationPayload payload = new OSNotificationPayload();
        payload.title = title;
        payload.body = body;
        payload.bigPicture = bigPicture;
        payload.additionalData = data == null ? null : new JSONObject(data);
        OSNotificationReceivedResult result = new OSNotificationReceivedResult();
        result.payload = payload;
        // The test requires the service to return true from processing.
        assertTrue(Robolectric.setupService(NotificationExtenderExample.class).onNotificationProcessing(result));
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one notification may be posted, so a test that pushes again first clears the
        // manager with cancelAll.
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    // Opens the notification's intent as a tap does: SplashScreen, then the activity it starts
    private Fragment open(Notification notification) {
        // With first run off, the splash goes on to MainActivity, whose intent is taken next.
        new VideoPreferences(context).setFirstRun(false);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Activity splash = Robolectric.buildActivity(SplashScreen.class, tap).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
        return main.getSupportFragmentManager().findFragmentById(R.id.frameLayout_main);
    }

    @Test
    public void statusPushOpensTheStatus() throws Exception {
        // The manifest must declare the service under the extender action for this package, and it
        // must be the first match.
        List<ResolveInfo> extenders = context.getPackageManager().queryIntentServices(
                new Intent("com.onesignal.NotificationExtender").setPackage(context.getPackageName()), 0);
        assertEquals(NotificationExtenderExample.class.getName(), extenders.get(0).serviceInfo.name);
        Notification notification = push("New status", "Funny cat video", server.url() + "media/land_orange.png",
                "{\"type\":\"single_status\",\"id\":\"3\",\"status_type\":\"video\",\"title\":\"Funny cat video\",\"external_link\":\"false\"}");
        assertEquals("New status", shadowOf(notification).getContentTitle().toString());
        assertEquals("Funny cat video", shadowOf(notification).getContentText().toString());
        // A big-picture URL gives a notification that carries the fetched picture.
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertEquals(R.drawable.ic_stat_onesignal_default, notification.getSmallIcon().getResId());
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        // The channel is named after the app and must exist in the manager.
        assertEquals(context.getString(R.string.app_name), notification.getChannelId());
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
        assertEquals("single_status", tap.getStringExtra("type"));
        assertEquals("3", tap.getStringExtra("id"));
        assertEquals("video", tap.getStringExtra("status_type"));
        assertEquals("Funny cat video", tap.getStringExtra("title"));

        Fragment shown = open(notification);
        assertTrue(shown instanceof StatusDetailFragment);
        assertEquals("3", shown.getArguments().getString("id"));
        // The toolbar is static and its title updates once the status loads, so the test waits for
        // it.
        waitUntil(() -> "Funny cat video".equals(MainActivity.toolbar.getTitle().toString()));
    }

    @Test
    public void categoryPushOpensTheCategorysStatuses() throws Exception {
        Fragment shown = open(push("Funny", "New funny statuses", null,
                "{\"type\":\"category\",\"id\":\"2\",\"title\":\"Funny\",\"external_link\":\"false\"}"));
        assertTrue(shown instanceof CategoryItemsFragment);
        assertEquals("2", shown.getArguments().getString("id"));
        assertEquals("Funny", shown.getArguments().getString("category_name"));
    }

    @Test
    public void linkPushOpensTheLink() throws Exception {
        // A link type opens the URL with ACTION_VIEW directly instead of going through the splash.
        Intent tap = shadowOf(push("Sale", "Our new site", null,
                "{\"type\":\"link\",\"external_link\":\"https://example.com/sunset\"}").contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("https://example.com/sunset", tap.getDataString());
    }

    @Test
    public void pushWithoutLinkTypeOrDataStillShows() throws Exception {
        // no external_link: the tap opens the category the push names
        Fragment shown = open(push("Funny", "New funny statuses", null, "{\"type\":\"category\",\"id\":\"2\",\"title\":\"Funny\"}"));
        assertTrue(shown instanceof CategoryItemsFragment);
        // link "false" and no type, then no extra data at all: the tap opens the app
        manager.cancelAll();
        Intent tap = shadowOf(push("Hello", "News", null, "{\"external_link\":\"false\"}").contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
        manager.cancelAll();
        tap = shadowOf(push("Hello", "More news", null, null).contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
    }
}
