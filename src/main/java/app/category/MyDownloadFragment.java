/*
 * Lists the user's downloaded statuses from the local download database and keeps only records
 * whose files are still on storage. Once storage write permission is granted, a background task
 * loads the records for the layout type given in the arguments. It then walks the video and image
 * folders for .mp4, .gif and .jpg files and matches records to files by name, deleting records
 * that have no file. The matched list reaches the adapter on the main thread; otherwise the empty
 * text is shown. The three list fields are shared by the task's steps and are reset in
 * onPreExecute, so each run starts empty. A search menu opens results while online, and the
 * floating button opens the portrait listing.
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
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

public class MyDownloadFragment extends Fragment {

    private ConnectionHelper connectionHelper;
    /**
     * Read from the "typeLayout" argument; it selects which records downloadDb returns.
     */
    private String layoutType;
    /**
     * Files found by both folder walks, kept in one list so any record can match either folder.
     */
    private List<File> scannedFiles;
    /**
     * allItems holds every record for the layout type; matchedItems is the subset whose file was
     * found, and the adapter is given this same list.
     */
    private List<StatusItem> allItems, matchedItems;
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    private DownloadDatabase downloadDb;
    private DownloadAdapter adapter;
    private ProgressBar progressBar;
    private MaterialTextView emptyText;

    @Override
    @SuppressLint("UseCompatLoadingForDrawables")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        @SuppressLint("InflateParams") View view = LayoutInflater.from(getActivity()).inflate(R.layout.sub_cat_fragment, container, false);
        MainActivity.toolbar.setTitle(getResources().getString(R.string.my_download));
        connectionHelper = new ConnectionHelper(getActivity());
        // getArguments() returns null when no bundle was set, so this fragment must be created
        // with arguments holding "typeLayout".
        layoutType = getArguments().getString("typeLayout");
        downloadDb = new DownloadDatabase(getActivity());
        scannedFiles = new ArrayList<>();
        allItems = new ArrayList<>();
        matchedItems = new ArrayList<>();

        progressBar = view.findViewById(R.id.progressbar_sub_category);
        emptyText = view.findViewById(R.id.textView_sub_category);
        fab = view.findViewById(R.id.fab_sub_category);
        recyclerView = view.findViewById(R.id.recyclerView_sub_category);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        fab.setImageDrawable(getResources().getDrawable(R.drawable.portrait_ic));
        // Hidden until the task's onPreExecute shows it; without permission the task never runs,
        // so it stays hidden.
        progressBar.setVisibility(View.GONE);
        fab.setOnClickListener(this::openPortraitDownloads);
        Dexter.withContext(getActivity())
                .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted(PermissionGrantedResponse response) {
                        // Only a grant starts loading; each grant runs a fresh task.
                        new LoadFilesTask().execute();
                    }

                    @Override
                    public void onPermissionDenied(PermissionDeniedResponse response) {
                        connectionHelper.showMessage(getResources().getString(R.string.cannot_use_save_permission));
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                        // Continuing shows the system dialog again without a custom rationale.
                        token.continuePermissionRequest();
                    }
        }).check();

        // Needed so the host calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);// to show menu in fragment

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items already in the menu, so only the search menu's items remain.
        menu.clear();
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem menuSearch = menu.findItem(R.id.ic_searchView);
        // Assumes the search item's action view is an appcompat SearchView; another type would
        // fail this cast.
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuSearch);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Typing does nothing; only a submitted query acts.
                return true;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (connectionHelper.isConnected()) {
                    // Back stack entries are popped first; the replace below is not added to the
                    // back stack, so Back does not return to this list.
                    clearBackStack();
                    Fragment fragment = new SearchResultsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("search_menu", query);
                    // Results always open in landscape, whatever this fragment's own layoutType
                    // is.
                    bundle.putString("typeLayout", "Landscape");
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frameLayout_main, fragment, query);
                    transaction.commit();
                } else {
                    connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
                }
                // Returning false lets the SearchView carry out its default submit handling after
                // ours.
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void clearBackStack() {
        // Each pass pops one entry synchronously on the main thread, re-reading the count for the
        // loop test.
        for (int i=0; i<getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++){
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Inner, non-static task, so it holds the fragment; onPreExecute and onPostExecute run on the
     * main thread, doInBackground off it, in that order.
     */
    @SuppressLint("StaticFieldLeak")
    class LoadFilesTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            // Load the saved download records for this layout type
            allItems = downloadDb.getDownloads(layoutType);
            // Collect saved videos from the video folder
            // Videos and gifs go into one shared scannedFiles list, so any record can match a file
            // from either folder.
            collectVideos(new File(ApiConfig.videoDownloadPath));
            // Collect saved gifs and pictures from the image folder
            collectImages(new File(ApiConfig.imageDownloadPath));
            // Keep only records whose files still exist
            filterItems(scannedFiles);
            // The result is unused; all output goes through the shared fields.
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            // With no match, no adapter is set and only the empty text shows.
            if (matchedItems.size() == 0){
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
                adapter = new DownloadAdapter(getActivity(), matchedItems);
                recyclerView.setAdapter(adapter);
            }
            progressBar.setVisibility(View.GONE);
            super.onPostExecute(s);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            // Clearing before the background work starts means a rerun never appends to old
            // results.
            allItems.clear();
            scannedFiles.clear();
            matchedItems.clear();
            super.onPreExecute();
        }
    }

    /**
     * endsWith is case-sensitive, so "a.jpg" is collected but "a.JPG" is not.
     */
    private void collectImages(File directory) {
        try {
            // Breadth-first walk of the folder tree. If the folder cannot be listed, listFiles
            // returns null and Arrays.asList throws. The catch logs it; an unreadable subfolder is
            // skipped.
            Queue<File> files = new LinkedList<>(Arrays.asList(directory.listFiles()));
            while (!files.isEmpty()) {
                File file = files.remove();
                if (file.isDirectory()) {
                    File[] children = file.listFiles();
                    if (children != null) {
                        files.addAll(Arrays.asList(children));
                    }
                } else if (file.getName().endsWith(".gif")
                        || file.getName().endsWith(".jpg")) {
                    scannedFiles.add(file);
                }
            }
        } catch (Exception e) {
            // Only logged; files found before the failure stay in scannedFiles.
            Log.d("error", e.toString());
        }
    }

    /**
     * Same breadth-first walk as collectImages, keeping only names ending in ".mp4".
     */
    private void collectVideos(File directory) {
        try {
            Queue<File> files = new LinkedList<>(Arrays.asList(directory.listFiles()));
            while (!files.isEmpty()) {
                File file = files.remove();
                if (file.isDirectory()) {
                    File[] children = file.listFiles();
                    if (children != null) {
                        files.addAll(Arrays.asList(children));
                    }
                } else if (file.getName().endsWith(".mp4")) {
                    scannedFiles.add(file);
                }
            }
        } catch (Exception e) {
            Log.d("error", e.toString());
        }
    }

    // Records whose file is missing are removed from the database; the rest are kept
    private List<StatusItem> filterItems(List<File> scannedFiles) {
        // A record is matched when a scanned file has its stored name. Example: name "abc.mp4"
        // with paths [".../x.mp4", ".../abc.mp4"] matches at i=1; ".../xabc.mp4" would not.
        for (int a=0; a<allItems.size(); a++) {
            // A null type would throw in this String switch; the three branches compare the same
            // way, each against all scanned files whatever the type.
            String type = allItems.get(a).getStatusType();
            switch (type) {
                case "video":
                    for (int i=0; i<scannedFiles.size(); i++){
                        // Only the file name is compared, not its folder, so the same name in any
                        // scanned subfolder counts.
                        if (scannedFiles.get(i).getName().equals(allItems.get(a).getFileName())){
                            matchedItems.add(allItems.get(a));
                            // Stopping at the first match adds each record to matchedItems at most
                            // once.
                            break;
                        } else {
                            // Deletion happens only after the last file has been compared without
                            // a match. Example: with 2 scanned files it happens at i=1. If
                            // scannedFiles is empty, the loop never runs, and the record is deleted
                            // after the switch.
                            if (i == scannedFiles.size()-1) {
                                // Runs on the background thread; the record stays in allItems but
                                // is not shown.
                                downloadDb.deleteDownload(allItems.get(a).getId(), allItems.get(a).getStatusType());
                            }
                        }
                    }
                    break;
                case "gif":
                    for (int i=0; i<scannedFiles.size(); i++){
                        if (scannedFiles.get(i).getName().equals(allItems.get(a).getFileName())){
                            matchedItems.add(allItems.get(a));
                            break;
                        } else {
                            if (i == scannedFiles.size()-1) {
                                downloadDb.deleteDownload(allItems.get(a).getId(), allItems.get(a).getStatusType());
                            }
                        }
                    }
                    break;
                // Any other type, such as pictures, takes this branch.
                default:
                    for (int i=0; i<scannedFiles.size(); i++){
                        if (scannedFiles.get(i).getName().equals(allItems.get(a).getFileName())){
                            matchedItems.add(allItems.get(a));
                            break;
                        } else {
                            if (i == scannedFiles.size()-1) {
                                downloadDb.deleteDownload(allItems.get(a).getId(), allItems.get(a).getStatusType());
                            }
                        }
                    }
                    break;
            }
            // No file at all: the loops above never ran, so the record's file is gone too
            if (scannedFiles.isEmpty()) {
                downloadDb.deleteDownload(allItems.get(a).getId(), allItems.get(a).getStatusType());
            }
        }
        // The returned list is the matchedItems field itself.
        return matchedItems;
    }

    /**
     * Opens the downloads in portrait layout, tagged with the favorites title string.
     */
    private void openPortraitDownloads(View view) {
        Fragment fragment = new SubCategoryFragment2();
        Bundle bundle = new Bundle();
        bundle.putString("typeLayout", "Portrait");
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayout_main, fragment, getResources().getString(R.string.favorites));
        // commitAllowingStateLoss commits even after the activity has saved its state, at the cost
        // that the change can be lost if that state is restored.
        transaction.commitAllowingStateLoss();
    }
}
