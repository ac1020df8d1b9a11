/*
 * Opens the detail fragment for one torrent, chosen by the intent extras "state" and "position".
 * Without a running TorrentService there is no list to read, so the screen starts MainActivity and
 * closes. Otherwise it reads the torrent list, filtered by state when one is given, and shows the
 * item at position in the main container.
 */
package com.synolio.ezFileManager.torrent.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.synolio.ezFileManager.MainActivity;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.torrent.service.TorrentService;
import com.synolio.ezFileManager.torrent.service.item.TorrentItem;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.torrent.history.TorrentFileHistory;

import java.util.ArrayList;

/**
 * Shows the torrent of the tapped row: "position" is its row in the list of the "state" the list
 * showed, or of all torrents when no state is given.
 */
public class TorrentDetailActivity extends AbsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TorrentService.getInstance() == null) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            // Returning here keeps onCreate away from the action bar, the layout and the missing
            // service.
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.torrent_main_title));
        setContentView(R.layout.activity_no_slide);

        TorrentFileHistory.State state = (TorrentFileHistory.State) getIntent().getSerializableExtra("state");
        ArrayList<TorrentItem> list = state == null
                ? TorrentService.getInstance().getTorrentThreadManager().getTorrentItemList()
                : TorrentService.getInstance().getTorrentThreadManager().getTorrentItemList(state);
        // position defaults to 0 when the extra is absent, and it must be a valid index in the
        // list read above, or get throws IndexOutOfBoundsException.
        TorrentDetailFragment frg = new TorrentDetailFragment(this, list.get(getIntent().getIntExtra("position", 0)));
        // The tag joins the class name and the fragment's hash code, so each fragment added here
        // gets its own back-stack name.
        addView(frg, frg.getClass().getSimpleName() + "_" + frg.hashCode());
    }

    @Override
    public int getMainContainer() {
        return R.id.mainContainer;
    }

    @Override
    public void onNewIntentAction(Intent intent) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen here and never reaches AbsActivity's action-bar handling.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
