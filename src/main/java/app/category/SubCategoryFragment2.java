/*
 * Lists the user's saved downloads for one layout type in a two-column grid, keeping only database
 * rows whose file still exists on disk. Once the storage write permission is granted,
 * MediaScanTask reads the rows for the "typeLayout" argument, walks the video and image download
 * folders into files, and filterItems matches rows to files by name, deleting rows it cannot
 * match. The shared items, files and filteredItems lists are cleared on the main thread, filled on
 * the background thread, and read back on the main thread in onPostExecute. The floating button
 * switches to the landscape download screen, and a submitted search opens search results when a
 * connection is available.
 */
package app.category;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;

import app.adapter.DownloadAdapter;
import app.database.DownloadDatabase;
import app.model.StatusItem;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textview.MaterialTextView;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.util.ApiConfig;
import com.zenlemex.status2021.util.ConnectionHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SubCategoryFragment2 extends Fragment {

    private RecyclerView recyclerView;
    /**
     * Shared with MediaScanTask: items holds the database rows, filteredItems the rows whose file
     * was found, and files the scanned files.
     */
    private List<StatusItem> items, filteredItems;
    private List<File> files;
    private ProgressBar progressBar;
    private DownloadDatabase downloadDb;
    private DownloadAdapter adapter;
    private MaterialTextView emptyText;
    private ConnectionHelper connectionHelper;
    private FloatingActionButton fab;
    /**
     * Taken from the "typeLayout" argument and passed to getDownloads to select which rows are
     * loaded.
     */
    private String layoutType;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.sub_cat_fragment, container, false);
        MainActivity.toolbar.setTitle(getResources().getString(R.string.my_download));
        // Used later for the connection check and for the messages shown on permission denial or
        // when offline.
        connectionHelper = new ConnectionHelper(getActivity());

        layoutType = getArguments().getString("typeLayout");
        downloadDb = new DownloadDatabase(getActivity());

        files = new ArrayList<>();
        items = new ArrayList<>();
        filteredItems = new ArrayList<>();
        progressBar = view.findViewById(R.id.progressbar_sub_category);
        emptyText = view.findViewById(R.id.textView_sub_category);
        fab = view.findViewById(R.id.fab_sub_category);
        recyclerView = view.findViewById(R.id.recyclerView_sub_category);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        progressBar.setVisibility(View.GONE);

        fab.setImageDrawable(getResources().getDrawable(R.drawable.landscape_ic));

        fab.setOnClickListener(v -> openLandscapeDownloads(v));

        // The scan starts only after the permission is granted; on denial only a message is shown
        // and the grid never gets an adapter.
        Dexter.withContext(getActivity())
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse permissionGrantedResponse) {
                        new MediaScanTask().execute();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse permissionDeniedResponse) {
                        connectionHelper.showMessage(getResources().getString(R.string.cannot_use_save_permission));
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permissionRequest, PermissionToken permissionToken) {
                        // Lets the request go on to the system prompt instead of stopping at the
                        // rationale step.
                        permissionToken.continuePermissionRequest();
                    }
                }).check();

        // Without this call onCreateOptionsMenu is not invoked, and the search box below never
        // appears.
        setHasOptionsMenu(true);

        return view;
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and touch views; doInBackground runs
     * on a worker thread and fills the shared lists between them.
     */
    @SuppressLint("StaticFieldLeak")
    class MediaScanTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... strings) {
            // Replaces items with the list returned by the database, so the clear in onPreExecute
            // acted on the previous list object.
            items = downloadDb.getDownloads(layoutType);
            // Videos are collected first, then images, and both walks append to the same files
            // list that filterItems searches.
            collectVideos(new File(ApiConfig.videoDownloadPath));
            collectImages(new File(ApiConfig.imageDownloadPath));
            // The returned list is the filteredItems field itself, which onPostExecute reads, so
            // the return value is not needed here.
            filterItems(files);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            if (filteredItems.size() == 0) {
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
                // The adapter is built only when at least one row matched a file.
                adapter = new DownloadAdapter(getActivity(), filteredItems);
                recyclerView.setAdapter(adapter);
            }
            progressBar.setVisibility(View.GONE);
            super.onPostExecute(s);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            // Clearing before the background step keeps a repeated run from appending to the
            // previous results.
            items.clear();
            files.clear();
            filteredItems.clear();
            super.onPreExecute();
        }
    }

    /**
     * Walks root and all its subfolders, adding every .mp4 file to files. When a directory is
     * found, its entries are queued behind the ones still waiting and the outer loop re-enters, so
     * the queue keeps its remaining entries. If root cannot be listed, listFiles gives null and
     * Arrays.asList throws, so nothing is found; a subfolder that cannot be listed is skipped.
     */
    private void collectVideos(File root) {
        try {
            Queue<File> fileQueue = new LinkedList<>();
            List<File> fileList = Arrays.asList(root.listFiles());

            scan:
            while (true) {
                //Queue implements FIFO (First in First Out) Data Structure
                fileQueue.addAll(fileList);
                while (!fileQueue.isEmpty()) {
                    File element = fileQueue.remove();
                    if (element.isDirectory()) {
                        File[] children = element.listFiles();
                        fileList = children != null ? Arrays.asList(children) : new ArrayList<>();
                        // Worked order: a queue [a.mp4, d, b.mp4] yields a.mp4, then d's entries
                        // [c.mp4] are queued behind b.mp4, giving the file order a.mp4, b.mp4,
                        // c.mp4.
                        continue scan;
                    } else {
                        if (element.getName().endsWith(".mp4")) {
                            files.add(element);
                        }
                    }
                }
                // Reached only after a full inner pass empties the queue without meeting another
                // directory.
                break;
            }
        } catch (Exception e) {
            Log.d("error", e.toString());
        }
    }

    /**
     * Same walk as collectVideos, collecting .gif and .jpg files instead. A folder that cannot be
     * listed is handled the same way.
     */
    private void collectImages(File root) {
        try {
            Queue<File> fileQueue = new LinkedList<>();
            List<File> fileList = Arrays.asList(root.listFiles());
            scan:
            while (true) {
                //Queue implements FIFO (First in First Out) Data Structure
                fileQueue.addAll(fileList);
                while (!fileQueue.isEmpty()) {
                    File element = fileQueue.remove();
                    if (element.isDirectory()) {
                        File[] children = element.listFiles();
                        fileList = children != null ? Arrays.asList(children) : new ArrayList<>();
                        continue scan;
                    } else {
                        // Suffixes are matched case-sensitively, and only .gif and .jpg count, so
                        // a .png or .JPG file is not collected.
                        if (element.getName().endsWith(".gif") || element.getName().endsWith(".jpg")) {
                            files.add(element);
                        }
                    }
                }
                break;
            }
        } catch (Exception e) {
            Log.d("error", e.toString());
        }
    }

    /**
     * For each database item, looks for a scanned file whose name is the item's stored
     * name. The name is chosen by type: "video" uses the video name, "gif" the gif name, and any
     * other type the image name. Matched items go to filteredItems. An item is deleted from the
     * database only after the last file has been checked without a match.
     */
    private List<StatusItem> filterItems(List<File> files) {
        // When files is empty the inner loops never run, so every row is deleted below and nothing
        // is shown. Matching is by whole file name, so "a.mp4" doesn't match ".../aa.mp4".
        for (int i = 0; i < items.size(); i++) {
            // All three branches compare the scanned file name with getFileName() in the same way;
            // the stored type only selects which branch runs.
            if (items.get(i).getStatusType().equals("video")) {
                boolean found = false;
                for (int j = 0; j < files.size(); j++) {
                    if (files.get(j).getName().equals(items.get(i).getFileName())) {
                        found = true;
                        break;
                    } else if (j == files.size() - 1) {
                        downloadDb.deleteDownload(items.get(i).getId(), items.get(i).getStatusType());
                    }
                }
                if (found) {
                    // Matched rows keep the order in which the database returned them.
                    filteredItems.add(items.get(i));
                }
            } else if (items.get(i).getStatusType().equals("gif")) {
                boolean found = false;
                for (int j = 0; j < files.size(); j++) {
                    if (files.get(j).getName().equals(items.get(i).getFileName())) {
                        found = true;
                        break;
                    } else if (j == files.size() - 1) {
                        downloadDb.deleteDownload(items.get(i).getId(), items.get(i).getStatusType());
                    }
                }
                if (found) {
                    filteredItems.add(items.get(i));
                }
            } else {
                boolean found = false;
                for (int j = 0; j < files.size(); j++) {
                    if (files.get(j).getName().equals(items.get(i).getFileName())) {
                        found = true;
                        break;
                    } else if (j == files.size() - 1) {
                        downloadDb.deleteDownload(items.get(i).getId(), items.get(i).getStatusType());
                    }
                }
                if (found) {
                    filteredItems.add(items.get(i));
                }
            }
            if (files.isEmpty()) {
                downloadDb.deleteDownload(items.get(i).getId(), items.get(i).getStatusType());
            }
        }
        // This is the same list as the field, and it was cleared in onPreExecute before this run.
        return filteredItems;
    }

    /**
     * popBackStackImmediate pops synchronously, and the entry count is read again on every pass of
     * the loop.
     */
    private void clearBackStack() {
        for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++) {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    private void openLandscapeDownloads(View view) {
        // The landscape screen gets "typeLayout" set to "Landscape" and replaces this fragment in
        // the main frame.
        Fragment fragment = new MyDownloadFragment();
        Bundle args = new Bundle();
        args.putString("typeLayout", "Landscape");
        fragment.setArguments(args);
        androidx.fragment.app.FragmentTransaction transaction = getActivity()
                .getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayout_main, fragment, getResources()
                .getString(R.string.favorites));
        // commitAllowingStateLoss does not throw if the activity has already saved its state, but
        // the change can be lost when that state is restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only the search menu's items
        // remain.
        menu.clear();
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.ic_searchView);
        // The menu item's action view must be the androidx SearchView, or this cast throws a
        // ClassCastException.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Typing does nothing here; only a submitted query is acted on.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // When offline, only a message is shown and the current screen stays.
                if (connectionHelper.isConnected()) {
                    clearBackStack();
                    Fragment fragment = new SearchResultsFragment();
                    Bundle args = new Bundle();
                    args.putString("search_menu", query);
                    args.putString("typeLayout", "Landscape");
                    fragment.setArguments(args);
                    androidx.fragment.app.FragmentTransaction transaction = getActivity()
                            .getSupportFragmentManager().beginTransaction();
                    // The fragment is tagged with the query text itself.
                    transaction.replace(R.id.frameLayout_main, fragment, query);
                    transaction.commit();
                    // Returning false in both branches lets the SearchView carry out its default
                    // handling of the submit.
                    return false;
                } else {
                    connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
                }
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }
}
