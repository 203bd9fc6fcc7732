/*
 * Shows one file from ApiConfig.statusFiles, chosen by the "position" extra. An .mp4 plays in a
 * video view and any other file loads through Glide into the image view. The button copies the
 * file byte for byte into ApiConfig.downloadFolder under the same name, shows the outcome as a
 * toast and posts an EventBus event whose class depends on the "type" extra.
 */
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One of WhatsApp's statuses ("type" image|video, "position" in ApiConfig.statusFiles); the button
 * copies it into the saved-status folder.
 */
public class StatusDetail extends AppCompatActivity {

    private ConnectionHelper connectionHelper;
    private String type;
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.status_detail);

        connectionHelper = new ConnectionHelper(this);
        type = getIntent().getStringExtra("type");
        // A missing "position" extra reads as 0, the first listed file.
        file = ApiConfig.statusFiles.get(getIntent().getIntExtra("position", 0));

        ImageView imageView = findViewById(R.id.imageView_status_detail);
        VideoView videoView = findViewById(R.id.videoView_status_detail);
        // A gif plays in the image view; only an .mp4 needs the video view
        if (file.getName().endsWith(".mp4")) {
            imageView.setVisibility(View.GONE);
            videoView.setVideoPath(file.getPath());
            videoView.start();
        } else {
            videoView.setVisibility(View.GONE);
            Glide.with(this).load(file).into(imageView);
        }

        findViewById(R.id.fab_status_detail).setOnClickListener(v -> saveStatus());
    }

    private void saveStatus() {
        // mkdirs also creates missing parents; if creation fails, opening the output stream throws
        // and the failure toast shows.
        File folder = new File(type.equals("image") ? ApiConfig.downloadFolder : ApiConfig.downloadFolder);
        folder.mkdirs();
        // Try-with-resources closes both streams on success and on failure; FileOutputStream
        // truncates a file of the same name, so saving the same status twice overwrites the
        // earlier copy.
        try (InputStream input = new FileInputStream(file);
             OutputStream output = new FileOutputStream(new File(folder, file.getName()))) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = input.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }
        } catch (IOException e) {
            connectionHelper.showMessage(getString(R.string.failed_try_again));
            // Returning here skips the success toast and the event, so listeners only hear of a
            // completed copy.
            return;
        }
        connectionHelper.showMessage(getString(R.string.status_saved));
        // The open grid of that kind refreshes
        if (type.equals("image")) {
            // Image saves post a MessageHolder and every other type a UrlHolder, each carrying the
            // source file's path.
            EventBusHolder.getEventBus().post(new MessageHolder(file.getPath()));
        } else {
            EventBusHolder.getEventBus().post(new UrlHolder(file.getPath()));
        }
    }
}
