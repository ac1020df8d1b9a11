/*
 * Runs the local file explorer screen and maps the shared FILE_EVENT_TYPE held by FileService onto
 * the UI: a bottom confirm bar while the user picks a target folder for copy or move, a modal
 * progress dialog while a copy, move, delete, zip or unzip runs, and a compact bottom progress
 * strip once that dialog is sent to the background. onCreate registers the activity, its action
 * bar and its slide menu as listeners on FileService and ServiceManager, and onDestroy removes
 * them. Button taps and the back key only change the event type, and onFileEventType, received as
 * a service listener, reacts to each new type by showing views and starting the work. Progress and
 * end callbacks go to the matching dialog while its field is non-null, and to the bottom strip
 * otherwise.
 */
package com.synolio.ezFileManager.explorer.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synolio.ezFileManager.DialogAdvice;
import com.synolio.ezFileManager.EzFileManagerApplication;
import com.synolio.ezFileManager.MainActivity;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.ServiceManager;
import com.synolio.ezFileManager.explorer.dialogs.DialogAsk;
import com.synolio.ezFileManager.explorer.dialogs.DialogCopyMoveAsk;
import com.synolio.ezFileManager.explorer.dialogs.DialogCopyMoveProgress;
import com.synolio.ezFileManager.explorer.dialogs.OnDialogListener;
import com.synolio.ezFileManager.explorer.model.ListViewLocalFile;
import com.synolio.ezFileManager.explorer.model.LocalCopyItem;
import com.synolio.ezFileManager.explorer.model.LocalDeleteItem;
import com.synolio.ezFileManager.explorer.model.LocalFile;
import com.synolio.ezFileManager.explorer.model.LocalMoveItem;
import com.synolio.ezFileManager.explorer.model.LocalUnZipItem;
import com.synolio.ezFileManager.explorer.model.LocalZipItem;
import com.synolio.ezFileManager.explorer.service.FileService;
import com.synolio.ezFileManager.explorer.service.interfaces.OnFileCopyListener;
import com.synolio.ezFileManager.explorer.service.interfaces.OnFileDeleteListener;
import com.synolio.ezFileManager.explorer.service.interfaces.OnFileMoveListener;
import com.synolio.ezFileManager.explorer.service.interfaces.OnFileServiceListener;
import com.synolio.ezFileManager.explorer.service.interfaces.OnUnZipListener;
import com.synolio.ezFileManager.explorer.service.interfaces.OnZipFileListener;
import com.synolio.ezFileManager.explorer.service.model.FILE_EVENT_TYPE;
import com.synolio.ezFileManager.explorer.view.abstracts.AbsLocalFileActivity;
import com.synolio.ezFileManager.explorer.view.abstracts.AbsLocalFileFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdView;

import java.util.Locale;

/**
 * Implements one listener interface per FileService operation kind plus ServiceManager's update
 * listener, so this single instance receives every callback the screen reacts to.
 */
public class FileActivity  extends AbsLocalFileActivity implements View.OnClickListener, OnFileServiceListener, OnFileCopyListener, OnFileMoveListener, OnFileDeleteListener, OnZipFileListener, OnUnZipListener, ServiceManager.OnUpdateListener {

	/**
	 * Intent extra key read by onNewIntentAction; when its value equals ACTION_PATH_VIEW, ignoring
	 * case, the screen opens the directory given in the "path" extra.
	 */
	public static final String ACTION ="action_file";
	public static final String ACTION_PATH_VIEW = "req_path_view";
	/**
	 * Request code for the unzip destination picker; onActivityResult acts only on this code.
	 */
	public static final int REQ_UNZIP_PATH_ACTIVITY = 102;
	
	/**
	 * Widgets of the bottom confirm bar: tvContent shows how many items are selected, and the two
	 * buttons are handled in onClick while a target folder is being chosen.
	 */
	private Button btnCancel;
	private Button btnConfirm;
	private TextView tvContent;
	/**
	 * Widgets of the bottom progress strip, written only when the progress dialog for the running
	 * operation is null.
	 */
	private TextView tvProgress;
	private TextView tvPercent;
	private ProgressBar pbTotal;
	private ProgressBar pbItem;
	
	
	/**
	 * llBottom is the folder-selection confirm bar and llBottomProgress is the background progress
	 * strip; tapping the strip reopens the progress dialog.
	 */
	private LinearLayout llBottom;
	private LinearLayout llBottomProgress;
	
	
	/**
	 * The action bar is also registered as a FileService listener in onCreate and removed again in
	 * onDestroy.
	 */
	private FileActionBar acBar;
	private FileSlideMenu slideMenu;
	
