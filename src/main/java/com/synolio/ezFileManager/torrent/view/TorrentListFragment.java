/*
 * Lists torrent items in a ListView, either every item or only those whose history state matches
 * the optional "state" fragment argument, and swaps in an info layout when the list is empty. The
 * fragment registers as a service-state and torrent-file-config listener in onCreateView and
 * unregisters in onDestroyView, and it reloads the list when a torrent is added, deleted or the
 * history is replaced. What a tap does depends on the service's global state: in main mode it
 * opens the detail screen, and in choice mode it toggles the item's check. The select-all, start,
 * stop and remove methods act on the checked items and then return the service to main mode, and
 * onTorrentStateType clears every check when main mode is reported. The inner adapter makes each
 * row's ViewHolder the listener of its bound item, so progress callbacks redraw that row directly.
 */
package com.synolio.ezFileManager.torrent.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.ServiceManager;
import com.synolio.ezFileManager.torrent.dialog.DialogDeleteAsk;
import com.synolio.ezFileManager.torrent.service.TorrentService;
import com.synolio.ezFileManager.torrent.service.interfaces.IncTorrentFileConfig;
import com.synolio.ezFileManager.torrent.service.interfaces.IncTorrentService;
import com.synolio.ezFileManager.torrent.service.interfaces.OnTorrentItemListener;
import com.synolio.ezFileManager.torrent.service.interfaces.OnTorrentServiceListener;
import com.synolio.ezFileManager.torrent.service.item.TorrentItem;
import com.synolio.ezFileManager.utils.Converter;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsBaseAdapter;
import com.synolio.ezFileManager.view.abstracts.AbsFragment;
import com.synolio.torrent.history.TorrentFileHistory;

import java.util.ArrayList;
import java.util.Locale;

