/*
 * Builds the FTP screen's drawer menu. It loads a string array into a list and gives the right
 * drawer an item-click handler that does nothing. It then removes the right menu, so the drawer's
 * base setup from AbsSlideMenu is what stays.
 */
package com.synolio.ezFileManager.ftp.view;

import android.view.View;
import android.widget.AdapterView;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.view.abstracts.AbsSlideMenu;

import java.util.ArrayList;
import java.util.Collections;

/**
 * FTP 의 슬라이드 메뉴를 정의한다.
 */
public class FtpSlideMenu extends AbsSlideMenu {
	private FtpActivity activity;

	public FtpSlideMenu(final FtpActivity activity) {
		// 상위 항목을 만든다.
		super(activity);
		this.activity = activity;

		// 슬라이딩 목록의 이름을 가져온다
		String[] arr = activity.getResources().getStringArray(R.array.slide_sub_torrent);
		ArrayList<String> subList = new ArrayList<String>();
		Collections.addAll(subList, arr);

		// 슬라이딩 목록의 클릭이벤트를 처리한다
		mRightDrawerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			}

		});
		// Runs after the listener is attached, so the right menu is gone once the constructor
		// returns.
		removeRightMenu();

	}
}