	@Override
	public FileActionBar getFileActionBar(){
		return acBar;
	}
	
	@Override
	public FileSlideMenu getFileSlideMenu(){
		return slideMenu;
	}
	
	/**
	 * 액티비티 종료시 onSaveInstanceState
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	//액티비티 시작시 onRestoreInstanceState
	/**
	 * 액티비티 시작시 상태값 복구
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
			setContentView(R.layout.activity_file_main);	
			//서비스 인터페이스
			if(FileService.getInstance()==null){
				// Without a FileService instance none of the listeners below can be registered, so
				// the screen hands off to MainActivity and closes; all other setup lives in the
				// else branch.
				Intent intent = new Intent(FileActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}else{
				
				// Each registration in this branch is paired with a removal in onDestroy.
				FileService.addServiceListener(this);
				//File copy, move, delete interface
				FileService.addCopyServiceListener(this);
				FileService.addMoveServiceListener(this);
				FileService.addDeleteServiceListener(this);
				//File zip, unzip interface
				FileService.addZipListener(this);
				FileService.addUnZipListener(this);
				//서버확인 결과 전달받는 인터페이스
				ServiceManager.setUpdateListener(this);
				
				llBottom = (LinearLayout) findViewById(R.id.llBottom);
				// Both bottom bars start hidden; onFileEventType and onNewIntentAction decide when
				// either one appears.
				llBottom.setVisibility(View.GONE);
				
				tvContent = (TextView)findViewById(R.id.tvContent);
				btnCancel = (Button)findViewById(R.id.btnCancel);
				btnConfirm = (Button)findViewById(R.id.btnConfirm);
				
				btnCancel.setOnClickListener(this);
				btnConfirm.setOnClickListener(this);
				
				llBottomProgress = (LinearLayout) findViewById(R.id.llBottomProgress);
				// Taps on the strip reach onClick, whose default branch reopens the dialog of the
				// running operation.
				llBottomProgress.setOnClickListener(this);
				llBottomProgress.setVisibility(View.GONE);
				
				tvProgress = (TextView)findViewById(R.id.tvProgress);
				tvPercent = (TextView)findViewById(R.id.tvPercent);
				pbTotal = (ProgressBar)findViewById(R.id.pbTotal);
				pbItem = (ProgressBar)findViewById(R.id.pbItem);
				
				acBar = new FileActionBar(this);
				FileService.addServiceListener(acBar);
				setActionBar(acBar);
				acBar.setTitle(R.string.explorer_menu_title);
				
				slideMenu = new FileSlideMenu(this);
				setSlideMenu(slideMenu);
				
				ServiceManager.addOnServiceManagerListenr(slideMenu);
				// The slide menu listens to both ServiceManager and the local file config, and
				// both registrations are undone in onDestroy.
				FileService.getInstance().getLocalFileConfig().addLocalFileConfigListener(slideMenu);
				
				// Runs only after every view above exists, because it may add the first fragment
				// and show llBottomProgress.
				onNewIntentAction(getIntent());
				//adMob
				adView = EzFileManagerApplication.onCreateAdView(this);
				
			}
	}
	
	private AdView adView;
	
	@Override
	protected void onStart() {
		super.onStart();
		//GA
		EasyTracker.getInstance(this).activityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		//GA
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// adView stays null when onCreate took the MainActivity path, so every lifecycle use
		// checks it first.
		if(adView != null){
			adView.resume();
		}
	}
	
	@Override
	public void onPause() {
		// Paused before super.onPause, mirroring the resume that happens after super.onResume.
		if(adView != null){
			adView.pause();
		}
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		//adView 파괴
		if(adView != null){
			adView.destroy();
		}
		super.onDestroy();
		
		// Wrapped in try because the final call dereferences FileService.getInstance(), which
		// onCreate treats as possibly null; if any call throws, the removals after it are skipped
		// and only a log line is written.
		try{
			//파일 카피, 무브, 딜리트 리스너 해제
			FileService.removeCopyServiceListener(this);
			FileService.removeMoveServiceListener(this);
			FileService.removeDeleteServiceListener(this);
			//압축, 압축해제 리스너 해제
			FileService.removeZipListener(this);
			FileService.removeUnZipListener(this);
			//파일 서비스 리스너 해제
			FileService.removeServiceListener(this);
			FileService.removeServiceListener(acBar);
			//서비스 매니저 리스너 해제
			ServiceManager.removeOnServiceManagerListenr(slideMenu);
			//버전업 리스너 해제
			ServiceManager.setUpdateListener(null);
			//슬라이드 메뉴
			FileService.getInstance().getLocalFileConfig().removeLocalFileConfigListener(slideMenu);
		}catch (Exception e) {
			Log.e(tag, "Service aleady exit");
		}
	}
	/**
	 *뷰 체인지시 메인 컨테이너 아이디 
	 */
	@Override
	public int getMainContainer() {
		// Container view into which addView places each FileGridFragment.
		return R.id.content_frame;
	}
	
	
		
