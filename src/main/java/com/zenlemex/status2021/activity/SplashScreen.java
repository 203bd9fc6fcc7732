/*
 * Sets the night mode from the stored theme choice, then sends the launch on to either the
 * language picker or the main screen and closes itself. Only the main-screen path copies the
 * extras the launch intent carried onto the intent it starts.
 */
package com.zenlemex.status2021.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.zenlemex.status2021.util.ConnectionHelper;
import com.zenlemex.status2021.util.VideoPreferences;

/**
 * The launcher: applies the saved theme, then opens Language on the first run and MainActivity
 * after it, handing on a notification's extras (type, id, status_type, title).
 */
public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectionHelper connectionHelper = new ConnectionHelper(this);
        // A missing or unrecognised value, including the "system" default, falls to the default
        // branch and follows the device setting.
        switch (connectionHelper.sharedPreferences.getString(connectionHelper.themeKey, "system")) {
            case "light": AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO); break;
            case "dark":  AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES); break;
            default:      AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM); break;
        }
        Intent intent;
        if (new VideoPreferences(this).isFirstRun()) {
            intent = new Intent(this, Language.class).putExtra("type", "splash");
        } else {
            intent = new Intent(this, MainActivity.class);
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
        }
        startActivity(intent);
        // Finishing here keeps the splash out of the back stack, so Back from the next screen
        // leaves the app.
        finish();
    }
}
