/*
 * Shows the .mp4 and .gif files found under either the status folder or the download folder in a
 * two-column grid, and opens a detail screen when one is tapped. The "type" argument picks the
 * source: "status" fills ApiConfig.statusFiles, and any other value fills
 * ApiConfig.downloadStatusFiles. The same value later picks which detail activity openDetail
 * starts. The scan runs once, on the main thread, inside onCreateView, and an adapter exists only
 * when the scan found something. While the view exists the fragment is registered on the shared
 * event bus, and each UrlHolder event redraws the grid.
 */
package app.category;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PortraitAdapter;
import app.listener.ItemClickListener;

import com.google.android.material.textview.MaterialTextView;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.activity.DownloadStatusDetail;
import com.zenlemex.status2021.activity.StatusDetail;
import com.zenlemex.status2021.util.ApiConfig;
import com.zenlemex.status2021.util.ConnectionHelper;
import com.zenlemex.status2021.util.EventBusHolder;
import com.zenlemex.status2021.util.UrlHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.greenrobot.eventbus.Subscribe;

public class PortraitFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Stays null when the scan finds no files, which is why getVideoNotify checks it.
     */
    private PortraitAdapter adapter;
    private MaterialTextView emptyText;
    private ItemClickListener clickListener;
    private LayoutAnimationController layoutAnimation;
    private String type;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity())
                .inflate(R.layout.portrait_fragment, container, false);
        // Paired with the unregister in onDestroyView; EventBus throws if the same subscriber is
        // registered twice, so a re-created view relies on that unregister having run.
        EventBusHolder.getEventBus().register(this);

        // The arguments must carry "type"; a missing key gives null and the equals call below
        // throws a NullPointerException.
        type = getArguments().getString("type");
        if (type.equals("status")) {
            ApiConfig.statusFiles = new ArrayList<>();
        } else {
            ApiConfig.downloadStatusFiles = new ArrayList<>();
        }

        // The lambda's own type parameter shadows the field, so openDetail gets the tapped item's
        // type while still reading this.type to choose the screen.
        clickListener = ((position, fileName, type, filePath, path, name) ->
                openDetail(position, fileName, type, filePath, path, name));

        // The helper is built with the click listener, but no reference to it is kept here.
        new ConnectionHelper(getActivity(), clickListener);

        layoutAnimation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_fall_down);

        progressBar = view.findViewById(R.id.progressbar_portrait_fragment);
        emptyText = view.findViewById(R.id.textView_portrait_fragment);
        recyclerView = view.findViewById(R.id.recyclerView_portrait_fragment);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);

        progressBar.setVisibility(View.GONE);

        if (type.equals("status")) {
            // Status files come from statusFolder under the external storage root; downloads come
            // from the full downloadFolder.
            String statusPath = Environment.getExternalStorageDirectory() + "/" + ApiConfig.statusFolder;
            ApiConfig.statusFiles = listMedia(new File(statusPath));
        } else {
            ApiConfig.downloadStatusFiles = listMedia(new File(ApiConfig.downloadFolder));
        }

        adapter = null;
        if (type.equals("status")) {
            if (ApiConfig.statusFiles.size() != 0) {
                emptyText.setVisibility(View.GONE);
                // Both sources are shown with the same "video" label.
                adapter = new PortraitAdapter(getActivity(), ApiConfig.statusFiles,
                        clickListener, "video");
            } else {
                emptyText.setVisibility(View.VISIBLE);
            }
        } else {
            if (ApiConfig.downloadStatusFiles.size() != 0) {
                emptyText.setVisibility(View.GONE);
                adapter = new PortraitAdapter(getActivity(), ApiConfig.downloadStatusFiles,
                        clickListener, "video");
            } else {
                emptyText.setVisibility(View.VISIBLE);
            }
        }
        // With an empty folder this sets a null adapter, so the grid stays blank behind the
        // visible empty text.
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutAnimation(layoutAnimation);


        return view;
    }

    /**
     * Breadth-first walk of folder and its subfolders, keeping .mp4 and .gif files. A subfolder
     * that cannot be listed is skipped; the list is empty if folder itself fails.
     */
    private List<File> listMedia(File folder) {
        List<File> files = new ArrayList<>();
        try {
            Queue<File> fileQueue = new LinkedList<>(Arrays.asList(folder.listFiles()));
            while (!fileQueue.isEmpty()) {
                File element = fileQueue.remove();
                if (element.isDirectory()) {
                    File[] children = element.listFiles();
                    if (children != null) {
                        // Children go to the back of the queue, so for a root holding [d/, a.mp4]
                        // the file a.mp4 is returned before anything inside d.
                        fileQueue.addAll(Arrays.asList(children));
                    }
                } else {
                    // The suffix check is case-sensitive, so a file named "clip.MP4" is not kept.
                    if (element.getName().endsWith(".mp4") || element.getName().endsWith(".gif")) {
                        files.add(element);
                    }
                }
            }
        } catch (Exception e) {
            Log.d("error", e.toString());
        }
        return files;
    }

    private void openDetail(int position, String fileName, String type,
                            String filePath, String path, String name) {
        Intent intent;
        // The field decides the activity; the type parameter only travels as the "type" extra,
        // together with the position.
        if (this.type.equals("status")) {
            intent = new Intent(getActivity(), StatusDetail.class);
        } else {
            intent = new Intent(getActivity(), DownloadStatusDetail.class);
        }
        intent.putExtra("type", type);
        intent.putExtra("position", position);
        startActivity(intent);
    }

    @Subscribe
    public void getVideoNotify(UrlHolder urlHolder) {
        // With no adapter the event is ignored, so files that appear later show up only after the
        // view is created again.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusHolder.getEventBus().unregister(this);
    }
}
