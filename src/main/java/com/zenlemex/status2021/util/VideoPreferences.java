/*
 * Keeps two first-run flags in the private "video" SharedPreferences file under the keys
 * is_language and is_welcome, both reading true until set. The setters share one editor and commit
 * synchronously, so each value is written before they return.
 */
package com.zenlemex.status2021.util;

import android.content.Context;
import android.content.SharedPreferences;

public class VideoPreferences {

    SharedPreferences preferences;

     Context context;
     SharedPreferences.Editor editor;
     int count = 0;

    public VideoPreferences(Context context)
    {

            this.context = context;
            preferences = context.getSharedPreferences("video", Context.MODE_PRIVATE);
            editor = preferences.edit();

    }

    public boolean isFirstRun() {
        return preferences.getBoolean("is_language", true);

    }

    public boolean isWelcomeShown() {
        return preferences.getBoolean("is_welcome", true);

    }

    public void setFirstRun(boolean firstRun) {
        editor.putBoolean("is_language", firstRun);
        editor.commit();
    }

    public void setWelcomeShown(boolean isShown)
    {
        editor.putBoolean("is_welcome", isShown);
        editor.commit();
    }

}
