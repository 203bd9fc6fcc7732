/*
 * Shows a fixed text by filling the shared text_activity layout's textView_text with the faq_text
 * string resource, the same view EarnPoint fills with its own text.
 */
package com.zenlemex.status2021.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textview.MaterialTextView;
import com.zenlemex.status2021.R;

/**
 * Questions users ask, with their answers.
 */
public class Faq extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_activity);
        MaterialTextView textView = findViewById(R.id.textView_text);
        textView.setText(getResources().getString(R.string.faq_text));
    }
}
