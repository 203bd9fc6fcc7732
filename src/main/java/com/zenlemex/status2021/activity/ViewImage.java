/*
 * Full-screen viewer that installs a toolbar as the action bar with a fixed title, then loads the
 * "path" extra into the image view with Glide.
 */
package com.zenlemex.status2021.activity;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.zenlemex.status2021.R;

/**
 * Shows one image or gif of a status over the whole screen; "path" is its URL.
 */
public class ViewImage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);
        Toolbar toolbar = findViewById(R.id.toolbar_view_image);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.view_image));

        ImageView imageView = findViewById(R.id.imageView_view_image);
        // Glide loads the URL off the main thread and shows the landscape placeholder until the
        // image is ready.
        Glide.with(this).load(getIntent().getStringExtra("path")).placeholder(R.drawable.placeholder_landscape).into(imageView);
    }
}
