package com.zenlemex.status2021.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.util.ApiConfig;
import com.zenlemex.status2021.util.ConnectionHelper;
import com.zenlemex.status2021.util.EventBusHolder;
import com.zenlemex.status2021.util.MessageHolder;
import com.zenlemex.status2021.util.UrlHolder;

import java.io.File;
import java.util.List;

/**
 * One saved status ("type" image: ApiConfig.downloadFiles, video: ApiConfig.downloadStatusFiles,
 * at "position"); the button deletes it and takes it out of its grid.
 */
public class DownloadStatusDetail extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_status_detail);

        String type = getIntent().getStringExtra("type");
        int position = getIntent().getIntExtra("position", 0);
        List<File> files = type.equals("image") ? ApiConfig.downloadFiles : ApiConfig.downloadStatusFiles;
        File file = files.get(position);

        ImageView imageView = findViewById(R.id.imageView_download_status_detail);
        VideoView videoView = findViewById(R.id.videoView_download_status_detail);
        // A gif plays in the image view; only an .mp4 needs the video view
        if (file.getName().endsWith(".mp4")) {
            imageView.setVisibility(View.GONE);
            videoView.setVideoPath(file.getPath());
            videoView.start();
        } else {
            videoView.setVisibility(View.GONE);
            Glide.with(this).load(file).into(imageView);
        }

        findViewById(R.id.fab_download_status_detail).setOnClickListener(v -> {
            file.delete();
            files.remove(position);
            new ConnectionHelper(this).showMessage(getString(R.string.status_deleted));
            // The grid that lists the same list refreshes
            if (type.equals("image")) {
                EventBusHolder.getEventBus().post(new MessageHolder(file.getPath()));
            } else {
                EventBusHolder.getEventBus().post(new UrlHolder(file.getPath()));
            }
            finish();
        });
    }
}
