/*
 * Tests the status-saver screens. Their grids list files from the status folder under external
 * storage and from the download folder, and their detail screens save or delete a file. Each test
 * starts with both folders emptied and writes files whose content is their own name. It opens
 * StatusGridFragment for images or PortraitFragment for videos with type "status" or "download".
 * It then checks the static lists that ApiConfig fills, the intent a tap starts, toasts and files.
 * A Recorder is registered on the shared event bus for each test and unregistered afterwards, so
 * it holds only that test's save events.
 */
package com.zenlemex.status2021;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.category.PortraitFragment;
import app.category.StatusGridFragment;

import com.zenlemex.status2021.activity.DownloadStatusDetail;
import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.activity.StatusDetail;
import com.zenlemex.status2021.util.ApiConfig;
import com.zenlemex.status2021.util.EventBusHolder;
import com.zenlemex.status2021.util.MessageHolder;
import com.zenlemex.status2021.util.UrlHolder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StatusSaverTest extends AppTest {

    /**
     * whatsApp is the folder statuses are read from, and saved is where they are copied.
     */
    private File whatsApp, saved;
    private MainActivity main;
    /**
     * JUnit makes a new test instance for every test, so the recorded list starts empty each time.
     */
    private final Recorder recorder = new Recorder();

    /**
     * Its subscriber methods are public so EventBus can call them; image receives MessageHolder
     * events and video receives UrlHolder events.
     */
    public static class Recorder {
        final List<Object> events = new ArrayList<>();

        @Subscribe
        public void image(MessageHolder event) { events.add(event); }

        @Subscribe
        public void video(UrlHolder event) { events.add(event); }
    }

    @Before
    public void emptyFolders() {
        whatsApp = new File(Environment.getExternalStorageDirectory() + "/" + ApiConfig.statusFolder);
        saved = new File(ApiConfig.downloadFolder);
        delete(whatsApp);
        delete(saved);
        EventBusHolder.getEventBus().register(recorder);
    }

    @After
    public void unregister() {
        EventBusHolder.getEventBus().unregister(recorder);
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty folder; listFiles is
     * null for a missing folder or a file.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Parent folders are created for nested names such as sub/b.jpg; the content is the name's
     * bytes, e.g. five bytes for a.jpg, which later lets a copy be checked.
     */
    private static void put(File folder, String name) throws IOException {
        new File(folder, name).getParentFile().mkdirs();
        Files.write(new File(folder, name).toPath(), name.getBytes());
    }

    // Opens the grid as the drawer does
    private RecyclerView openGrid(Fragment fragment, String type) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        fragment.setArguments(bundle);
        // commitNow runs the transaction at once, so requireView below has a view.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout_main, fragment).commitNow();
        RecyclerView grid = fragment.requireView().findViewById(R.id.recyclerView_portrait_fragment);
        // Done when the folder was empty and no adapter was set, or when every item has a bound
        // child.
        waitUntil(() -> grid.getAdapter() == null || grid.getChildCount() == grid.getAdapter().getItemCount());
        return grid;
    }

    private static List<String> names(List<File> files) {
        List<String> names = new ArrayList<>();
        files.forEach(file -> names.add(file.getName()));
        return names;
    }

    // Taps the row of the named file and returns the intent it started
    private Intent tap(RecyclerView grid, List<File> files, String name) {
        // Grid positions follow the order of the ApiConfig list; an unknown name gives -1 and no
        // view holder.
        int position = names(files).indexOf(name);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The detail intent must carry the same position, so it opens the tapped file.
        assertEquals(position, intent.getIntExtra("position", -1));
        return intent;
    }

    @Test
    public void statusImageGridListsJpgFilesTopLevelFirst() throws IOException {
        put(whatsApp, "sub/b.jpg");
        put(whatsApp, "a.jpg");
        put(whatsApp, "c.png");
        put(whatsApp, "d.JPG");
        RecyclerView grid = openGrid(new StatusGridFragment(), "status");
        // b.jpg from the subfolder is listed, while c.png and d.JPG are not, so only a lowercase
        // .jpg ending matches; a.jpg comes first.
        assertEquals(List.of("a.jpg", "b.jpg"), names(ApiConfig.statusFiles));
        assertEquals(2, grid.getChildCount());
        // Images show no play icon.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.imageView_play_portrait_adapter).getVisibility());
        Intent intent = tap(grid, ApiConfig.statusFiles, "b.jpg");
        assertEquals(StatusDetail.class.getName(), intent.getComponent().getClassName());
        assertEquals("image", intent.getStringExtra("type"));
    }

    @Test
    public void statusVideoGridListsMp4AndGifFiles() throws IOException {
        put(whatsApp, "v.mp4");
        put(whatsApp, "g.gif");
        put(whatsApp, "a.jpg");
        RecyclerView grid = openGrid(new PortraitFragment(), "status");
        // Compared as a set because the order of these two is not checked.
        assertEquals(Set.of("g.gif", "v.mp4"), Set.copyOf(names(ApiConfig.statusFiles)));
        View mp4Row = grid.findViewHolderForAdapterPosition(names(ApiConfig.statusFiles).indexOf("v.mp4")).itemView;
        assertEquals(View.VISIBLE, mp4Row.findViewById(R.id.imageView_play_portrait_adapter).getVisibility());
        Intent intent = tap(grid, ApiConfig.statusFiles, "g.gif");
        assertEquals(StatusDetail.class.getName(), intent.getComponent().getClassName());
        assertEquals("video", intent.getStringExtra("type"));
    }

    @Test
    public void emptyFolderShowsEmptyText() throws IOException {
        // With no files, no adapter is set and the empty text shows.
        RecyclerView grid = openGrid(new StatusGridFragment(), "status");
        assertNull(grid.getAdapter());
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView_portrait_fragment).getVisibility());
        // the saved folder holds only an image: the video grid has nothing
        put(saved, "a.jpg");
        // The saved-video grid finds no mp4 or gif, so it is empty too.
        grid = openGrid(new PortraitFragment(), "download");
        assertNull(grid.getAdapter());
        assertEquals(View.VISIBLE, main.findViewById(R.id.textView_portrait_fragment).getVisibility());
    }

    private StatusDetail openStatus(Fragment grid, String name) {
        Intent intent = tap(openGrid(grid, "status"), ApiConfig.statusFiles, name);
        return Robolectric.buildActivity(StatusDetail.class, intent).setup().get();
    }

    @Test
    public void savingAnImageStatusPutsItInTheSavedImageGrid() throws IOException {
        put(whatsApp, "a.jpg");
        StatusDetail detail = openStatus(new StatusGridFragment(), "a.jpg");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.imageView_status_detail).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.videoView_status_detail).getVisibility());
        // The floating button saves the open status.
        detail.findViewById(R.id.fab_status_detail).performClick();
        assertEquals("Status saved", ShadowToast.getTextOfLatestToast());
        // An image save posts a MessageHolder, and a video save posts a UrlHolder.
        assertTrue(recorder.events.get(0) instanceof MessageHolder);
        openGrid(new StatusGridFragment(), "download");
        assertEquals(List.of("a.jpg"), names(ApiConfig.downloadFiles));
        // The copy holds the source's bytes, which are its name.
        assertArrayEquals("a.jpg".getBytes(), Files.readAllBytes(ApiConfig.downloadFiles.get(0).toPath()));
    }

    @Test
    public void savingAVideoStatusPutsItInTheSavedVideoGrid() throws IOException {
        put(whatsApp, "v.mp4");
        StatusDetail detail = openStatus(new PortraitFragment(), "v.mp4");
        assertEquals(View.GONE, detail.findViewById(R.id.imageView_status_detail).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.videoView_status_detail).getVisibility());
        detail.findViewById(R.id.fab_status_detail).performClick();
        assertTrue(recorder.events.get(0) instanceof UrlHolder);
        openGrid(new PortraitFragment(), "download");
        assertEquals(List.of("v.mp4"), names(ApiConfig.downloadStatusFiles));
    }

    @Test
    public void savingAStatusThatIsGoneFails() throws IOException {
        put(whatsApp, "a.jpg");
        StatusDetail detail = openStatus(new StatusGridFragment(), "a.jpg");
        // The file is removed after the detail has opened, so the save has nothing to copy.
        new File(whatsApp, "a.jpg").delete();
        detail.findViewById(R.id.fab_status_detail).performClick();
        assertEquals("Failed, try again", ShadowToast.getTextOfLatestToast());
        assertTrue(recorder.events.isEmpty());
        assertFalse(new File(saved, "a.jpg").exists());
    }

    // Deletes the named saved file from the open grid; the grid refreshes on the event
    private void deleteSaved(Fragment fragment, String name, int detailView) {
        RecyclerView grid = openGrid(fragment, "download");
        // Saved videos appear in downloadStatusFiles and saved images in downloadFiles, which
        // decides where the tapped position comes from.
        Intent intent = tap(grid, fragment instanceof PortraitFragment ? ApiConfig.downloadStatusFiles : ApiConfig.downloadFiles, name);
        assertEquals(DownloadStatusDetail.class.getName(), intent.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(DownloadStatusDetail.class, intent).setup().get();
        assertEquals(View.VISIBLE, detail.findViewById(detailView).getVisibility());
        detail.findViewById(R.id.fab_download_status_detail).performClick();
        assertEquals("Status deleted", ShadowToast.getTextOfLatestToast());
        // A successful delete closes the detail screen.
        assertTrue(detail.isFinishing());
        assertFalse(new File(saved, name).exists());
        // Callers put two files, so one is left once the grid has refreshed.
        waitUntil(() -> grid.getChildCount() == 1);
    }

    @Test
    public void deletingASavedImageRemovesItFromItsGrid() throws IOException {
        put(saved, "a.jpg");
        put(saved, "b.jpg");
        deleteSaved(new StatusGridFragment(), "a.jpg", R.id.imageView_download_status_detail);
        assertEquals(List.of("b.jpg"), names(ApiConfig.downloadFiles));
    }

    @Test
    public void deletingASavedVideoRemovesItFromItsGrid() throws IOException {
        put(saved, "v.mp4");
        put(saved, "g.gif");
        deleteSaved(new PortraitFragment(), "v.mp4", R.id.videoView_download_status_detail);
        assertEquals(List.of("g.gif"), names(ApiConfig.downloadStatusFiles));
    }
}
