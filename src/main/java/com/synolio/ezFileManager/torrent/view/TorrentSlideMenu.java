/*
 * Builds the torrent screen's right-hand drawer menu from a string array resource and shows a live
 * torrent count beside each entry, read from the service's thread manager. Tapping an entry closes
 * the drawers, then either opens ConfigActivity (position 4) or adds a new TorrentListFragment.
 * Positions 1 to 3 pass a state filter under the "state" argument. Add, delete and history-replace
 * notifications redraw the adapter so the counts refresh.
 */
package com.synolio.ezFileManager.torrent.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.synolio.ezFileManager.ConfigActivity;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.torrent.service.TorrentService;
import com.synolio.ezFileManager.torrent.service.interfaces.IncTorrentFileConfig;
import com.synolio.ezFileManager.view.abstracts.AbsBaseAdapter;
import com.synolio.ezFileManager.view.abstracts.AbsSlideMenu;
import com.synolio.torrent.history.TorrentFileHistory;

import java.util.ArrayList;
import java.util.Collections;

public class TorrentSlideMenu extends AbsSlideMenu implements IncTorrentFileConfig.OnTorrentFileConfigListener {

    /**
     * Kept as a field so OnTorrentCofingChange can redraw it later.
     */
    private SubSlideAdater subSlideAdapter;
    private TorrentActivity activity;

    public TorrentSlideMenu(TorrentActivity activity) {
        super(activity);
        this.activity = activity;
        // The array order must match the positions used below: 0 all, 1 downloading, 2 paused, 3
        // completed, 4 opens ConfigActivity.
        String[] arr = activity.getResources().getStringArray(R.array.slide_sub_torrent);
        ArrayList<String> subList = new ArrayList<>();
        Collections.addAll(subList, arr);

        subSlideAdapter = new SubSlideAdater(activity, subList);
        setRightAdapter(subSlideAdapter);

        mRightDrawerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Drawers close first in every branch, including the ConfigActivity one that
                // returns early.
                mDrawerLayout.closeDrawers();

                TorrentFileHistory.State state = null;

                switch (position) {
                    case 1:
                        state = TorrentFileHistory.State.DOWNLOADING;
                        break;
                    case 2:
                        state = TorrentFileHistory.State.PAUSE;
                        break;
                    case 3:
                        state = TorrentFileHistory.State.COMPLETED;
                        break;
                    case 4:
                        Intent intent = new Intent(activity,ConfigActivity.class);
                        activity.startActivity(intent);
                        // Returns so no list fragment is added for this entry.
                        return;
                }

                TorrentListFragment frg = new TorrentListFragment();

                // Position 0 or any unmatched position leaves state null, so the fragment gets no
                // arguments and the list is unfiltered.
                if(state!=null){
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("state",state);
                    frg.setArguments(bundle);
                }

                // The tag joins the class name and hashCode, so repeated taps give tags such as
                // "TorrentListFragment_1234" that differ per instance.
                activity.addView(frg, frg.getClass().getSimpleName() + "_" + frg.hashCode());
            }
        })
        ;
    }


    @Override
    public void OnTorrentCofingChange(IncTorrentFileConfig.CHANGE_TYPE type) {
        // Only these three change types trigger a redraw, which reruns setItem and re-queries
        // every count; other types are ignored.
        switch (type) {
            case REPLACE_HISTORY:
            case ADD_TORRENT:
            case DEL_TORRENT:
                subSlideAdapter.notifyDataSetChanged();
                break;
        }
    }

    class SubSlideAdater extends AbsBaseAdapter<String> {

        public SubSlideAdater(Activity activity, ArrayList<String> _datas) {
            super(activity, _datas);
        }

        @Override
        public void setItem(View convertView, int position, String item) {
            TextView tvFileName = (TextView) convertView.findViewById(R.id.tvFileName);
            TextView tvCount = (TextView) convertView.findViewById(R.id.tvCount);

            tvFileName.setText(item);

            // If the service or its thread manager throws, the count text keeps whatever the view
            // already held.
            try {
                if (position == 0) {
                    int size = TorrentService.getInstance().getTorrentThreadManager().getTorrentItemList().size();
                    tvCount.setText("(" + size + ")");
                } else if (position == 1) {
                    int size = TorrentService.getInstance().getTorrentThreadManager().getTorrentItemList(TorrentFileHistory.State.DOWNLOADING).size();
                    tvCount.setText("(" + size + ")");
                } else if (position == 2) {
                    int size = TorrentService.getInstance().getTorrentThreadManager().getTorrentItemList(TorrentFileHistory.State.PAUSE).size();
                    tvCount.setText("(" + size + ")");
                } else if (position == 3) {
                    int size = TorrentService.getInstance().getTorrentThreadManager().getTorrentItemList(TorrentFileHistory.State.COMPLETED).size();
                    tvCount.setText("(" + size + ")");
                } else {
                    // Entries past position 3, such as the ConfigActivity one, show no count.
                    tvCount.setText("");
                }
            } catch (Exception e) {
                // count stays unchanged if the service is not ready
            }
        }

        @Override
        public View getConvertView(ViewGroup parent) {
            // Passing false leaves attaching the row to the list view.
            View view = inflater.inflate(R.layout.inner_torrent_sub_slide_item, parent, false);
            return view;
        }
    }
}
