/*
 * Lets the user pick the explorer's layout (grid or list, each in three sizes) and its sort order
 * from a panel of tappable rows. onCreateView binds fourteen option rows plus cancel and confirm
 * buttons. It then reads the current view and sort types from FileService's local file config and
 * highlights them through selectType. A tap on an option row changes one of the two selections,
 * writes both back to the config, calls the listener with reqType and closes the dialog, so the
 * choice takes effect at once. Cancel closes without writing anything.
 */
package com.synolio.ezFileManager.explorer.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.service.FileService;
import com.synolio.ezFileManager.explorer.service.model.GRID_SORT_TYPE;
import com.synolio.ezFileManager.explorer.service.model.GRID_VIEW_TYPE;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsDialog;

@SuppressLint({"ValidFragment"})
public class DialogSelectGridViewType extends AbsDialog implements View.OnClickListener {
    private LinearLayout llGridLarge;
    private LinearLayout llGridNormal;
    private LinearLayout llGridSmall;
    private LinearLayout llListLarge;
    private LinearLayout llListNormal;
    private LinearLayout llListSmall;
    private LinearLayout llAscName;
    private LinearLayout llAscSize;
    private LinearLayout llAscTime;
    private LinearLayout llDescName;
    private LinearLayout llDescSize;
    private LinearLayout llDescTime;
    private LinearLayout llAscExtension;
    private LinearLayout llDescExtension;
    private Button btnCancel;
    private Button btnConfirm;
    // Must be set before the user taps anything other than cancel, because onClick calls it
    // without a null check.
    private OnDialogListener listener;

    public void setOnDialogListener(OnDialogListener listener) {
        this.listener = listener;
    }

    public DialogSelectGridViewType(AbsActivity absActivity, int reqType) {
        super(absActivity, reqType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_file_select_grid_view, container, false);
        llGridLarge = (LinearLayout) v.findViewById(R.id.llGridLarge);
        llGridNormal = (LinearLayout) v.findViewById(R.id.llGridNormal);
        llGridSmall = (LinearLayout) v.findViewById(R.id.llGridSmall);
        llListLarge = (LinearLayout) v.findViewById(R.id.llListLarge);
        llListNormal = (LinearLayout) v.findViewById(R.id.llListNormal);
        llListSmall = (LinearLayout) v.findViewById(R.id.llListSmall);
        llAscName = (LinearLayout) v.findViewById(R.id.llAscName);
        llAscSize = (LinearLayout) v.findViewById(R.id.llAscSize);
        llAscTime = (LinearLayout) v.findViewById(R.id.llAscTime);
        llDescName = (LinearLayout) v.findViewById(R.id.llDescName);
        llDescSize = (LinearLayout) v.findViewById(R.id.llDescSize);
        llDescTime = (LinearLayout) v.findViewById(R.id.llDescTime);
        llAscExtension = (LinearLayout) v.findViewById(R.id.llAscExtension);
        llDescExtension = (LinearLayout) v.findViewById(R.id.llDescExtension);
        // Every row gets the same background, so which row looks chosen depends only on the
        // selected flag set in selectType.
        llGridLarge.setBackgroundResource(R.drawable.sel_grid_view_widget);
        llGridNormal.setBackgroundResource(R.drawable.sel_grid_view_widget);
        llGridSmall.setBackgroundResource(R.drawable.sel_grid_view_widget);
        llListLarge.setBackgroundResource(R.drawable.sel_grid_view_widget);
        llListNormal.setBackgroundResource(R.drawable.sel_grid_view_widget);
        llListSmall.setBackgroundResource(R.drawable.sel_grid_view_widget);
        llAscName.setBackgroundResource(R.drawable.sel_grid_view_widget);
        llAscSize.setBackgroundResource(R.drawable.sel_grid_view_widget);
        llAscTime.setBackgroundResource(R.drawable.sel_grid_view_widget);
        llDescName.setBackgroundResource(R.drawable.sel_grid_view_widget);
        llDescSize.setBackgroundResource(R.drawable.sel_grid_view_widget);
        llDescTime.setBackgroundResource(R.drawable.sel_grid_view_widget);
        llAscExtension.setBackgroundResource(R.drawable.sel_grid_view_widget);
        llDescExtension.setBackgroundResource(R.drawable.sel_grid_view_widget);
        llGridLarge.setOnClickListener(this);
        llGridNormal.setOnClickListener(this);
        llGridSmall.setOnClickListener(this);
        llListLarge.setOnClickListener(this);
        llListNormal.setOnClickListener(this);
        llListSmall.setOnClickListener(this);
        llAscName.setOnClickListener(this);
        llAscSize.setOnClickListener(this);
        llAscTime.setOnClickListener(this);
        llDescName.setOnClickListener(this);
        llDescSize.setOnClickListener(this);
        llDescTime.setOnClickListener(this);
        llAscExtension.setOnClickListener(this);
        llDescExtension.setOnClickListener(this);

        btnCancel = (Button) v.findViewById(R.id.btnCancel);

        btnConfirm = (Button) v.findViewById(R.id.btnConfirm);
        btnCancel.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);

