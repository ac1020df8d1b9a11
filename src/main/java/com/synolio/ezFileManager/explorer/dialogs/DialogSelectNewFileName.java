/*
 * Walks the user through a list of selected files one at a time and renames each to a name they
 * type. setNextItem is the only way forward. It shows the item at position, stores that item as
 * the confirm button's tag and advances position. Once position reaches the list size it closes
 * the dialog and fires the listener. Confirm and the keyboard Enter key both go through
 * setNewName, which advances only when the rename succeeds. Cancel and Back advance without
 * renaming. An empty list closes the dialog as soon as the view is created.
 */
package com.synolio.ezFileManager.explorer.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.ServiceManager;
import com.synolio.ezFileManager.explorer.model.ListViewLocalFile;
import com.synolio.ezFileManager.utils.SDMemory;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsDialog;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class DialogSelectNewFileName extends AbsDialog implements View.OnClickListener {

    private EditText etNewName;
    private Button btnConfirm, btnCancel;
    private TextView tvContent;
    private ArrayList<ListViewLocalFile> selList;
    /**
     * Index of the next item to show, so after setNextItem it is one past the item on screen.
     */
    private int position;

    //콜백
    private OnDialogNewNameListener listener;

    public DialogSelectNewFileName(AbsActivity aActivity, int iRequestCode, ArrayList<ListViewLocalFile> selList) {
        super(aActivity, iRequestCode);
        this.selList = selList;
        // The first item is not shown here, because the views only exist after onCreateView, which
        // calls setNextItem.
        this.position = 0;
    }

    public interface OnDialogNewNameListener {
        void onEvent();
    }

    public void setOnDialogNewNameListener(OnDialogNewNameListener l) {
        this.listener = l;
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstance) {
        View vView = aInflater.inflate(R.layout.dialog_file_new_file_name, aContainer,
                false);
        tvContent = (TextView) vView.findViewById(R.id.tvContent);
        etNewName = (EditText) vView.findViewById(R.id.etNewName);

        btnConfirm = (Button) vView.findViewById(R.id.btnConfirm);
        btnCancel = (Button) vView.findViewById(R.id.btnCancel);

        // 키보드 완료 버튼 클릭시
        etNewName.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one Enter press is not processed twice for its
                // down and up events. Returning true consumes the key.
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    // Trimmed first, so a name of only spaces counts as empty; a toast is shown
                    // and the same item stays on screen.
                    String sNewName = etNewName.getText().toString().trim();
                    if (sNewName.equalsIgnoreCase("")) {
                        Toast toast = Toast.makeText(activity, activity.getResources().getString(
                                        R.string.explorer_toast_message_change_name), 3000);
                        toast.show();
                    } else {
                        // The field is cleared before the rename. On success setNextItem refills
                        // it, and on failure it stays empty.
                        etNewName.setText("");
                        // The tag was set by setNextItem to the item currently shown.
                        ListViewLocalFile item = (ListViewLocalFile)btnConfirm.getTag();
                        setNewName(item, sNewName);
                    }
                    return true;
                }
                return false;
            }
        });

        btnCancel.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);

        setNextItem();

        return vView;
    }

    /**
     * Ends the dialog when the list is exhausted; otherwise it loads the next item into the views.
     */
    private void setNextItem()
    {
        // 다음항목 셋팅
        if(selList.size() == position)
        {
            // 모든 항목을 처리했으면 닫고 알린다.
            closeDialog();
            listener.onEvent();
        }
        else
        {
            // 선택한 selList 의 정보를 구한다.
            ListViewLocalFile lvFile = selList.get(position);
            // The confirm and Enter handlers read the current item back from this tag.
            btnConfirm.setTag(lvFile);

            etNewName.setText(lvFile.getFileName());
            // Puts the cursor after the existing name, so the user can edit its end directly.
            etNewName.setSelection(etNewName.length());
            tvContent.setText(lvFile.getFileName());
            position++;
        }
    }

    private void setNewName(ListViewLocalFile lvFile, String sNewName)
    {
        // The new name is placed in the same parent folder, for example /sdcard/a.txt with "b.txt"
        // becomes /sdcard/b.txt.
        File fileNewPath = new File(lvFile.getFile().getParent() + "/" + sNewName);

        //변경 전 경로 목록을 만들어 놓는다.
        ArrayList<String> arrListOldPath = SDMemory.allFilePathList(new ArrayList<String>(),
                lvFile.getFile());

        // 이름을 변경한다. A name that another file in the folder has already is refused.
        if ((!fileNewPath.exists() || fileNewPath.equals(lvFile.getFile())) && lvFile.getFile().renameTo(fileNewPath)) {

            //UI에 반영해 준다.
            setNextItem();

            //이름 변경과 앨범 동기화
            ServiceManager.getInstance().removeMediaScan(arrListOldPath);
            ServiceManager.getInstance().addMediaScan(SDMemory.allFilePathList(new ArrayList<String>(),
                    fileNewPath));
        } else {
            // If the target exists the message reports a conflict; otherwise it reports a general
            // failure.
            Toast toast = Toast.makeText(activity, activity.getResources().getString(fileNewPath.exists()
                    ? R.string.explorer_toast_message_conflict : R.string.explorer_toast_message_fail_change_name), 3000);
            toast.show();
        }
    }



    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
        // Cancel skips the current item and moves to the next one instead of closing the whole
        // dialog.
        case R.id.btnCancel:
            setNextItem();
            break;
        // Same path as the Enter key, except the item is read from the clicked button's own tag.
        case R.id.btnConfirm:
            String sNewName = etNewName.getText().toString().trim();
            if (sNewName.equalsIgnoreCase("")) {
                Toast toast = Toast.makeText(activity, activity.getResources().getString(
                                R.string.explorer_toast_message_change_name), 3000);
                toast.show();
            } else {
                etNewName.setText("");
                ListViewLocalFile item = (ListViewLocalFile)v.getTag();
                setNewName(item, sNewName);
            }
            break;
        }
    }

    @Override
    public void onBackCancel() {
        // Back also just skips the current item.
        setNextItem();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // 키보드를 숨김 상태로 되돌린다.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
}
