/*
 * Tests the status detail screen's share and download actions under Robolectric, against the
 * `server` from AppTest. Each test builds a MainActivity, adds a StatusDetailFragment over it and
 * clicks its views. It then checks the started intent, the latest toast, the files written to
 * external storage and the rows in DownloadDatabase. Share tests make a target app look installed
 * by registering its package with the shadow PackageManager. Download tests first grant storage
 * and log a user in. The last tests reach the downloads screen through the navigation drawer and
 * check how it lists saved items and switches between list and grid.
 */
package com.zenlemex.status2021;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.category.MyDownloadFragment;
import app.category.StatusDetailFragment;
import app.category.SubCategoryFragment2;
import app.database.DownloadDatabase;
import app.model.StatusItem;

import com.google.android.material.navigation.NavigationView;
import com.karumi.dexter.DexterActivity;
import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.util.ApiConfig;
import com.zenlemex.status2021.util.ConnectionHelper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubs.api.StubServer;

public class ShareDownloadTest extends AppTest {

    /**
     * The activity that click, text and sharedIntent read from; it is null until openDetail or a
     * test builds one, and each new build replaces it.
     */
    private MainActivity main;

    /**
     * Registers only a package name; the share tests show this is enough for the share to go ahead
     * instead of showing the install toast.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Without this grant, the download click starts a permission request instead, as
     * deniedStoragePermissionShowsItsMessage shows.
     */
    private void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The id decides whose download it is: user 1's download raises the count, while user 2's in
     * ownDownloadIsNotCountedAndASecondPressWaits leaves it unchanged.
     */
    private void login(String id) {
        new ConnectionHelper(RuntimeEnvironment.getApplication()).login(id, "User " + id, "");
    }

