/*
 * Base fragment for local files that turns the user's selection into FileService jobs. Subclasses
 * supply the current directory and the selected entries. Delete and zip ask in a dialog first,
 * then hand the work to the FileService singleton and set the event type that starts it; unzip
 * does this without a dialog. Toasts and dialogs use the host stored in onAttach as their context,
 * so these methods need the fragment to be attached.
 */
package com.synolio.ezFileManager.explorer.view.abstracts;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.dialogs.DialogAddDir;
import com.synolio.ezFileManager.explorer.dialogs.DialogAsk;
import com.synolio.ezFileManager.explorer.dialogs.OnDialogListener;
import com.synolio.ezFileManager.explorer.model.ListViewLocalFile;
import com.synolio.ezFileManager.explorer.model.LocalUnZipItem;
import com.synolio.ezFileManager.explorer.model.LocalZipItem;
import com.synolio.ezFileManager.explorer.service.FileService;
import com.synolio.ezFileManager.explorer.service.model.FILE_EVENT_TYPE;
import com.synolio.ezFileManager.utils.FilenameUtils;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsFragment;

import java.io.File;
import java.util.ArrayList;

public abstract class AbsLocalFileFragment extends AbsFragment {
	protected AbsActivity activity;

	abstract public boolean isFavorDir();
	abstract public String getCurrentPath();
	abstract public void refreshDirectory();
	abstract public void openDirectory(String directoryPath);
	abstract public void allFileSelect(boolean selectAllMode);
	abstract public void setFavorDir(boolean isFavorDir);
	abstract public void openFileInfo();
	abstract public void newFileName();
	abstract public void newDirectory();
	abstract public ArrayList<ListViewLocalFile> getSelectLocalFileList();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host is not an AbsActivity.
		this.activity = (AbsActivity) activity;
	} 	
	@Override
	public void onViewCreated(View rootView, Bundle savedInstanceState) {
		super.onViewCreated(rootView, savedInstanceState);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	public void deleteFiles() {
		getSelectLocalFileList();
		// An empty selection only shows a toast, so deleteFile always receives at least one entry.
		if (getSelectLocalFileList().size()==0) Toast.makeText(activity, activity.getResources().getString(R.string.explorer_toast_message_no_select_file),1000).show();
		else deleteFile(getSelectLocalFileList());
	}
	private void deleteFile(final ArrayList<ListViewLocalFile> list) {
		DialogAsk ask = new DialogAsk(activity, 0);

		// With several entries, the message is the first name followed by the content string
		// formatted with the count of the others. For example, three selected gives the first name
		// and 2.
		if(list.size() > 1) ask.setText(getResources().getString(R.string.explorer_popup_delete_title), list.get(0).getFileName() +" " + String.format(getResources().getString(R.string.explorer_delete_popup_content), list.size()-1), getResources().getString(R.string.explorer_popup_delete), getResources().getString(R.string.explorer_popup_cancel));
		else ask.setText(getResources().getString(R.string.explorer_popup_delete_title), list.get(0).getFileName(), getResources().getString(R.string.explorer_popup_delete), getResources().getString(R.string.explorer_popup_cancel));

        ask.setOnDialogListener(new OnDialogListener() {
			@Override
			public void onDialogPositive(int type, Object obj) {
				// Confirm stores the selection in FileService and then sets START_DEL. Cancel sets
				// the event type back to MULTI_CHOICE.
				FileService.getInstance().setSelectFileList(list);
				FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.START_DEL);
			}
			@Override
			public void onDialogNegative(int type) {
				FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.MULTI_CHOICE);
			}        	
        });
		ask.showDialog();
	}
	/**
	 * Returns true when any entry of the current directory matches the given name, ignoring case,
	 * so "A.zip" collides with "a.zip". The names from list() are bare names, so the argument must
	 * be a name, not a path.
	 */
	public boolean checkOverlapFileName(String fullFilePath) {
		boolean result = false;
        //path to look for directories
        File file = new File(getCurrentPath());
        //read all files from this directory
        String[] fileNameFromFile = file.list();
        
        for(String tmp : fileNameFromFile) {
        	if(tmp.equalsIgnoreCase(fullFilePath)) {
        		result = true;
        		break;
        	}     	
        }
        return result;
	}

	/**
	 * 压缩文件
	 * @param selList
	 */
	public void startZip(final ArrayList<ListViewLocalFile> selList) {
		// The suggested name is the single item's base name, or else the current directory's base
		// name, plus ".zip".
		String zipFileName = "";
		if (selList.size() == 1) {
			zipFileName = FilenameUtils.getBaseName(selList.get(0).getFileName()) + ".zip";
		}else{
			zipFileName = FilenameUtils.getBaseName(getCurrentPath()) + ".zip";
		}
		DialogAddDir addZip = new DialogAddDir(activity, 0);

		addZip.setText(activity.getString(R.string.zip_popup_title), activity.getString(R.string.explorer_popup_confirm), activity.getString(R.string.explorer_popup_cancel), zipFileName);
		addZip.setOnDialogListener(new OnDialogListener() {

			public void onDialogPositive(int type, Object obj) {
				String zipFileName = (String) obj;
				// Appends ".zip" unless the name already has that extension in any case. For
				// example, "backup" becomes "backup.zip", while "backup.ZIP" is kept.
				if (!FilenameUtils.getExtension(zipFileName).equalsIgnoreCase("zip")) {
					zipFileName = zipFileName + ".zip";
				}
				if (checkOverlapFileName(zipFileName)) {
					Toast.makeText(activity, String.format(activity.getString(R.string.zip_same_name), zipFileName), 3000).show();
					// On a clash the dialog opens again for the same selection. This repeats until
					// a free name is entered or the user cancels.
					startZip(selList);
				}else{
					// The archive goes into the current directory. The item is handed to
					// startZipFile before START_ZIP is set.
					LocalZipItem zipItem = new LocalZipItem(selList, zipFileName, getCurrentPath());
					FileService.getInstance().startZipFile(zipItem);
					FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.START_ZIP);
				}
			}

			public void onDialogNegative(int type) {
			}
		});
		addZip.showDialog();
	}

	/**
	 * 解压压缩文件
	 * @param selectPath
	 */
	public void startUnZip(String selectPath) {
		// The archive is the first entry of FileService's selection list, not a parameter, so that
		// list must already be set and not empty. selectPath is the destination, and the new
		// folder takes the archive's base name.
		String createDirName = "";
		String filePath = FileService.getInstance().getSelectFileList().get(0).getFilePath();
		createDirName = FilenameUtils.getBaseName(filePath);
		LocalUnZipItem zipItem = new LocalUnZipItem(filePath, selectPath, createDirName, true);
		FileService.getInstance().startUnZipFile(zipItem);
		FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.START_UNZIP);
	}
}