public class TorrentListFragment extends AbsFragment implements OnTorrentServiceListener,
		 IncTorrentFileConfig.OnTorrentFileConfigListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener{
	
	/**
	 * Cast in onAttach so setTitle can reach getSupportActionBar; it also serves as the Context
	 * for the adapter, toasts, dialogs and intents.
	 */
	private AbsActivity activity;
	private InAdapter adapter;
	private LinearLayout lyInfo;
	private ListView lvTorrent;

	/**
	 * State icons are loaded in onCreateView and cleared in onDestroyView; setStateButton draws
	 * rows with whichever of them is current.
	 */
	private Drawable iconDown;
	private Drawable iconError;
	private Drawable iconPause;
	private Drawable iconComplete;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (AbsActivity)activity;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onAttach has already run, so activity is set. The list is fetched once here and kept
		// across view re-creation until a config change replaces it. getTorrentItemList calls
		// TorrentService.getInstance() without a null check, so the service must exist by now.
		adapter = new InAdapter(activity, getTorrentItemList());
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_torrent_list, container, false);
		 
		iconDown = getResources().getDrawable(R.drawable.bt9_p01);
		iconError = getResources().getDrawable(R.drawable.bt9_p02);
		iconPause = getResources().getDrawable(R.drawable.bt9_p03);
		iconComplete = getResources().getDrawable(R.drawable.bt9_p04);

		lyInfo = (LinearLayout)view.findViewById(R.id.lyInfo);
		lvTorrent = (ListView)view.findViewById(R.id.lvTorrent);
		lvTorrent.setAdapter(adapter);
		lvTorrent.setOnItemClickListener(this);
		lvTorrent.setOnItemLongClickListener(this);
		// Each call here is matched by the removals in onDestroyView, so the fragment stays
		// registered only while its view exists.
		TorrentService.addOnTorrentServiceListener(this);
		TorrentService.getInstance().getTorrentFileConfig().addTorrentFileConfigListener(this);
		// Applies the same empty-versus-list rule as InAdapter.notifyDataSetChanged to the newly
		// inflated view.
		if (adapter.getList().size() == 0) {
			lyInfo.setVisibility(View.VISIBLE);
			lvTorrent.setVisibility(View.GONE);
		} else {
			lyInfo.setVisibility(View.GONE);
			lvTorrent.setVisibility(View.VISIBLE);
		}
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the rows on return to the fragment, because item states may have changed while
		// it was paused.
		if (adapter != null) {
			adapter.notifyDataSetChanged();

		}
		// The title is set again on every resume because the action bar is shared with whatever
		// screen was shown before.
		setTitle();
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		iconPause = null;
		iconError = null;
		iconComplete = null;
		iconDown = null;
		
		TorrentService.removeOnTorrentServiceListener(this);
		// The static listener set needs no instance, but the config listener is reached through
		// the instance, so that removal is guarded.
		if (TorrentService.getInstance() != null)
			TorrentService.getInstance().getTorrentFileConfig().removeTorrentFileConfigListener(this);
	}
	@Override
	public void OnTorrentCofingChange(IncTorrentFileConfig.CHANGE_TYPE type) {
		// Only structural changes rebuild the list from the service; other change types are
		// ignored, and per-item progress reaches the rows through the ViewHolder callbacks
		// instead.
		switch (type) {
		case REPLACE_HISTORY:
		case ADD_TORRENT:
		case DEL_TORRENT:
			adapter.setList(getTorrentItemList());
			adapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// Other service states fall through the switch, so taps do nothing in them.
		IncTorrentService.STATE_TYPE type = TorrentService.getInstance().getTorrentState();
		switch(type) {
		case TORRENT_MAIN:
			Intent detailIntent = new Intent(activity, TorrentDetailActivity.class);
			detailIntent.putExtra("position", position);
			// Passes the same "state" filter this fragment was built with, or null when there is
			// none, together with the tapped position.
			detailIntent.putExtra("state", getArguments() == null ? null : getArguments().getSerializable("state"));
			startActivity(detailIntent);
			break;
		case TORRENT_MAIN_CHOICE:
			TorrentItem tItem = adapter.getList().get(position);
			tItem.cbCheck = !tItem.cbCheck;
			adapter.notifyDataSetChanged();
			break;
		}
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
			int position, long arg3) {
		// In main mode a long tap checks the tapped item and switches the service to choice mode.
		// In choice mode it checks every item. Returning true consumes the event, so no ordinary
		// click follows.
		IncTorrentService.STATE_TYPE type = TorrentService.getInstance().getTorrentState();
		switch(type) {
		case TORRENT_MAIN:
			TorrentItem tItem = adapter.getList().get(position);
			tItem.cbCheck = !tItem.cbCheck;
			adapter.notifyDataSetChanged();
			TorrentService.getInstance().setTorrentState(IncTorrentService.STATE_TYPE.TORRENT_MAIN_CHOICE);
			break;
		case TORRENT_MAIN_CHOICE:
			allSelect(true);
			break;
		}
		return true;
	}
	
	/**
	 * Sets every item's check to isCb. With an empty list the loop body never runs, so no refresh
	 * is issued.
	 */
	public void allSelect(boolean isCb) {
		for (TorrentItem tItem : adapter.getList()) {
			tItem.cbCheck = isCb;
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Collects the checked items in list order into a new list that holds the same item objects as
	 * the adapter.
	 */
	public ArrayList<TorrentItem> getSelectList (){
		ArrayList<TorrentItem> selList = new ArrayList<TorrentItem>();
		for (TorrentItem item : adapter.getList()) {
			if (item.cbCheck)
				selList.add(item);
		}
		return selList;
	}
	/**
	 * With nothing checked, only a toast appears and the service stays in its current mode;
	 * otherwise deletion goes through a confirmation dialog.
	 */
	public void selectTorrentItemRemove() {
		final ArrayList<TorrentItem> selList = getSelectList();
		if (selList.size() == 0) {
			Toast.makeText(activity, activity.getResources().getString(R.string.torrent_toast_message_no_selected_list), 3000).show();
		} else {
			showDeleteDialog(selList, 0);
		}
	}
	private void showDeleteDialog(final ArrayList<TorrentItem> selList, final int position) {
		// The dialog receives the whole selection and reports the user's two choices (torrent,
		// data) back through onConfirm.
		DialogDeleteAsk dialog = new DialogDeleteAsk(activity, selList, 0);
		dialog.setOnDeleteAskListener(new DialogDeleteAsk.OnDeleteAskListener() {
			@Override
			public void onConfirm(boolean torrent, boolean data) {
				// Both dialog flags go to every removal call, so one choice applies to every
				// selected item.
				for (int i=0; i< selList.size(); i++) {
					TorrentService.getInstance().getTorrentThreadManager().removeTorrentThread(selList.get(i), torrent, data);
				}
				// Confirm and cancel both return to main mode, and onTorrentStateType then
				// unchecks the items if the service reports that state.
				TorrentService.getInstance().setTorrentState(IncTorrentService.STATE_TYPE.TORRENT_MAIN);
			}
			@Override
			public void onCancel() {
				TorrentService.getInstance().setTorrentState(IncTorrentService.STATE_TYPE.TORRENT_MAIN);
			}
		});
		dialog.showDialog();
	}
	/**
	 * Starts every checked item; an empty selection shows a toast and leaves choice mode
	 * unchanged.
	 */
	public void selectTorrentItemStart() {
		ArrayList<TorrentItem> selList = getSelectList();
		if (selList.size() == 0)  {
			Toast.makeText(activity, activity.getResources().getString(R.string.torrent_toast_message_no_selected_list), 3000).show();
			return;
		}
		for (TorrentItem item : selList) 
			TorrentService.getInstance().getTorrentThreadManager().startThread(item);
		TorrentService.getInstance().setTorrentState(IncTorrentService.STATE_TYPE.TORRENT_MAIN);
	}
	/**
	 * Mirror of selectTorrentItemStart, but stops each checked item's thread.
	 */
	public void selectTorrentItemStop() {
		ArrayList<TorrentItem> selList = getSelectList();
		if (selList.size() == 0)  {
			Toast.makeText(activity, activity.getResources().getString(R.string.torrent_toast_message_no_selected_list), 3000).show();
			return;
		}
		for (TorrentItem item : selList) 
			TorrentService.getInstance().getTorrentThreadManager().stopThread(item);
		TorrentService.getInstance().setTorrentState(IncTorrentService.STATE_TYPE.TORRENT_MAIN);
	}
	@Override
	public void onTorrentStateType(IncTorrentService.STATE_TYPE stateType) {
		// Leaving choice mode clears all checks; any other reported state leaves them as they are.
		if (IncTorrentService.STATE_TYPE.TORRENT_MAIN == stateType) {
			allSelect(false);
		}
	}
	@Override
	public void onTorrentServiceStart() {
		
	}
	
	/**
	 * 다운로드 완료 및 진행중인 리스트를 만들어 온다.
	 */
	private ArrayList<TorrentItem> getTorrentItemList() {
		 // With no arguments, or no "state" argument, every item is listed; otherwise the service
		 // filters by the given state.
		 ArrayList<TorrentItem> torrentItemList;
		if (getArguments() == null) {
			torrentItemList =  TorrentService.getInstance().getTorrentThreadManager().getTorrentItemList();
		} else {
			if (getArguments().getSerializable("state") == null ) {
				torrentItemList =  TorrentService.getInstance().getTorrentThreadManager().getTorrentItemList();
			} else {
				TorrentFileHistory.State state = (TorrentFileHistory.State) getArguments().getSerializable("state");
				torrentItemList = TorrentService.getInstance().getTorrentThreadManager().getTorrentItemList(state);
			}
		}
		
		return torrentItemList;
	}
	/**
	 * Fragement에 따라서 해당하는 Title을 지정한다.
	 */
	private void setTitle() {
		// The title follows the same argument rule as getTorrentItemList. WAIT and any unlisted
		// state keep whatever title was already set.
		if (getArguments() == null)	 {
			activity.getSupportActionBar().setTitle(R.string.torrent_main_title);
		} else {
			if (getArguments().getSerializable("state") == null ) {
				activity.getSupportActionBar().setTitle(R.string.torrent_main_title);
			} else {
				TorrentFileHistory.State state = (TorrentFileHistory.State) getArguments().getSerializable("state");
				switch(state) {
				case DOWNLOADING:
					activity.getSupportActionBar().setTitle(R.string.torrent_list_downloading);
					break;
				case PAUSE:
					activity.getSupportActionBar().setTitle(R.string.torrent_guide_stop);
					break;
				case COMPLETED:
					activity.getSupportActionBar().setTitle(R.string.fileshare_complete);
					break;
				case WAIT:
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Row adapter whose notifyDataSetChanged also toggles the empty-info layout, and which handles
	 * the state-button clicks of every row.
	 */
	class InAdapter extends AbsBaseAdapter<TorrentItem> implements View.OnClickListener{
	
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// For example, when a DEL_TORRENT change leaves zero items, the info layout is shown
			// and the list hidden. The first added item reverses this.
			if (getList().size() == 0) {
				lyInfo.setVisibility(View.VISIBLE);
				lvTorrent.setVisibility(View.GONE);
			} else {
				lyInfo.setVisibility(View.GONE);
				lvTorrent.setVisibility(View.VISIBLE);
			}
		}
		public InAdapter(Activity act, ArrayList<TorrentItem> list) {
			super(act, list);
		}
		@Override
		public View getConvertView(ViewGroup parent) {
			View view = inflater.inflate(R.layout.list_torrent_main_item, parent, false);
			// The holder is stored as the view's tag so setItem can reuse the looked-up child
			// views when rebinding.
			view.setTag(new ViewHolder(view));
			return view;
		}
		@Override
		public void setItem(View convertView, int position, TorrentItem item) {
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.tvFileName.setText(item.metaFile.getName());
			holder.lyBtn.setSelected(item.cbCheck);
			// The item's history state, not the live torrent object, picks which rendering branch
			// runs.
			setStateButton(holder, item, item.history.getState());
			
			// A reused row may still be the listener of the item it showed before. Detaching that
			// item keeps its callbacks from drawing over the new content. For example, if a row
			// moves from item A to item B, A.listener becomes null and B.listener becomes this
			// holder.
			if (holder.preTorerntItem != null)
				holder.preTorerntItem.listener = null;
			item.listener = holder;
			holder.preTorerntItem = item;
		}
		private void setStateButton(ViewHolder holder, TorrentItem item, TorrentFileHistory.State state) {
			// Any exception while rendering is caught and logged, which can leave the row partly
			// updated.
			try {
				switch (state) {
				case DOWNLOADING:
					holder.ibtnState.setImageDrawable(iconDown);
					holder.tvFileName.setText(item.metaFile.getName());
					// The language code lets Converter format the remaining time for the device
					// locale.
					Locale locale = activity.getResources().getConfiguration().locale;
					String language = locale.getLanguage();
					// Without a live torrent, a downloading row only updates its icon and name,
					// and the other fields keep their earlier text.
					if (item.torrent != null) {
						holder.tvRemainTm.setText(Converter.readableRemainTime(item.torrent.getRemainTime(), language));
						holder.tvSize.setText(Converter.readableFileSize(item.torrent.getCompleted())
								+ "/" + Converter.readableFileSize(item.torrent.getSelectedSize()) + "   " + item.torrent.getProgress() + "%");
						holder.pbTotal.setProgress(item.torrent.getProgress());
						// Zero total peers shows warning-colored text, either peer-not-found or
						// searching. Otherwise the text shows active over total peers, for example
						// 3/10.
						if (item.torrent.getTotalPeers() == 0) {
							holder.tvState.setTextColor(activity.getResources().getColor(R.color.f04_4));
							if (item.torrent.isNotExistedPeer())
								holder.tvState.setText(activity.getResources().getString(R.string.torrent_list_peer_not_found));
							else
								holder.tvState.setText(activity.getResources().getString(R.string.torrent_list_searching_peer));
							
						} else {
							holder.tvState.setTextColor(activity.getResources().getColor(R.color.f04_1));
							holder.tvState.setText(activity.getResources().getString(R.string.torrent_list_downloading) + 
									"    " + activity.getResources().getString(R.string.torrent_list_sender) + " " 
									+ item.torrent.getActivePeers() + "/" + item.torrent.getTotalPeers() 
									+ activity.getResources().getString(R.string.torrent_list_peer));
						}
						holder.tvSpeed.setText(Converter.readableDownSpeed(item.torrent.getSpeed()));
					}
					break;
				case PAUSE:
					holder.ibtnState.setImageDrawable(iconPause);
					holder.tvState.setTextColor(activity.getResources().getColor(R.color.f04_4));
					holder.tvState.setText(activity.getResources().getString(R.string.torrent_list_pause));
					holder.tvRemainTm.setText("");
					if (item.torrent != null) {
						holder.tvSize.setText(Converter.readableFileSize(item.torrent.getCompleted())
								+ "/" + Converter.readableFileSize(item.torrent.getSelectedSize()) + "   " + item.torrent.getProgress() + "%");
						holder.pbTotal.setProgress(item.torrent.getProgress());
					} else {
						// When the history has no total size recorded, the metafile length is used
						// as the denominator instead.
						if (item.history.getTotalSize() == 0) {
							holder.tvSize.setText(Converter.readableFileSize(item.history.getPauseSize())
									+ "/" + Converter.readableFileSize(item.metaFile.getLength()) + "   " + item.history.getProgress() + "%");
						} else {
							holder.tvSize.setText(Converter.readableFileSize(item.history.getPauseSize())
									+ "/" + Converter.readableFileSize(item.history.getTotalSize()) + "   " + item.history.getProgress() + "%");
						}	
						
						holder.pbTotal.setProgress(item.history.getProgress());
					}
					holder.tvSpeed.setText("");
					break;
				case COMPLETED:
					holder.ibtnState.setImageDrawable(iconComplete);
					if (item.torrent != null)
						holder.tvSize.setText(Converter.readableFileSize(item.torrent.getCompleted()) + "/" + Converter.readableFileSize(item.torrent.getSelectedSize()) + "   " + item.torrent.getProgress() + "%");
					else
						holder.tvSize.setText(Converter.readableFileSize(item.metaFile.getLength()));
					// A completed row always shows a full bar, whatever progress the torrent
					// object reports.
					holder.pbTotal.setProgress(100);
					holder.tvState.setTextColor(activity.getResources().getColor(R.color.f04_5));
					holder.tvState.setText(activity.getResources().getString(R.string.torrent_list_completed));
					break;
				case ERROR:
					holder.ibtnState.setImageDrawable(iconError);
					holder.tvState.setTextColor(activity.getResources().getColor(R.color.f04_4));
					// The error text is chosen among memory-leak, downloaded-file-not-found, and a
					// general torrent-file-not-found for any other error.
					if (item.history.getError() == TorrentFileHistory.Error.MEMORYLEAK) 
						holder.tvState.setText(activity.getResources().getString(R.string.torrent_file_memory_leak));
					else {
						if (item.history.getError() == TorrentFileHistory.Error.DOWNLOADFILENOTFOUND) {
							holder.tvState.setText(activity.getResources().getString(R.string.torrent_download_file_not_found));
						} else {
							holder.tvState.setText(activity.getResources().getString(R.string.torrent_file_not_found));
						}
					}
					break;
				case WAIT:
					holder.ibtnState.setImageDrawable(iconDown);
					holder.tvFileName.setText(item.metaFile.getName());
					holder.tvState.setTextColor(activity.getResources().getColor(R.color.f04_4));
					// With a network available, waiting is attributed to the settings; without
					// one, to the disconnection.
					if (ServiceManager.getInstance().isNetwork())
						holder.tvState.setText(activity.getString(R.string.torrent_waiting_by_settings));
					else
						holder.tvState.setText(activity.getString(R.string.torrent_download_network_disconnected));

					
					if (item.torrent != null) {
						holder.tvSize.setText(Converter.readableFileSize(item.torrent.getCompleted())
								+ "/" + Converter.readableFileSize(item.torrent.getSelectedSize()) + "   " + item.torrent.getProgress() + "%");
						holder.pbTotal.setProgress(item.torrent.getProgress());
					} else {
						holder.tvSize.setText(Converter.readableFileSize(item.history.getPauseSize())
								+ "/" + Converter.readableFileSize(item.history.getTotalSize()) + "   " + item.history.getProgress() + "%");
						holder.pbTotal.setProgress(item.history.getProgress());
					}
					break;
				// An INIT row shows only the name and full length; onTorrentInit then fills in the
				// status text and progress bar.
				case INIT:
					holder.ibtnState.setImageDrawable(iconDown);
					holder.tvFileName.setText(item.metaFile.getName());
					holder.tvSize.setText(Converter.readableFileSize(item.metaFile.getLength()));
					break;
				}
			} catch (Exception e) {
				Log.e(TorrentListFragment.this.tag, "========== 토렌트 스레드 유실");
			}
		}
		/**
		 * Per-row view cache that also acts as the bound item's progress listener, redrawing the
		 * row through setStateButton on each callback.
		 */
		class ViewHolder implements OnTorrentItemListener{
			LinearLayout lyBtn;
			ImageButton ibtnState;
			TextView tvFileName;
			TextView tvState;
			TextView tvSize;
			TextView tvRemainTm;
			TextView tvSpeed;
			ProgressBar pbTotal;
			/**
			 * The item this row currently shows. setItem uses it to detach the old listener, and
			 * onClick uses it to decide the action.
			 */
			TorrentItem preTorerntItem;
			public ViewHolder (View convertView) {
				lyBtn = (LinearLayout)convertView.findViewById(R.id.lyBtn);
				ibtnState = (ImageButton)convertView.findViewById(R.id.ibtnState);
				// All rows share the adapter as click handler, and the button's tag carries this
				// holder so onClick can find the bound item. Making the button non-focusable keeps
				// the ListView row itself clickable.
				ibtnState.setOnClickListener(InAdapter.this);
				ibtnState.setFocusable(false);
				ibtnState.setTag(this);
				tvFileName = (TextView)convertView.findViewById(R.id.tvFileName);
				pbTotal = (ProgressBar)convertView.findViewById(R.id.pbTotal);
				tvState = (TextView)convertView.findViewById(R.id.tvState);
				tvSize = (TextView)convertView.findViewById(R.id.tvSize);
				tvRemainTm = (TextView)convertView.findViewById(R.id.tvRemainTm);
				tvSpeed = (TextView)convertView.findViewById(R.id.tvSpeed);
			}
			@Override
			public void onTorrentDownload(TorrentItem item) {
				// item.listener is the holder that setItem bound to this item, so the redraw
				// targets the row currently showing it.
				ViewHolder holder = (ViewHolder)item.listener;
				setStateButton(holder, item, item.history.getState());
			}
			@Override
			public void onTorrentComplete(TorrentItem item) {
				ViewHolder holder = (ViewHolder)item.listener;
				setStateButton(holder, item, item.history.getState());
			}
			@Override
			public void onTorrentStop(TorrentItem item) {
				ViewHolder holder = (ViewHolder)item.listener;
				setStateButton(holder, item, item.history.getState());
			}
			@Override
			public void onTorrentWait(TorrentItem item) {
				ViewHolder holder = (ViewHolder)item.listener;
				setStateButton(holder, item, item.history.getState());
			}
			@Override
			public void onTorrentInit(TorrentItem item, long completed, long resumed) {
				ViewHolder holder = (ViewHolder)item.listener;
				// Renders as INIT whatever the history state is, then overwrites the status text
				// with disk-creation or scan progress.
				setStateButton(holder, item, TorrentFileHistory.State.INIT);
				if (item.history.getInit() == TorrentFileHistory.Init.DISKCREATE) {
					holder.tvState.setText(activity.getResources().getString(R.string.torrent_list_disk_creating)
								+ " " + Converter.readableFileSize(resumed));
				} else {
					// The product is computed in long before the int cast. For example, completed
					// 250 of length 1000 gives 250*100/1000 = 25.
					holder.pbTotal.setProgress((int)(completed * 100 / item.metaFile.getLength()));
					holder.tvState.setText(activity.getResources().getString(R.string.torrent_list_disk_scanning)
							+ " " + Converter.readableFileSize(resumed));
				}
			}
		}
		@Override
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder)v.getTag();
			switch (holder.preTorerntItem.history.getState()) {
			case DOWNLOADING:
			case INIT:
			case WAIT:
				TorrentService.getInstance().getTorrentThreadManager().stopThread(holder.preTorerntItem);
				break;
			case PAUSE:
			case ERROR:
				TorrentService.getInstance().getTorrentThreadManager().startThread(holder.preTorerntItem);
				break;
			}
		};
	}
}