    // As the lists open a status: StatusDetailFragment added over MainActivity's screen
    private void openDetail(String id, String statusType) {
        // A fresh activity on each call, so a second openDetail in one test reloads the status and
        // shows its updated download count.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StatusDetailFragment fragment = new StatusDetailFragment();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("type", "home");
        args.putString("status_type", statusType);
        args.putInt("position", 0);
        fragment.setArguments(args);
        main.getSupportFragmentManager().beginTransaction().add(R.id.frameLayout_main, fragment, id).addToBackStack(id).commit();
        // The parent layout only becomes visible once the status has loaded, so clicks made after
        // this see its data.
        waitUntil(() -> fragment.getView() != null && fragment.getView().findViewById(R.id.linearLayout_parent_scd).getVisibility() == View.VISIBLE);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private Intent sharedIntent() {
        // getNextStartedActivity removes the intent it returns, so each started activity can be
        // read only once.
        Intent started = shadowOf(main).getNextStartedActivity();
        // Some share paths wrap the send intent in a chooser; unwrapping lets callers check the
        // inner ACTION_SEND either way.
        return started.getAction().equals(Intent.ACTION_CHOOSER) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
    }

    @Test
    public void quoteSharedToInstalledWhatsappSendsItsText() {
        install("com.whatsapp");
        openDetail("1", "quote");
        click(R.id.imageView_whatsapp_scd);
        Intent sent = sharedIntent();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("Love is patience", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareToMissingAppShowsItsMessage() {
        // No package is installed here, so the share stops at the toast and starts nothing.
        openDetail("2", "image");
        click(R.id.imageView_whatsapp_scd);
        assertEquals("Please install WhatsApp", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void quoteGoesToMessengerNotFacebook() {
        // Only the Facebook package is present, yet a quote looks for Messenger, so the toast
        // still appears.
        install("com.facebook.katana");
        openDetail("1", "quote");
        click(R.id.imageView_facebook_scd);
        assertEquals("Please install Facebook Messenger", ShadowToast.getTextOfLatestToast());
    }

    // Shares the status to an installed WhatsApp: the media goes through the cache file
    private File shareThroughCache(String id, String statusType, String cacheName) {
        install("com.whatsapp");
        openDetail(id, statusType);
        click(R.id.imageView_whatsapp_scd);
        // The media is fetched in the background and the share starts only after it is written, so
        // this waits for the started activity without taking it off the list.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent sent = sharedIntent();
        // Callers pass the name the app uses for the cached media, e.g. file2.jpg for image status
        // 2 and file3.mp4 for video status 3.
        File cached = new File(main.getExternalCacheDir(), cacheName);
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(Uri.fromFile(cached), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        return cached;
    }

    @Test
    public void imageIsFetchedIntoTheCacheAndHandedToTheApp() {
        assertTrue(shareThroughCache("2", "image", "file2.jpg").length() > 0);
    }

    @Test
    public void videoIsFetchedIntoTheCacheAndHandedToTheApp() {
        // Checks the exact byte count, not just that the file is non-empty.
        assertEquals(2862, shareThroughCache("3", "video", "file3.mp4").length());
    }

    @Test
    public void failedVideoFetchSharesNothing() {
        install("com.whatsapp");
        openDetail("3", "video");
        // The server is stopped after the detail has loaded, so only the media fetch fails.
        server.stop();
        click(R.id.imageView_whatsapp_scd);
        waitUntil(() -> main.getString(R.string.failed_try_again).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void moreOptionsRowSharesTheUrl() {
        openDetail("2", "image");
        click(R.id.imageView_more_scd);
        // The bottom sheet is added asynchronously under this tag, so the test polls until it can
        // be found.
        waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("Bottom Sheet Dialog Fragment") != null);
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Bottom Sheet Dialog Fragment");
        sheet.getDialog().findViewById(R.id.ll_share_bottom_sheet).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // This row shares the media URL as text, not a cached file.
        assertEquals(server.url() + "media/land_green.png", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * Checks the blue, green and red bytes (shifts 0, 8 and 16) within 6 of each other and ignores
     * alpha, so small encoding differences still pass; e.g. expected 0x43A047 and actual 0x45A045
     * pass.
     */
    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(expected >> shift & 0xff, actual >> shift & 0xff, 6);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadWatermarksThePictureWritesTheFileRecordsItAndCountsIt() throws Exception {
        grantStorage();
        login("1");
        openDetail("2", "image");
        // The server reports 10 downloads for status 2 before the click.
        assertEquals("10", text(R.id.textView_download_scd));
        click(R.id.ll_download_scd);
        // downloadEnabled is a static flag that the download sets back once it finishes; the count
        // must also reach 11.
        waitUntil(() -> ConnectionHelper.downloadEnabled && text(R.id.textView_download_scd).equals("11"));
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
        // The file is saved as status_<id>.jpg, here status_2.jpg, even though land_green.png is
        // served.
        File saved = new File(ApiConfig.imageDownloadPath, "status_2.jpg");
        byte[] bytes = Files.readAllBytes(saved.toPath());
        Bitmap picture = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        int width = picture.getWidth(), height = picture.getHeight();
        // watermark.png is amber, land_green.png green
        assertColor(0xFFC107, picture.getPixel(width - 1, height - 1));
        assertColor(0x43A047, picture.getPixel(0, 0));
        assertColor(0x43A047, picture.getPixel(width / 2, height / 2));
        assertColor(0x43A047, picture.getPixel(width - 1, 0));
        // The download is recorded under its layout, Landscape, with the status id and file name.
        List<StatusItem> downloads = new DownloadDatabase(main).getDownloads("Landscape");
        assertEquals(1, downloads.size());
        assertEquals("2", downloads.get(0).getId());
        assertEquals("status_2.jpg", downloads.get(0).getFileName());

        // switched off in the server's data: the file is saved as served
        Field store = StubServer.class.getDeclaredField("store");
        store.setAccessible(true);
        Field watermarkOnOff = store.getType().getDeclaredField("watermarkOnOff");
        watermarkOnOff.setAccessible(true);
        watermarkOnOff.set(store.get(server), "false");
        // The detail is reopened so the screen loads the changed setting; the count reaching 12
        // shows the second download was counted too.
        openDetail("2", "image");
        click(R.id.ll_download_scd);
        waitUntil(() -> ConnectionHelper.downloadEnabled && text(R.id.textView_download_scd).equals("12"));
        try (InputStream served = StubServer.class.getResourceAsStream("media/land_green.png")) {
            // Byte-for-byte equal to the served resource, so the picture was written without being
            // decoded and encoded again.
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(saved.toPath()));
        }
    }

    @Test
    public void ownDownloadIsNotCountedAndASecondPressWaits() {
        grantStorage();
        login("2");
        openDetail("2", "image");
        click(R.id.ll_download_scd);
        // The second click comes while the first download is still running, which gives the "not
        // available now" toast.
        click(R.id.ll_download_scd);
        assertEquals("Downloading is not available now, try again later", ShadowToast.getTextOfLatestToast());
        waitUntil(() -> ConnectionHelper.downloadEnabled);
        openDetail("2", "image");
        // After the download finishes, a reload still shows 10, unlike user 1's download in the
        // test above.
        assertEquals("10", text(R.id.textView_download_scd));
    }

    @Test
    public void deniedStoragePermissionShowsItsMessage() {
        openDetail("2", "image");
        click(R.id.ll_download_scd);
        // The click goes to the permission library, which starts its own activity; that intent is
        // used to build it.
        Intent dexter = shadowOf(main).getNextStartedActivity();
        Activity permissionScreen = Robolectric.buildActivity(DexterActivity.class, dexter).setup().get();
        // The denial is fed back with the same request code the screen asked with, so the app's
        // permission callback handles it.
        int requestCode = shadowOf(permissionScreen).getLastRequestedPermission().requestCode;
        permissionScreen.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Storage permission is needed to save files", ShadowToast.getTextOfLatestToast());
        // A denied permission leaves nothing recorded.
        assertTrue(new DownloadDatabase(main).getDownloads("Landscape").isEmpty());
    }

    // Records a download as the detail screen does and waits until it is saved
    private void download(String id, String title, String image, String layout) {
        // Calls saveStatus directly with the status id, title, media URL, layout, type "image" and
        // external-link flag "false", leaving the other fields empty.
        new ConnectionHelper(main).saveStatus(id, title, "", "", server.url() + "media/" + image, "", layout, "image", "", "false");
        waitUntil(() -> ConnectionHelper.downloadEnabled);
    }

    private void openMyDownloads() {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_download, 0);
        // The progress bar is gone once the list has finished loading.
        waitUntil(() -> main.findViewById(R.id.progressbar_sub_category) != null
                && main.findViewById(R.id.progressbar_sub_category).getVisibility() == View.GONE);
    }

    private RecyclerView.ViewHolder firstRow() {
        RecyclerView list = main.findViewById(R.id.recyclerView_sub_category);
        // Rows are bound after layout, so the first view holder can be null for a while.
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        return list.findViewHolderForAdapterPosition(0);
    }

    @Test
    public void myDownloadsListsADownloadUntilItsFileIsGone() {
        grantStorage();
        // external storage outlives a test: start with no downloaded file
        for (String folder : new String[]{ApiConfig.videoDownloadPath, ApiConfig.imageDownloadPath}) {
            // listFiles returns null when the folder does not exist yet, which the loop guard
            // allows.
            File[] files = new File(folder).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        download("2", "Sunset over the hills", "land_green.png", "Landscape");
        openMyDownloads();
        View row = firstRow().itemView;
        assertEquals("Sunset over the hills", ((TextView) row.findViewById(R.id.textView_download_adapter)).getText().toString());

        // Removing the file and reloading shows the empty text and also removes the database row,
        // so listing drops records whose file is gone.
        assertTrue(new File(ApiConfig.imageDownloadPath, "status_2.jpg").delete());
        openMyDownloads();
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView_sub_category).getVisibility());
        assertTrue(new DownloadDatabase(main).getDownloads("Landscape").isEmpty());
    }

    @Test
    public void downloadScreensSwitchBetweenListAndGrid() {
        grantStorage();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        download("5", "Morning motivation", "port_teal.png", "Portrait");
        openMyDownloads();
        // A Portrait download still shows the empty text on this screen; the grid opened next
        // shows it.
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView_sub_category).getVisibility());

        // The same floating button switches to the grid and, pressed again, back to the list.
        main.findViewById(R.id.fab_sub_category).performClick();
        waitUntil(() -> current() instanceof SubCategoryFragment2);
        RecyclerView grid = main.findViewById(R.id.recyclerView_sub_category);
        assertTrue(grid.getLayoutManager() instanceof GridLayoutManager);
        View cell = firstRow().itemView;
        assertEquals("Morning motivation", ((TextView) cell.findViewById(R.id.textView_download_adapter)).getText().toString());

        main.findViewById(R.id.fab_sub_category).performClick();
        waitUntil(() -> current() instanceof MyDownloadFragment);
    }

    /**
     * Whatever fragment is currently in the main frame.
     */
    private Fragment current() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frameLayout_main);
    }
}
