/*
 * Keeps the in-memory list of torrent downloads and decides which of them run as threads. Each
 * saved history record is loaded into a TorrentItem with its parsed metafile and disk, added to
 * the list, and, if still active, marked WAIT. checkMaxSize then starts or interrupts
 * TorrentThreads based on the wait flag and the configured download limit. Every state change is
 * written back through the config's history replace or remove calls. startThread, stopThread,
 * setWait and checkMaxSize are synchronized on the manager, but the list is also read and changed
 * by unsynchronized methods.
 */
package com.synolio.ezFileManager.torrent.service;

import android.os.Handler;
import android.util.Log;

import com.synolio.ezFileManager.ServiceManager;
import com.synolio.ezFileManager.torrent.service.interfaces.IncTorrentThreadManager;
import com.synolio.ezFileManager.torrent.service.item.TorrentItem;
import com.synolio.ezFileManager.torrent.service.item.TorrentThread;
import com.synolio.ezFileManager.utils.SDMemory;
import com.synolio.torrent.Metafile;
import com.synolio.torrent.disk.PlainFileSystemTorrentDisk;
import com.synolio.torrent.file.TorrentFileInformation;
import com.synolio.torrent.history.DownloadFileDetail;
import com.synolio.torrent.history.TorrentFileHistory;
import com.synolio.torrent.history.TorrentFileHistory.State;
import com.synolio.torrent.interfaces.IncMetafile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class TorrentThreadManager implements IncTorrentThreadManager {

	private String tag = TorrentThreadManager.class.getSimpleName();

	private ServiceManager.OnServiceManagerListenr listener;

	private final ArrayList<TorrentItem> itemList = new ArrayList<TorrentItem>();

	/**
	 * When true, checkMaxSize only pauses running downloads and starts none.
	 */
	private boolean isWait;

	public TorrentThreadManager() {
		// Waiting starts on if any of the battery-limit, charge or Wi-Fi-only options is set;
		// setWait changes it later.
		if (TorrentService.getInstance().getTorrentFileConfig().isBatteryLimit() || TorrentService.getInstance().getTorrentFileConfig().isCharge()
				|| TorrentService.getInstance().getTorrentFileConfig().isOnlyWifi()) {
			isWait = true;
		} else {
			isWait = false;
		}
	}

	@Override
	public ArrayList<TorrentItem> getTorrentItemList() {
		return itemList;
	}

	@Override
	public void setOnServiceManagerListenr(ServiceManager.OnServiceManagerListenr listener) {
		this.listener = listener;
	}

	@Override
	public ServiceManager.OnServiceManagerListenr getOnServiceManagerListener() {
		return listener;
	}

	@Override
	public ArrayList<TorrentItem> getTorrentItemList(State state) {
		// A new list is built, so callers can change the result without touching itemList.
		ArrayList<TorrentItem> result = new ArrayList<TorrentItem>();

		for (TorrentItem tmp : getTorrentItemList()) {

			if (tmp.history.getState() == state) {
				result.add(tmp);
			}
		}

		return result;
	}

	@Override
	public void addTorrentThread(TorrentFileHistory history) {
		Log.v(tag, "addTorrentThread add " + history);

		addTorrentThread(history, true);
	}

	public void addTorrentThread(final TorrentFileHistory history, boolean isAddConfig) {

		try {
			TorrentItem item = new TorrentItem();
			item.history = history;

			String metaPath = history.getTorrentFilePath();
			Log.v(tag, "addTorrentThread path " + metaPath);

			item.metaFile = new Metafile(new BufferedInputStream(new FileInputStream(metaPath)));

			// File check flags are copied by position, so the history must hold an entry for each
			// metafile file, in the same order; a shorter list throws IndexOutOfBoundsException,
			// which is not caught here.
			int index = 0;
			for (TorrentFileInformation info : item.metaFile.getFileList()) {
				info.setDownloadCheck(item.history.getDownloadFileInfo().get(index++).isCheck);
			}

			item.tdisk = new PlainFileSystemTorrentDisk((Metafile) item.metaFile, new File(item.history.getDownloadPath()));

			// The item must be listed before startThread, because checkMaxSize only scans
			// itemList.
			itemList.add(item);

			// startManager passes false because its records already come from the config, so
			// saving them again is skipped.
			if (isAddConfig) {
				TorrentService.getInstance().getTorrentFileConfig().addTorrentFileHistory(history);
			}

			// Only INIT, DOWNLOADING and WAIT items are queued; any other state stays listed with
			// no thread.
			switch (item.history.getState()) {
			case INIT:
			case DOWNLOADING:
			case WAIT:
				startThread(item);
				break;
			}

			TorrentService.getInstance().getNotifyManager().refresh();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			Log.e(tag, "addTorrentThread NoSuchAlgorithmException");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(tag, "addTorrentThread FileNotFoundException");
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(tag, "addTorrentThread IOException");
		}

		Log.v(tag, "addTorrentThread 추가 완료");
	}

	@Override
	public void setDownloadCheckFile(TorrentItem item, int position, boolean isCheck) {
		item.history.getDownloadFileInfo().get(position).isCheck = isCheck;
		item.metaFile.getFileList().get(position).setDownloadCheck(isCheck);

		// With a live torrent session the check is applied to it directly; with none, the item is
		// marked PAUSE instead.
		if (item.torrent != null) {
			item.torrent.setCheck(item.metaFile.getFileList().get(position).getFileName(), isCheck);

		} else {
			item.history.setState(State.PAUSE);
			TorrentService.getInstance().getTorrentFileConfig().replaceTorrentFileHistory(item.history);
		}

		TorrentService.getInstance().getTorrentFileConfig().replaceTorrentFileHistory(item.history);
	}

	@Override
	public synchronized void startThread(TorrentItem item) {
		// A live thread is left running; only an interrupted one is requeued as WAIT and handed to
		// checkMaxSize.
		if (item.thread != null) {
			if (item.thread.isInterrupted()) {
				item.history.setState(State.WAIT);
				TorrentService.getInstance().getTorrentFileConfig().replaceTorrentFileHistory(item.history);

				checkMaxSize();
			}

		} else if (item.thread == null) {
			item.history.setState(State.WAIT);
			TorrentService.getInstance().getTorrentFileConfig().replaceTorrentFileHistory(item.history);

			checkMaxSize();
		}
	}

	@Override
	public void startManager() {
		ArrayList<TorrentFileHistory> historyList = TorrentService.getInstance().getTorrentFileConfig().getTorrentFileHistoryList();

		for (TorrentFileHistory history : historyList) {
			addTorrentThread(history, false);
		}
	}

	@Override
	public synchronized void stopThread(TorrentItem item) {
		// A running thread is only interrupted here; its history state is not changed by this
		// method.
		if (item.thread != null) {
			item.thread.interrupt();

		} else if (item.thread == null) {
			Log.v(tag, "======= Stop Thread == null");
			// An item with no thread that is still queued as WAIT goes straight to PAUSE and fires
			// its stop event, so checkMaxSize will not start it.
			if (item.history.getState() == State.WAIT) {
				item.history.setState(State.PAUSE);
				item.onEventStop(item);
				TorrentService.getInstance().getTorrentFileConfig().replaceTorrentFileHistory(item.history);
			}
		}
	}

	@Override
	public void allRemoveViewListener() {
		for (TorrentItem item : itemList) {
			item.listener = null;
		}
	}

	@Override
	public void stopManager() {
		// After stopping each item the list is cleared, so later calls see no items until
		// startManager runs again.
		for (TorrentItem item : itemList) {
			stopThread(item);
		}

		itemList.clear();
	}

	@Override
	public boolean isOverlap(IncMetafile metaFile) {
		// Duplicates are detected only by metafile name, compared without regard to case.
		boolean result = false;

		for (TorrentItem item : itemList) {
			if (item.metaFile.getName().equalsIgnoreCase(metaFile.getName())) {
				result = true;
				break;
			}
		}

		return result;
	}

	@Override
	public void removeTorrentThread(final TorrentItem torrentItem, boolean delTorrent, boolean delDown) {

		// The stop runs 500 ms later on the calling thread's Looper, after the item has already
		// left the list and the config; thread is checked again at run time.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (torrentItem.thread != null) {
					TorrentService.getInstance().getTorrentThreadManager().stopThread(torrentItem);
				}
			}
		}, 500);

		if (delTorrent) {
			File file = new File(torrentItem.history.getTorrentFilePath());

			if (file.exists()) {
				file.delete();
				Log.v(tag, ">>>>>>>>>removeTorrentThread 토렌트 삭제");
			}
		}

		if (delDown) {
			try {
				// An item that has started is first passed to tdisk.init(null, true); one still in
				// INIT only has its disk closed.
				if (torrentItem.history.getState() != State.INIT) {
					torrentItem.tdisk.init(null, true);

				} else {
					torrentItem.tdisk.close();
				}

				if (torrentItem.metaFile.isSingleFile()) {
					File file = torrentItem.metaFile.getFileList().get(0).getFile();
					// Paths are collected before deletion so the media scanner can be told which
					// files were removed.
					ArrayList<String> pathList = SDMemory.allFilePathList(new ArrayList<String>(), file);

					if (file != null && file.exists()) {
						// The file is renamed to its path plus the current milliseconds, then that
						// new name is deleted.
						File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
						file.renameTo(to);
						to.delete();
					}
					ServiceManager.getInstance().removeMediaScan(pathList);

				} else {
					if (torrentItem.tdisk != null) {
						File file = torrentItem.tdisk.multiTorrentDirectory();
						ArrayList<String> pathList = SDMemory.allFilePathList(new ArrayList<String>(), file);

						if (file.exists()) {
							deleteFile(file);
						}

						ServiceManager.getInstance().removeMediaScan(pathList);
					}

				}

			} catch (IOException e) {
				e.printStackTrace();
				Log.e(tag, ">>>>>>>>>removeTorrentThread 받은 파일 삭제 오류 발생");
			}
		}

		// The item leaves the list and the config even when deleting its downloaded files failed.
		itemList.remove(torrentItem);
		TorrentService.getInstance().getTorrentFileConfig().removeTorrentFileHistory(torrentItem.history.getTorrentFilePath());
	}

	void deleteFile(File file) throws IOException {

		// Children are deleted first, so a directory is empty by the time its own rename and
		// delete run.
		if (file.isDirectory()) {

			File[] childFileList = file.listFiles();
			for (int i = 0; i < childFileList.length; i++) {
				deleteFile(childFileList[i]);
			}
			// each entry is moved to a time-stamped name and then deleted
			File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
			file.renameTo(to);
			to.delete();
		} else {
			File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
			file.renameTo(to);
			to.delete();
		}
	}

	@Override
	public synchronized void setWait(boolean isWait) {
		// The new flag is applied at once by re-running the scheduling pass.
		this.isWait = isWait;
		checkMaxSize();

	}

	@Override
	public synchronized void checkMaxSize() {
		Log.v(tag, "checkMaxSize " + isWait);

		if (isWait) {
			// In wait mode each live thread in DOWNLOADING or INIT gets interruptWait; nothing new
			// is started.
			for (TorrentItem tmp : itemList) {

				if (tmp.thread != null) {
					if (!tmp.thread.isInterrupted() && (tmp.history.getState() == State.DOWNLOADING || tmp.history.getState() == State.INIT)) {
						tmp.thread.interruptWait();
					}
				}
			}
		} else {
			// a configured maximum of 0 means no limit
			int max = TorrentService.getInstance().getTorrentFileConfig().getDownMax();
			if (max == 0) {
				max = Integer.MAX_VALUE;
			}

			// First pass counts live threads that are not PAUSE or WAIT, in list order; with max 2
			// and three such threads, the third counted gets interruptMax.
			int down = 0;
			for (int i = 0; i < itemList.size(); i++) {
				TorrentItem tmp = itemList.get(i);

				if (tmp.thread != null) {
					if (!tmp.thread.isInterrupted()) {
						if (tmp.history.getState() == State.PAUSE) {
							continue;
						} else if (tmp.history.getState() == State.WAIT) {
							continue;
						}

						down++;

						if (max != 0) {
							if (down > max) {
								tmp.thread.interruptMax();
							}
						}
					}
				}
			}

			// Second pass fills the free slots with WAIT items whose thread is null or
			// interrupted, in list order; with max 3 and down 1, at most two are started.
			if (max == 0 || down < max) {
				for (int i = 0; i < itemList.size(); i++) {
					TorrentItem tmp = itemList.get(i);

					if (tmp.history.getState() == State.WAIT) {

						if (tmp.thread != null) {
							if (tmp.thread.isInterrupted()) {

								if (max != 0 && down == max) {
									break;
								}

								down++;

								// A new TorrentThread is built rather than starting the
								// interrupted one again.
								tmp.thread = new TorrentThread(tmp);
								tmp.thread.start();
							}

						} else if (tmp.thread == null) {

							// Once down reaches max the loop stops, leaving the remaining WAIT
							// items queued.
							if (max != 0 && down == max) {
								break;
							}

							down++;

							tmp.thread = new TorrentThread(tmp);
							tmp.thread.start();
						}
					}
				}
			}
		}

	}
}
