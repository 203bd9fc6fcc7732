/*
 * Shows a fixed help text by filling the shared text_activity layout's textView_text with the
 * earn_point_text string resource, the same view Faq fills with its own text.
 */
package com.zenlemex.status2021.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textview.MaterialTextView;
import com.zenlemex.status2021.R;

/**
 * How points are earned.
 */
public class EarnPoint extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_activity);
        MaterialTextView textView = findViewById(R.id.textView_text);
        textView.setText(getResources().getString(R.string.earn_point_text));
    }
}
