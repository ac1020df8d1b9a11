/*
 * Base for untitled, non-cancelable dialog fragments that are shown and closed under a tag made
 * from the subclass name, so showing one replaces any dialog already registered under that tag.
 * showDialog and closeDialog catch the IllegalStateException the fragment manager raises once
 * state is saved. A failed show is handed to the activity, and a failed close is retried in
 * onResume. The back key is sent to onBackCancel instead of the default cancel.
 */
package com.synolio.ezFileManager.view.abstracts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

public abstract class AbsDialog extends DialogFragment {
    protected final String tag = AbsDialog.class.getSimpleName();
    protected AbsActivity activity;
    protected int reqType;
    private boolean isShow;
    private boolean isDismiss;

    abstract public void onBackCancel();

    /**
     * The framework re-creates fragments through this constructor, which leaves activity null;
     * showDialog and closeDialog need the two-argument constructor.
     */
    public AbsDialog() {
        super();
    }

    public AbsDialog(AbsActivity activity, int reqType) {
        this.activity = activity;
        this.reqType = reqType;
        isDismiss = false;
    }

    public String getDialogTag() {
        return getClass().getName();
    }

    public AbsDialog showDialog() {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(getDialogTag());
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
        }

        try {
            ft.addToBackStack(getDialogTag());
            show(ft, getDialogTag());
            isShow = true;
            activity.setIllegalStateDialog(null);
        } catch (IllegalStateException ie) {
            isShow = false;
            activity.setIllegalStateDialog(this);
            Log.e(tag, "IllegalStateException " + ie.getMessage());
        }
        return this;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Retries a dismiss that failed with IllegalStateException in closeDialog.
        if (isDismiss) {
            closeDialog();
        }
    }

    public void closeDialog() {
        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(getDialogTag());
        if (prev != null) {
            try {
                ((DialogFragment) prev).dismiss();
                isDismiss = false;
            } catch (IllegalStateException ie) {
                isDismiss = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 기본 제목 삭제
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog);

        // Blocks cancel by back key and by outside touch; the key listener set in onViewCreated
        // handles back instead.
        this.setCancelable(false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //취소 키 설정
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Returning true consumes the back key so the dialog's own handling never runs;
                // all other keys return false and pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    onBackCancel();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }


    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean isShow) {
        this.isShow = isShow;
    }
}