	@Override
	public AbsLocalFileFragment getCurrentAFragment(){
		return super.getCurrentAFragment();
	}
	/**
	 * 화면 버튼
	 */
	@Override
	public void onClick(View v) {
		
		// The meaning of a tap depends on the current event type: in the two folder-selection
		// modes the bottom buttons either revert to EXPLORER or advance to START_COPY or
		// START_MOVE, and onFileEventType then starts the work in the folder currently shown.
		FILE_EVENT_TYPE type = FileService.getInstance().getFileEventType();
		
		switch (type) {
		case EXPLORER_SELECT_DIR_COPY:
		{
			switch (v.getId()) {
			case R.id.btnCancel:{
				FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.EXPLORER);
				break;
			}
			case R.id.btnConfirm:{
				FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.START_COPY);
				break;
			}	
			}
			break;
		}
		case EXPLORER_SELECT_DIR_MOVE:{
			switch (v.getId()) {
			case R.id.btnCancel:{
				FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.EXPLORER);
				break;
			}
			case R.id.btnConfirm:{
				FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.START_MOVE);
				break;
			}	
			}
			break;
		}
	

		default:
		{
			// In every other mode only the progress strip reacts: it reopens the dialog for the
			// running operation and hides itself; for a type that is not an operation it just
			// hides.
			if(v.getId() == R.id.llBottomProgress){
				switch (FileService.getInstance().getFileEventType()) {
					case START_ZIP:
						showDialogZip();
						break;
					
					case START_UNZIP:
						showDialogUnZip();
						break;
						
					case START_COPY:
						showDialgCopy();
						break;
						
					case START_MOVE:
						showDialogMove();
						break;
						
					case START_DEL:
						showDialogDelete();
						break;
					default:
						break;
					}
					llBottomProgress.setVisibility(View.GONE);
			}
		break;
		}
	}
		
	}
	
	private DialogCopyMoveProgress dialogCopy;
	private DialogCopyMoveProgress dialogMove;
	private DialogCopyMoveProgress dialogDelete;
	private DialogCopyMoveProgress dialogZip;
	private DialogCopyMoveProgress dialogUnZip;
	
	/**
	 * 서비스 스타트
	 */
	@Override
	public void onFileServiceStart() {
	}
	/**
	 * 컨트롤 화면 타입 설정.
	 */
	@SuppressLint("StringFormatInvalid")
	@Override
	public void onFileEventType(final FILE_EVENT_TYPE type) {
		Log.v(tag, "Activity onFileEventType "+type);
		switch (type) {
		// Plain browsing and multi-select both clear the two bottom bars.
		case EXPLORER:
		case MULTI_CHOICE:{
			
			
			llBottom.setVisibility(View.GONE);
			llBottomProgress.setVisibility(View.GONE);
			break;
		}
		//압축 시작
		case START_ZIP:{
			llBottomProgress.setVisibility(View.GONE);
			llBottom.setVisibility(View.GONE);
			showDialogZip();
			break;
		}
		//압축 해제 시작
		case START_UNZIP:{
			llBottomProgress.setVisibility(View.GONE);
			llBottom.setVisibility(View.GONE);
			showDialogUnZip();
			break;
		}
		//카피 폴더 선택
		case EXPLORER_SELECT_DIR_COPY:{
			// The format argument is the number of selected items, so three selected files put 3
			// into the copy message.
			tvContent.setText(String.format(getString(R.string.explorer_popup_copy), FileService.getInstance().getSelectFileList().size()));
			btnCancel.setText(getString(R.string.explorer_popup_cancel));
			btnConfirm.setText(getString(R.string.explorer_popup_attach));
			
			
			// Only the confirm bar is shown; its buttons are handled by onClick, which moves the
			// type on.
			llBottom.setVisibility(View.VISIBLE);
			
			break;
		}
		//무브 폴더 선택
		case EXPLORER_SELECT_DIR_MOVE:{
			tvContent.setText(String.format(getString(R.string.explorer_popup_move), FileService.getInstance().getSelectFileList().size()));
			btnCancel.setText(getString(R.string.explorer_popup_cancel));
			btnConfirm.setText(getString(R.string.explorer_popup_attach));
			
			llBottom.setVisibility(View.VISIBLE);
			
			break;
		}
		//카피 시작
		case START_COPY:{
			llBottomProgress.setVisibility(View.GONE);
			llBottom.setVisibility(View.GONE);
			
			// dialogCopy is assigned before startFileCopy, so the first progress callback is
			// routed to the dialog rather than the bottom strip.
			showDialgCopy();
			
			final LocalCopyItem result = new LocalCopyItem();
			// Each selected item's root path becomes its parent directory, e.g. a file at
			// /sdcard/a/b.txt gets root /sdcard/a, while the output path is the folder the current
			// fragment shows.
			for(ListViewLocalFile locTmp : FileService.getInstance().getSelectFileList()){
				String inputPath = locTmp.getFile().getParent();
				locTmp.setRootPath(inputPath);
			}
			
			result.setArrSelectList(FileService.getInstance().getSelectFileList());
			// Needs a current fragment; its path is the folder the user navigated to while the
			// confirm bar was visible.
			result.setOutPath(getCurrentAFragment().getCurrentPath());
			
			FileService.getInstance().startFileCopy(result);

			break;

		}
		//무브 시작
		case START_MOVE:{
			llBottomProgress.setVisibility(View.GONE);
			llBottom.setVisibility(View.GONE);
			
			showDialogMove();
			
			final LocalMoveItem result = new LocalMoveItem();
			// Same preparation as copy: each item's root is its parent folder and the destination
			// is the current fragment's folder.
			for(LocalFile locTmp : FileService.getInstance().getSelectFileList()){
				locTmp.setRootPath(locTmp.getFile().getParent());
			}
			
			result.setArrSelectList(FileService.getInstance().getSelectFileList());		
			result.setOutPath(getCurrentAFragment().getCurrentPath());
			
			FileService.getInstance().startFileMove(result);
			
			break;
		}
		//삭제 시작
		case START_DEL:{
			Log.i(tag, ">>> start Del");
			llBottomProgress.setVisibility(View.GONE);
			llBottom.setVisibility(View.GONE);
			
			showDialogDelete();
			
			// Delete needs no destination, only the selected list.
			final LocalDeleteItem delItem = new LocalDeleteItem();
			delItem.setArrSelectList(FileService.getInstance().getSelectFileList());
			FileService.getInstance().startFileDelete(delItem);	
			break;
		}
		default:
			break;
		}
	}
	/**
	 * 카피 중 같은 이름이 있을 시에
	 */
	@Override
	public void onFileCopyOverlapeName(final LocalCopyItem result) {
		// Shown for each name clash during a copy; each choice resumes the copy through a
		// different FileService restart method, passing the same result object back.
		DialogCopyMoveAsk dialog = new DialogCopyMoveAsk(this, 0, DialogCopyMoveAsk.VIEW_TYPE.COPY);
		dialog.setText(getString(result.getResultType().getResource()), result.getCurFileName());
		dialog.setOnDialogListener(new DialogCopyMoveAsk.CustomOnDialogListener() {
			
			@Override
			public void onReName(String newName) {
				Log.i(tag, ">> 새이름 덮어 씌우기 "+newName);
				FileService.getInstance().restartFileCopyNewName(result, newName);
			}
			
			@Override
			public void onPass() {
				Log.i(tag, ">> 넘기기");
				FileService.getInstance().restartFileCopyNext(result, false);
			}
			
			@Override
			public void onOverlap() {
				Log.i(tag, ">> 덮어씌기");
				FileService.getInstance().restartFileCopyOverlap(result, false);
			}
			//전체 파일 취소 
			@Override
			public void onCancel() {
				Log.i(tag, ">> 취소");
				//카피 중지
				FileService.getInstance().stopFileCopy();
				//다이얼로그 종료
				if(dialogCopy != null){
					dialogCopy.closeDialog();
				}
				dialogCopy=null;
				//현재상태를 익스플로러로
				FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.EXPLORER);
			}
		});
		dialog.showDialog();
	}
	/**
	 * 무브 중 동일한 이름이 있을 시
	 */
	@Override
	public void onFileMoveOverlapName(final LocalMoveItem result) {
		// Name-clash prompt for a move, built like the copy prompt but resuming through the move
		// restart methods.
		DialogCopyMoveAsk dialog = new DialogCopyMoveAsk(this, 0, DialogCopyMoveAsk.VIEW_TYPE.MOVE);
		dialog.setText(getString(result.getResultType().getResource()), result.getCurFileName());
		dialog.setOnDialogListener(new DialogCopyMoveAsk.CustomOnDialogListener() {
			
			@Override
			public void onReName(String newName) {
				Log.i(tag, ">> 새이름 덮어 씌우기 "+newName);
				FileService.getInstance().restartFileMoveNewName(result, newName);
			}
			
			@Override
			public void onPass() {
				Log.i(tag, ">> 넘기기");
				FileService.getInstance().restartFileMoveNext(result, false);
			}
			
			@Override
			public void onOverlap() {
				Log.i(tag, ">> 덮어씌기");
				
			}
			//전체 파일 취소 
			@Override
			public void onCancel() {
				Log.i(tag, ">> 취소");
				//무브 중지
				FileService.getInstance().stopFileMove();
				//다이얼로그 종료
				if(dialogMove != null){
					dialogMove.closeDialog();
				}
				dialogMove=null;
				//현재상태를 익스플로러로
				FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.EXPLORER);
			}
		});
		dialog.showDialog();
	}
	
	/**
	 * 카피 다이얼로그 보이기.
	 */
	private void showDialgCopy(){
		// All five show methods follow one pattern: the positive button sends the work to the
		// background by showing llBottomProgress and dropping the dialog reference, so later
		// progress goes to the strip; the negative button stops the operation through FileService.
		dialogCopy = new DialogCopyMoveProgress(this, 0, R.string.explorer_popup_copying);
		dialogCopy.setOnDialogListener(new OnDialogListener() {
			@Override
			public void onDialogPositive(int type, Object obj) {
				llBottomProgress.setVisibility(View.VISIBLE);
				dialogCopy = null;
			}

			@Override
			public void onDialogNegative(int type) {
				FileService.getInstance().stopFileCopy();
				dialogCopy = null;
			}
		});
		dialogCopy.showDialog();
	}
	/**
	 * 무브 다이얼로그 보이기
	 */
	private void showDialogMove(){
		// Same pattern as the copy dialog, stopping a move on the negative button.
		dialogMove = new DialogCopyMoveProgress(this, 0, R.string.explorer_popup_moving);
		dialogMove.setOnDialogListener(new OnDialogListener() {
			@Override
			public void onDialogPositive(int type, Object obj) {
				llBottomProgress.setVisibility(View.VISIBLE);
				dialogMove = null;
			}
			
			@Override
			public void onDialogNegative(int type) {
				FileService.getInstance().stopFileMove();
				dialogMove = null;
			}
		});
		dialogMove.showDialog();
	}
	/**
	 * 삭제 다이얼로그 보이기
	 */
	private void showDialogDelete(){
		// Same pattern, stopping a delete on the negative button.
		dialogDelete = new DialogCopyMoveProgress(FileActivity.this, 0, R.string.explorer_popup_delete_title);
		dialogDelete.setOnDialogListener(new OnDialogListener() {
			@Override
			public void onDialogPositive(int type, Object obj) {
				llBottomProgress.setVisibility(View.VISIBLE);
				dialogDelete = null;
			}

			@Override
			public void onDialogNegative(int type) {
				FileService.getInstance().stopFileDelete();
				dialogDelete = null;
			}
		});
		dialogDelete.showDialog();
	}
	/**
	 * 압축 다이얼로그 보이기
	 */
	private void showDialogZip(){
		// Same pattern, stopping zipping on the negative button.
		dialogZip = new DialogCopyMoveProgress(FileActivity.this, 0, R.string.zip_popup_title);
		dialogZip.setOnDialogListener(new OnDialogListener() {
			@Override
			public void onDialogPositive(int type, Object obj) {
				llBottomProgress.setVisibility(View.VISIBLE);
				dialogZip = null;
			}
			@Override
			public void onDialogNegative(int type) {
				FileService.getInstance().stopZipFile();
				dialogZip = null;
			}
		});
		dialogZip.showDialog();
	}
	/**
	 * 압축 분리 다이얼로그 보이기
	 */
	private void showDialogUnZip(){
		// Same pattern, stopping unzipping on the negative button.
		dialogUnZip = new DialogCopyMoveProgress(FileActivity.this, 0, R.string.unzip_popup_title);
		dialogUnZip.setOnDialogListener(new OnDialogListener() {
			@Override
			public void onDialogPositive(int type, Object obj) {
				llBottomProgress.setVisibility(View.VISIBLE);
				dialogUnZip = null;
			}

			@Override
			public void onDialogNegative(int type) {
				FileService.getInstance().stopUnZipFile();
				dialogUnZip = null;
				
			}
		});
		dialogUnZip.showDialog();
	}
	
	/**
	 * 카피 중
	 */
	@Override
	public void onFileCoping(LocalCopyItem result) {
		
		Log.i(tag, "onFileCoping >> "+result.getResultType());
		
		// While the dialog is open it gets the whole result; otherwise the strip shows the total
		// percent, e.g. a total of 42 gives "42%", and pbItem shows the current file's progress.
		if(dialogCopy != null){
			dialogCopy.onFileCopy(result);
		}else{
			
			tvProgress.setText(getString(result.getResultType().getResource()));
			tvPercent.setText(result.getiTotalProgress()+"%");
			
			pbTotal.setProgress(result.getiTotalProgress());
			pbItem.setProgress(result.getiCurrentProgress());
		}
		
		
		
	}
	/**
	 * 카피 끝
	 */
	@Override
	public void onFileCopyEnd(LocalCopyItem result) {
		// The result's message resource is formatted with the output path, the dialog is closed if
		// still open, and the current fragment is refreshed whether the dialog or the strip was in
		// use.
		Toast.makeText(FileActivity.this, String.format(getString(result.getResultType().getResource()), result.getOutPath()), 3000).show();
		if(dialogCopy != null){
			dialogCopy.closeDialog();
			dialogCopy = null;
		}
		getCurrentAFragment().refreshDirectory();
	}
	/**
	 * 카피시 용량이 오버될 시
	 */
	@Override
	public void onFileOverSize(LocalCopyItem result) {
		// Handled the same way as the copy end: toast with the output path, close the dialog,
		// refresh the folder.
		Toast.makeText(FileActivity.this, String.format(getString(result.getResultType().getResource()), result.getOutPath()), 3000).show();
		if(dialogCopy != null){
			dialogCopy.closeDialog();
			dialogCopy = null;
		}
		getCurrentAFragment().refreshDirectory();
	}
	/**
	 * 무브 중
	 */
	@Override
	public void onFileMoving(LocalMoveItem result) {
		// Routed like copy progress: dialog if open, otherwise strip text, percent and both bars.
		if(dialogMove != null){
			dialogMove.onFileMove(result);
		}else{
			tvProgress.setText(getString(result.getResultType().getResource()));
			tvPercent.setText(result.getiTotalProgress()+"%");
			
			pbTotal.setProgress(result.getiTotalProgress());
			pbItem.setProgress(result.getiCurrentProgress());
		}
		
	}
	/**
	 * 무브 끝
	 */
	@Override
	public void onFileMoveEnd(LocalMoveItem result) {
		// Same end handling as copy: formatted toast, dialog closed if open, folder refreshed.
		Toast.makeText(FileActivity.this, String.format(getString(result.getResultType().getResource()), result.getOutPath()), 3000).show();
		if(dialogMove != null){
			dialogMove.closeDialog();
			dialogMove = null;
		}
		getCurrentAFragment().refreshDirectory();
	}
	/**
	 * 삭제 하는 중
	 */
	@Override
	public void onFileDeleting(LocalDeleteItem result) {
		if(dialogDelete != null){
			dialogDelete.onFileDelete(result);
		}else{
			// The delete strip updates the message and both bars but leaves the percent text
			// unchanged.
			tvProgress.setText(getString(result.getResultType().getResource()));
			
			pbTotal.setProgress(result.getiTotalProgress());
			pbItem.setProgress(result.getiCurrentProgress());
		}
	}
	/**
	 * 삭제 끝
	 */
	@Override
	public void onFileDeleteEnd(LocalDeleteItem result) {
		Log.i(tag, "onFileDeleteEnd "+result.getResultType());
		Toast.makeText(FileActivity.this, getString(result.getResultType().getResource()), 3000).show();
		if(dialogDelete != null){
			dialogDelete.closeDialog();
			dialogDelete = null;
		}
		getCurrentAFragment().refreshDirectory();
	}
	/**
	 * 압축 중
	 */
	@Override
	public void onZipProgress(LocalZipItem item) {
		Log.i(tag, "onZipProgress");
		// Zip progress has one value, so only pbTotal and the percent text change on the strip.
		if(dialogZip != null){
			dialogZip.onFileZip(item);
		}else{
			String msg = getString(item.getResultType().getResource());
		
			tvProgress.setText(msg);
			tvPercent.setText(item.getProgress()+"%");
			pbTotal.setProgress(item.getProgress());
		}
	}
	/**
	 * 압축 끝
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public void onZipEnd(LocalZipItem item) {
		Log.i(tag, "onZipEnd");
		// For a "ko" language locale the message is shown as is; for any other language it is
		// formatted with the zip name and the output path is appended.
		Locale locale = getResources().getConfiguration().locale;
		String language = locale.getLanguage();
		
		String strToast = getString(item.getResultType().getResource());
		if(language.equalsIgnoreCase("ko")){
			Toast.makeText(FileActivity.this, strToast, 3000).show();
		}else{
			Toast.makeText(FileActivity.this, String.format(strToast, item.getZipName())+item.getOutPath(), 3000).show();
		}
		
		if(dialogZip != null){
			dialogZip.closeDialog();
			dialogZip = null;
		}
		getCurrentAFragment().refreshDirectory();
	}
	/**
	 * 압축 분리 중
	 */
	@Override
	public void onUnZipProress(LocalUnZipItem item) {
		Log.i(tag, "onUnZipProress");
		// Unzip progress, like zip, has one value and updates only pbTotal on the strip.
		if(dialogUnZip != null){
			dialogUnZip.onFileUnZip(item);
		}else{
			pbTotal.setProgress(item.getProgress());
			tvPercent.setText(item.getProgress()+"%");
			tvProgress.setText(getString(item.getResultType().getResource()));
		}
	}
	/**
	 * 압축 분리 끝
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public void onUnZipEnd(LocalUnZipItem item) {
		Log.i(tag, "onZipEnd");
		// The message is formatted with the output folder joined to the new directory name, e.g.
		// "/sdcard/x" and "docs" give "/sdcard/x/docs".
		Toast.makeText(FileActivity.this, getString(
				item.getResultType().getResource(), item.getOutPath() + "/"+ item.getOutDirName()), 3000).show();
		
		if(dialogUnZip != null){
			dialogUnZip.closeDialog();
			dialogUnZip = null;
		}
		getCurrentAFragment().refreshDirectory();
	}
	/**
	 * BackKey 이벤트
	 */
	@Override
	public void onBackPressed() {
		Log.v(tag, "onBackPressed()");
		// Without a service there is no mode to check, so back just navigates.
		if(FileService.getInstance()==null){
			preView();
		}else{
			FILE_EVENT_TYPE type = FileService.getInstance().getFileEventType();
			switch (type) {
			
			// Back first leaves multi-select without navigating.
			case MULTI_CHOICE:{
				FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.EXPLORER);
				break;
			}
			case EXPLORER_SELECT_DIR_COPY :
			case EXPLORER_SELECT_DIR_MOVE :{
				FragmentManager fm = getSupportFragmentManager();
				// While choosing a folder, back walks up the fragment back stack and cancels
				// selection only at the last entry: with three entries it calls preView, with one
				// it resets to EXPLORER.
				if(fm.getBackStackEntryCount() <= 1 ){
					FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.EXPLORER);
					break;
				}else{
					preView();
					break;
				}
			}
			default:
				preView();
				break;
			}
		}
	}
	/**
	 * 새로운 엑션 발생시
	 */
	@Override
	public void onNewIntentAction(Intent intent) {

		Log.d(tag, "onNewIntentAction "+intent);
		String path;
		// While any operation is running, the method only ensures a fragment exists and shows the
		// progress strip, then returns, skipping the intent, the first-start advice and the
		// version check even when a fragment is already present.
		if(FileService.getInstance().getFileEventType() != null){
			switch (FileService.getInstance().getFileEventType()) {
			case START_ZIP :
			case START_UNZIP :
			case START_COPY :
			case START_MOVE :
			case START_DEL : {
				Log.v(tag, "====onNewIntentAction startCopy, del, move case");
				if(getCurrentAFragment()==null){
					// With no fragment the screen opens the external storage root.
					path = Environment.getExternalStorageDirectory().getAbsolutePath();
					
					Bundle argument = new Bundle();
					argument.putString("path", path);
					argument.putSerializable("reqType", FileGridTask.REQ_TYPE.OPEN_DIR);
					
					FileGridFragment frg = new FileGridFragment();
					frg.setArguments(argument);
					
					// The tag joins the class name and the instance hash code, giving each added
					// fragment its own tag.
					addView(frg, frg.getClass().getSimpleName()+"_"+frg.hashCode());
					
					llBottomProgress.setVisibility(View.VISIBLE);
				}	
				return;
			}
			
			default:
				break;
			}
		}
		// No intent or no ACTION extra means a plain start: open the storage root and set
		// EXPLORER.
		if(intent==null || intent.getStringExtra(ACTION)==null){
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
			
			Bundle argument = new Bundle();
			argument.putString("path", path);
			argument.putSerializable("reqType", FileGridTask.REQ_TYPE.OPEN_DIR);
			
			FileGridFragment frg = new FileGridFragment();
			frg.setArguments(argument);
			
			addView(frg, frg.getClass().getSimpleName()+"_"+frg.hashCode());
			FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.EXPLORER);
		//새로운 엑션 발생
		}else{
			Log.v(tag, "onServiceStart "+intent);
			String action = intent.getStringExtra(FileActivity.ACTION);
			
			Log.v(tag, "action >> "+action);
			
			// action is non-null here; values other than ACTION_PATH_VIEW add no fragment but
			// still reach the checks below.
			if(action.equalsIgnoreCase(ACTION_PATH_VIEW)){
				Bundle argument = new Bundle();
				argument.putString("path", intent.getStringExtra("path"));
				argument.putSerializable("reqType", FileGridTask.REQ_TYPE.OPEN_DIR);
				
				FileGridFragment frg = new FileGridFragment();
				frg.setArguments(argument);
				
				addView(frg, frg.getClass().getSimpleName()+"_"+frg.hashCode());
				FileService.getInstance().setFileEventType(FILE_EVENT_TYPE.EXPLORER);
			}
		}
		
		//최초 사용 조건시
		if(FileService.getInstance().getLocalFileConfig().isAppFirstStart()){
			DialogAdvice advice = new DialogAdvice(FileActivity.this, 0, DialogAdvice.TYPE.FILE_EXPLORER);
			advice.showDialog();
		}
		
    	//버전업 확인
    	if(ServiceManager.getInstance()!=null){
    		// The result of this check arrives in onUpdate, since onCreate set this activity as
    		// the update listener.
    		ServiceManager.getInstance().checkVersionUpdated();
    	}	
	}
	
	/**
	 * 유저가 선택한 압축 해제 경로를 돌려 줌
	 */
	@Override
	protected void onActivityResult(int req, int result, Intent data) {
		// Only the unzip picker result is handled; on RESULT_OK its "select_path" extra is passed
		// to the current fragment's startUnZip.
		if(req == REQ_UNZIP_PATH_ACTIVITY){
			if(result == Activity.RESULT_OK){
				String selectPath = data.getStringExtra("select_path");
				
				getCurrentAFragment().startUnZip(selectPath);
			}
		}
	}
	
	/**
	 * 버전확인 시에 버전이 다를경우 true
	 */
	@Override
	public void onUpdate(final boolean isUpdated) {
		// The check calls this on its worker thread; the dialog is shown on the main thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showUpdate(isUpdated);
			}
		});
	}

	private void showUpdate(boolean isUpdated) {
		// Nothing is shown when the versions match; the positive button opens this app's store
		// listing via ACTION_VIEW, and the negative button only closes the dialog.
		if(isUpdated){
			DialogAsk ask = new DialogAsk(FileActivity.this, 0);
						
			ask.setText(getResources().getString(R.string.update_title), getResources().getString(R.string.update_info), getResources()
					.getString(R.string.update_now), getResources().getString(R.string.update_after));
			ask.setOnDialogListener(new OnDialogListener() {
				
				@Override
				public void onDialogPositive(int type, Object obj) {
					Uri uri = Uri.parse("market://details?id=com.synolio.ezFileManager");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					
				}
				
				@Override
				public void onDialogNegative(int type) {
					
				}
			});
			ask.showDialog();
		}
	}
}
