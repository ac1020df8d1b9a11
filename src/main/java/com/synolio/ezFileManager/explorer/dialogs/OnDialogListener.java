/*
 * Callback for dialog outcomes: positive with a result, or negative, each tagged by request code.
 */
package com.synolio.ezFileManager.explorer.dialogs;

public interface OnDialogListener {
    public void onDialogPositive(int requestCode, Object result);
    public void onDialogNegative(int requestCode);
}
