/*
 * Runs the app's start as a returning user and records what the first screen shows. It marks the
 * first run as done, builds SplashScreen, then builds and shows each activity that the previous
 * one starts until none follows. Once the home landscape list has an adapter, it draws the window
 * into a PNG and prints every visible, non-empty text from the view tree.
 */
package com.zenlemex.status2021;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenlemex.status2021.activity.SplashScreen;
import com.zenlemex.status2021.util.VideoPreferences;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the app as a returning user opens it, against the stand-in server.
 * Saves a screenshot to target/start.png and prints the texts on screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTest {

    @Test
    public void start() throws Exception {
        // With first run off, the splash goes straight on to the next activity.
        new VideoPreferences(RuntimeEnvironment.getApplication()).setFirstRun(false);
        Activity activity = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next;
        // Each started activity is built from its own intent, by class name, until the last one
        // starts nothing; asSubclass fails if that class is not an Activity.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();
        }
        View root = activity.getWindow().getDecorView();
        waitUntil(() -> ((RecyclerView) root.findViewById(R.id.recyclerView_landscape_home)).getAdapter() != null);
        // The bitmap takes the root's laid-out size; visible() on the followed activities is what
        // gives the window that size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path, resolved against the working directory, so the target folder must
        // already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + ", screenshot in target/start.png");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // An invisible or gone view hides its whole subtree, so nothing under it is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextView subclasses such as buttons count too; empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
