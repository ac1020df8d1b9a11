/*
 * Wraps one FileActivity for tests. The constructor starts the activity, optionally on a path, and
 * the other methods read the current fragment's grid or act on its rows by name. Each action then
 * idles the phone for 300 ms so the main thread and services can process it. shows polls until the
 * listing matches.
 */
package com.synolio.ezFileManager.explorer;

import android.content.Intent;
import android.widget.AdapterView;

import com.synolio.ezFileManager.Phone;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.model.ListViewLocalFile;
import com.synolio.ezFileManager.explorer.view.FileActivity;
import com.synolio.ezFileManager.explorer.view.FileGridView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The explorer screen as a user sees it: its list, taps and the names it shows.
 */
public class Explorer {
    public final Phone phone;
    public final FileActivity activity;

    public Explorer(Phone phone, String path) throws Exception {
        this.phone = phone;
        Intent intent = new Intent(Phone.app(), FileActivity.class);
        // Without a path the screen opens on its default location; with a path it gets the
        // view-path request extras.
        if (path != null) {
            intent.putExtra("action_file", "req_path_view").putExtra("path", path);
        }
        activity = Robolectric.buildActivity(FileActivity.class, intent).setup().get();
    }

    public FileGridView grid() {
        return (FileGridView) activity.getCurrentAFragment().getView().findViewById(R.id.lvLocalFile);
    }

    public List<String> names() {
        List<String> names = new ArrayList<>();
        FileGridView grid = grid();
        // A grid with no adapter yet counts as an empty listing instead of failing.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            names.add(((ListViewLocalFile) grid.getAdapter().getItem(i)).getFileName());
        }
        return names;
    }

    /** Waits until the screen lists exactly these names, in this order. */
    public void shows(String... expected) throws Exception {
        List<String> want = Arrays.asList(expected);
        try {
            phone.waitFor("the listing " + want, 5000, () -> names().equals(want));
        } catch (AssertionError e) {
            throw new AssertionError("listed " + names() + ", expected " + want);
        }
    }

    /**
     * Positions come from names, so an action goes to the row that shows that name. A name that is
     * not listed fails with the current listing.
     */
    private int position(String name) {
        int position = names().indexOf(name);
        if (position < 0) {
            throw new AssertionError(name + " is not listed in " + names());
        }
        return position;
    }

    public void tap(String name) throws Exception {
        int position = position(name);
        // The position also serves as the row id, and no row view is passed.
        grid().performItemClick(null, position, position);
        phone.idle(300);
    }

    public void longPress(String name) throws Exception {
        int position = position(name);
        AdapterView.OnItemLongClickListener listener = grid().getOnItemLongClickListener();
        // Calls the long-click listener directly, with the grid as the parent view.
        listener.onItemLongClick(grid(), null, position, position);
        phone.idle(300);
    }

    public void menu(int id) throws Exception {
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(id);
        phone.idle(300);
    }
}
