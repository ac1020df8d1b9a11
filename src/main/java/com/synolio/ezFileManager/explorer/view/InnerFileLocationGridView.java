/*
 * Renders a directory's path as a horizontal breadcrumb row. setPath walks from the directory up
 * to the filesystem root and adds one button per level into a RelativeLayout, chaining the buttons
 * by view id so the root sits at the left and the given directory at the right. Each button
 * carries its absolute path as a tag. onClick hands that path to the registered listener or, with
 * none set, to the current fragment of the hosting FileActivity. getPath returns null until
 * setPath has run, and setVisible only toggles the row.
 */
package com.synolio.ezFileManager.explorer.view;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.service.FileService;
import com.synolio.ezFileManager.explorer.service.model.FILE_EVENT_TYPE;
import com.synolio.ezFileManager.utils.Converter;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;

import java.io.File;
import java.util.ArrayList;

public class InnerFileLocationGridView implements View.OnClickListener {
    private AbsActivity activity;

    private RelativeLayout innerGridView;
    private HorizontalScrollView innerScrollView;
    String currentPath;
    private OnInnerFileLocationListener listener;
    /**
     * Static, so every instance shares it; it is loaded from the first instance's activity
     * resources and reused afterwards.
     */
    private static Drawable iconRoot;

    public void setOnInnerFileLocationListener(OnInnerFileLocationListener listener) {
        this.listener = listener;
    }

    public InnerFileLocationGridView(AbsActivity activity, View view) {
        this.activity = activity;
        innerGridView = (RelativeLayout) view.findViewById(R.id.innerGridView);
        innerScrollView = (HorizontalScrollView) view.findViewById(R.id.innerScrollView);
        if (iconRoot == null) {
            iconRoot = activity.getResources().getDrawable(R.drawable.bt1_p04);
        }
    }

    public String getPath() {
        return currentPath;
    }

    /**
     * currentPath must not be null, since File(String) throws on null. Example for
     * "/sdcard/Download": "Download" gets id 0 and is placed right of id 1, "sdcard" gets id 1
     * right of id 2, and the root gets id 2 with no rule, so the root stays at the left edge.
     */
    public void setPath(String currentPath) {
        this.currentPath = currentPath;
        // The buttons of an earlier path go first, so the ids stay unique.
        innerGridView.removeAllViews();
        ArrayList<InItem> itemArray = new ArrayList<InItem>();

        File f = new File(currentPath);
        int position = 0;
        // Walk from the given directory up to the root, adding one breadcrumb button per level
        while (true) {
            InItem item = new InItem();
            item.path = f.getAbsolutePath();
            item.name = f.getName();
            itemArray.add(0, item);

            View view = null;

            // Only the root has no parent, so only the root button shows the shared icon instead
            // of a text label.
            if (f.getParentFile() == null) {
                ImageButton btn = new ImageButton(activity);
                btn.setBackgroundResource(R.drawable.sel_bt1_p00_03);
                btn.setImageDrawable(iconRoot);
                view = btn;
            } else {
                Button btn = new Button(activity);
                btn.setBackgroundResource(R.drawable.sel_bt1_p00_02);
                btn.setText(item.name);
                btn.setTextColor(Color.parseColor("#222222"));
                btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                view = btn;
            }

            view.setMinimumWidth(activity.getResources().getDimensionPixelSize(R.dimen.top_min_width));

            int nextPosition = position + 1;
            // Ids count up from the deepest level, so a level's parent always has the next id,
            // which the RIGHT_OF rule below points at.
            view.setId(position);
            view.setTag(item);
            view.setOnClickListener(this);

            // Moving to the parent before building the layout params lets the null check below
            // tell whether this button is the root.
            f = f.getParentFile();
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            if (f != null) {
                // Placed to the right of its parent's button, overlapping it slightly
                lp.addRule(RelativeLayout.RIGHT_OF, nextPosition);
                lp.leftMargin = (int) Converter.getDpToPx(activity.getResources(), -20.0f);
            }

            innerGridView.addView(view, lp);

            if (f == null) {
                // Posted with a short delay so the scroll runs after setPath returns and the new
                // buttons can be laid out, bringing the deepest directory into view.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        innerScrollView.fullScroll(View.FOCUS_RIGHT);
                    }
                }, 50);

                break;
            }
            position = nextPosition;
        }

    }

    public interface OnInnerFileLocationListener {
        void onFileLocationSelect(String path);
    }

    /**
     * Per-button record of the absolute path and the file name at that level, stored as the view's
     * tag.
     */
    private class InItem {
        String path = null, name = null;
    }

    @Override
    public void onClick(View v) {
        InItem item = (InItem) v.getTag();

        // A breadcrumb tap leaves multi-choice mode by switching the shared event type back to
        // EXPLORER; any other mode is left unchanged.
        switch (FileService.getInstance().getFileEventType()) {
            case MULTI_CHOICE:
                FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.EXPLORER);
                break;

            default:
                break;
        }

        // Without a listener the hosting activity is cast to FileActivity, so any other
        // AbsActivity makes this branch throw.
        if (listener != null) {
            listener.onFileLocationSelect(item.path);
        } else {
            ((FileActivity) activity).getCurrentAFragment().openDirectory(item.path);
        }


    }

    /**
     * Hiding uses GONE, so the row also gives up its layout space.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            innerGridView.setVisibility(View.VISIBLE);
        } else {
            innerGridView.setVisibility(View.GONE);
        }
    }
}
