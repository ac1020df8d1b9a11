/*
 * Drives a launcher start under Robolectric. MainActivity is built from the launcher intent and
 * run until it finishes, and the next activity it started must be FileActivity. That explorer is
 * then built and the test waits until its grid lists the storage root. The Phone rule runs the
 * main looper and the services between checks and stops the services afterwards. Finally the
 * listing is printed and the screen is rendered to a PNG.
 */
package com.synolio.ezFileManager;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import com.synolio.ezFileManager.explorer.model.ListViewLocalFile;
import com.synolio.ezFileManager.explorer.view.FileActivity;
import com.synolio.ezFileManager.explorer.view.FileGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as the launcher starts it: MainActivity starts the services and, once they
 * run, opens the file explorer on the storage root. Also the README's start command: it prints
 * the screen's title and names and saves the screen as target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    /**
     * As a JUnit rule, Phone's after runs when each test ends and destroys the services that test
     * started.
     */
    @org.junit.Rule
    public final Phone phone = new Phone();


    @Test
    public void launcherOpensTheExplorerOnTheStorageRoot() throws Exception {
        // Four entries are created but the grid is expected to show three; the dot file is the one
        // that is not listed.
        File root = Environment.getExternalStorageDirectory();
        new File(root, "Music").mkdirs();
        new File(root, "Download").mkdirs();
        new FileOutputStream(new File(root, "notes.txt")).close();
        new FileOutputStream(new File(root, ".hidden")).close();

        Intent launch = Intent.makeMainActivity(new ComponentName(Phone.app(), MainActivity.class));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // waitFor keeps running the services and the main looper while polling for MainActivity to
        // finish.
        phone.waitFor("the route", 5000, () -> main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FileActivity.class.getName(), next.getComponent().getClassName());

        FileActivity files = Robolectric.buildActivity(FileActivity.class, next).setup().get();
        FileGridView grid = (FileGridView) files.findViewById(R.id.lvLocalFile);
        phone.waitFor("the listing", 5000, () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((ListViewLocalFile) grid.getAdapter().getItem(i)).getFileName());
        }
        // The two folders come first, in either order, then the file.
        assertTrue(names.subList(0, 2).containsAll(Arrays.asList("Music", "Download")));
        assertEquals("notes.txt", names.get(2));

        System.out.println("Screen: " + files.getSupportActionBar().getTitle());
        for (String name : names) {
            System.out.println("  " + name);
        }
        View screen = files.getWindow().getDecorView();
        // Forces a fixed 480 x 800 size on the decor view so it has bounds to draw into the bitmap
        // of the same size.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // target is created relative to the working directory. Quality 100 has no effect because
        // PNG is lossless.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
