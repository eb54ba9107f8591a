/*
 * Builds the player screen Audio556387 on a Device and waits until its list has laid-out rows. It
 * then prints the row titles, the now-playing text, the time labels and the state of each
 * transport button, and saves a screenshot. The static start, rows and text helpers are also the
 * base of PlayerTest's fixture. The screenshot is drawn from the window's decor view, so it
 * depends on the native graphics mode and the fixed screen size set on the class.
 */
package com.dranelix.LaguRepublikOffline;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app on the Robolectric device: opens the player screen, lets its playlist load,
 * prints what the screen shows and writes a screenshot to target/screenshot.png.
 * Run it with: mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {

    /** Opens Audio556387 as the launcher would and waits until its playlist is listed. */
    static ActivityController<Audio556387> start(Device device) {
        // setup() takes the screen through create, start, resume and visible, so it binds and
        // starts its services here; the Device passed in must already exist so those binds find
        // the binders it registered.
        ActivityController<Audio556387> controller = Robolectric.buildActivity(Audio556387.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        // All three checks are needed: an adapter can exist with no items yet, and items become
        // child views only after a layout pass on the main looper. The boolean result is dropped,
        // so a timeout shows only as later failures.
        device.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
            && list.getChildCount() > 0, 10000);
        return controller;
    }

    /** The texts of the list's rows as they are drawn. */
    static String[] rows(Audio556387 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only laid-out children are read, so rows scrolled out of view are not listed.
        String[] rows = new String[list.getChildCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = text(list.getChildAt(i), R.id.item_title);
        }
        return rows;
    }

    static String text(View parent, int id) {
        // Throws if the id is missing under parent or its view is not a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void start() throws IOException {
        Device device = new Device();
        Audio556387 activity = start(device).get();
        System.out.println("Title: " + activity.getTitle());
        for (String row : rows(activity)) {
            System.out.println("Track: " + row);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Now playing: " + text(root, R.id.track_title));
        System.out.println("Time: " + text(root, R.id.time_current) + " / " + text(root, R.id.time_total));
        for (int id : new int[] {R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View button = root.findViewById(id);
            System.out.println("Button: " + button.getContentDescription()
                + (button.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        }

        // Relies on the decor view having been laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so the target folder must
        // exist there or an IOException ends the test.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
