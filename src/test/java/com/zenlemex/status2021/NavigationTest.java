package com.zenlemex.status2021;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.category.HomeFragment2;

import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.activity.SplashScreen;
import com.zenlemex.status2021.util.VideoPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class NavigationTest extends AppTest {

    @Test
    public void laterRunLandsOnHome() {
        new VideoPreferences(RuntimeEnvironment.getApplication()).setLanguageSelected(false);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frameLayout_main) instanceof HomeFragment2);
    }
}
