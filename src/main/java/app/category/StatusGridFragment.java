/*
 * Shows a two-column grid of .jpg images found on device storage, taken from either the status
 * folder or the download folder as chosen by the type argument. onCreateView scans the chosen
 * folder synchronously with collectJpgFiles, stores the result in the matching static list on
 * ApiConfig and builds a PortraitAdapter over it when it is not empty. A tap starts the matching
 * detail activity with the type and the tapped position. MessageHolder events on the event bus
 * redraw the grid.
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
import com.zenlemex.status2021.util.MessageHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.greenrobot.eventbus.Subscribe;

public class StatusGridFragment extends Fragment {
    private RecyclerView recyclerView;
    private PortraitAdapter adapter;
    private MaterialTextView emptyText;
    private ProgressBar progressBar;
    private LayoutAnimationController layoutAnimation;
    /**
     * Read from the type argument. "status" selects the status folder, and any other value selects
     * the download folder.
     */
    private String mediaType;
    private ItemClickListener itemClickListener;

    /**
     * Breadth-first walk: top-level files come before files in subfolders. The match is
     * case-sensitive, so ".JPG" and ".jpeg" are skipped. A missing or unreadable dir gives an empty
     * list, and an unreadable subfolder is skipped.
     */
    private List<File> collectJpgFiles(File dir) {
        List<File> fileList = new ArrayList<>();
        try {
            // Seeding the queue with the top-level entries and adding each folder's children at
            // the tail gives the breadth-first order. A null listing of dir makes Arrays.asList
            // throw here, which the catch turns into an empty result.
            Queue<File> files = new LinkedList<>(Arrays.asList(dir.listFiles()));
            while (!files.isEmpty()) {
                File file = files.remove();
                if (file.isDirectory()) {
                    File[] children = file.listFiles();
                    if (children != null) {
                        files.addAll(Arrays.asList(children));
                    }
                } else if (file.getName().endsWith(".jpg")) {
                    fileList.add(file);
                }
            }
        } catch (Exception e) {
            Log.d("error", e.toString());
        }
        return fileList;
    }

    private void openDetail(int position, String fileName, String type, String filePath, String path, String name) {
        Intent intent;
        // Only "status" opens StatusDetail, and every other type opens DownloadStatusDetail. The
        // extras carry just the type and the tapped position.
        if (mediaType.equals("status")) {
            intent = new Intent(getActivity(), StatusDetail.class);
        } else {
            intent = new Intent(getActivity(), DownloadStatusDetail.class);
        }
        startActivity(intent.putExtra("type", type).putExtra("position", position));
    }

    @Subscribe
    public void getImageNotify(MessageHolder messageHolder) {
        // adapter is null when the scan found nothing, so the event does nothing then.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.portrait_fragment, container, false);

        EventBusHolder.getEventBus().register(this);
        mediaType = getArguments().getString("type");

        if (mediaType.equals("status")) {
            ApiConfig.statusFiles = new ArrayList<>();
        } else {
            ApiConfig.downloadFiles = new ArrayList<>();
        }

        itemClickListener = (position, fileName, type, filePath, path, name) -> {
            openDetail(position, fileName, type, filePath, path, name);
        };

        new ConnectionHelper(getActivity(), itemClickListener);
        layoutAnimation = AnimationUtils.loadLayoutAnimation(getActivity(),
                R.anim.layout_animation_fall_down);

        progressBar = view.findViewById(R.id.progressbar_portrait_fragment);
        emptyText = view.findViewById(R.id.textView_portrait_fragment);
        recyclerView = view.findViewById(R.id.recyclerView_portrait_fragment);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        recyclerView.setLayoutManager(layoutManager);

        // The scan below runs on the main thread inside onCreateView, so there is nothing to wait
        // for and the spinner is hidden straight away.
        progressBar.setVisibility(View.GONE);

        if (mediaType.equals("status")) {
            // The status folder is resolved against the external storage root, while
            // downloadFolder is used as a full path.
            String path = Environment.getExternalStorageDirectory() + "/" + ApiConfig.statusFolder;
            ApiConfig.statusFiles = collectJpgFiles(new File(path));
        } else {
            ApiConfig.downloadFiles = collectJpgFiles(new File(ApiConfig.downloadFolder));
        }

        // Reset so that an adapter from an earlier view is not kept when this scan finds no files.
        adapter = null;
        if (mediaType.equals("status")) {
            if (ApiConfig.statusFiles.size() != 0) {
                emptyText.setVisibility(View.GONE);
                adapter = new PortraitAdapter(getActivity(), ApiConfig.statusFiles, itemClickListener, "image");
            } else {
                emptyText.setVisibility(View.VISIBLE);
            }
        } else {
            if (ApiConfig.downloadFiles.size() != 0) {
                emptyText.setVisibility(View.GONE);
                adapter = new PortraitAdapter(getActivity(), ApiConfig.downloadFiles, itemClickListener, "image");
            } else {
                emptyText.setVisibility(View.VISIBLE);
            }
        }

        // A null adapter leaves the grid empty behind the visible empty text.
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutAnimation(layoutAnimation);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with register in onCreateView, so getImageNotify is called only while this view
        // exists.
        EventBusHolder.getEventBus().unregister(this);
    }
}