        // Seeding both fields from the config means a save after one tap keeps the other group's
        // stored value.
        selViewType = FileService.getInstance().getLocalFileConfig().getGridViewType();
        selSortType = FileService.getInstance().getLocalFileConfig().getGridSortType();
        selectType(selViewType, selSortType);
        return v;
    }

    @Override
    public void onBackCancel() {
        closeDialog();
    }


    // Hold the pending choice for each group. They are filled from the config in onCreateView and
    // changed by onClick, so they only have values after the view is created.
    private GRID_VIEW_TYPE selViewType;
    private GRID_SORT_TYPE selSortType;

    // Clears the selected flag on every row first, then sets at most one row in each group, so
    // only the current layout and the current sort show as chosen. The rows must already be bound,
    // so this can only run after onCreateView.
    public void selectType(GRID_VIEW_TYPE viewType, GRID_SORT_TYPE sortType) {
        llGridLarge.setSelected(false);
        llGridNormal.setSelected(false);
        llGridSmall.setSelected(false);
        llListLarge.setSelected(false);
        llListNormal.setSelected(false);
        llListSmall.setSelected(false);
        llAscName.setSelected(false);
        llAscSize.setSelected(false);
        llAscTime.setSelected(false);
        llDescName.setSelected(false);
        llDescSize.setSelected(false);
        llDescTime.setSelected(false);
        llAscExtension.setSelected(false);
        llDescExtension.setSelected(false);
        // There is no default branch here, so a sort type without a matching row leaves the whole
        // sort group unselected.
        switch (sortType) {
            case ASC_NAME:
                llAscName.setSelected(true);
                break;
            case ASC_SIZE:
                llAscSize.setSelected(true);
                break;
            case ASC_TIME:
                llAscTime.setSelected(true);
                break;
            case DESC_NAME:
                llDescName.setSelected(true);
                break;
            case DESC_SIZE:
                llDescSize.setSelected(true);
                break;
            case DESC_TIME:
                llDescTime.setSelected(true);
                break;
            case ASC_EXTENSION:
                llAscExtension.setSelected(true);
                break;
            case DESC_EXTENSION:
                llDescExtension.setSelected(true);
                break;
        }
        switch (viewType) {
            case GRID_VIEW_LARGE:
                llGridLarge.setSelected(true);
                break;
            case GRID_VIEW_NOMAL:
                llGridNormal.setSelected(true);
                break;
            case GRID_VIEW_SMALL:
                llGridSmall.setSelected(true);
                break;
            case LIST_VIEW_LARGE:
                llListLarge.setSelected(true);
                break;
            case LIST_VIEW_NOMAL:
                llListNormal.setSelected(true);
                break;
            case LIST_VIEW_SMALL:
                llListSmall.setSelected(true);
                break;
            // A view type without a matching row leaves the layout group unselected.
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Cancel returns early, so nothing is written and the listener is not called.
        switch (v.getId()) {
            case R.id.btnCancel:
                onBackCancel();
                return;
            case R.id.llGridLarge:
                selViewType = GRID_VIEW_TYPE.GRID_VIEW_LARGE;
                break;
            case R.id.llGridNormal:
                selViewType = GRID_VIEW_TYPE.GRID_VIEW_NOMAL;
                break;
            case R.id.llGridSmall:
                selViewType = GRID_VIEW_TYPE.GRID_VIEW_SMALL;
                break;
            case R.id.llListLarge:
                selViewType = GRID_VIEW_TYPE.LIST_VIEW_LARGE;
                break;
            case R.id.llListNormal:
                selViewType = GRID_VIEW_TYPE.LIST_VIEW_NOMAL;
                break;
            case R.id.llListSmall:
                selViewType = GRID_VIEW_TYPE.LIST_VIEW_SMALL;
                break;
            case R.id.llAscName:
                selSortType = GRID_SORT_TYPE.ASC_NAME;
                break;
            case R.id.llAscExtension:
                selSortType = GRID_SORT_TYPE.ASC_EXTENSION;
                break;

            case R.id.llAscSize:
                selSortType = GRID_SORT_TYPE.ASC_SIZE;
                break;
            case R.id.llAscTime:
                selSortType = GRID_SORT_TYPE.ASC_TIME;
                break;
            case R.id.llDescName:
                selSortType = GRID_SORT_TYPE.DESC_NAME;
                break;
            case R.id.llDescExtension:
                selSortType = GRID_SORT_TYPE.DESC_EXTENSION;
                break;
            case R.id.llDescSize:
                selSortType = GRID_SORT_TYPE.DESC_SIZE;
                break;
            case R.id.llDescTime:
                selSortType = GRID_SORT_TYPE.DESC_TIME;
                break;
        }
        // Every id except cancel reaches this point, including confirm, which has no case and so
        // saves the selections as they stand. Both values are always written even though a tap
        // changes only one. For example, tapping llDescSize while LIST_VIEW_SMALL is stored saves
        // LIST_VIEW_SMALL with DESC_SIZE.
        FileService.getInstance().getLocalFileConfig().putGridViewType(selViewType);
        FileService.getInstance().getLocalFileConfig().putGridSortType(selSortType);
        // The listener receives only reqType, so it reads the new types back from the config.
        listener.onDialog(reqType);
        closeDialog();
    }

    // Fired once after the new types are saved, carrying the dialog's reqType so the caller can
    // tell which request finished.
    public interface OnDialogListener {
        public void onDialog(int reqType);
    }
}
