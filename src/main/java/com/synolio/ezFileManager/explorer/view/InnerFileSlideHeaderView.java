/*
 * Builds the header of the file drawer from an inflated layout: five category buttons and a list
 * of favourite folders. Each category button reads the "path" argument of the activity's current
 * fragment, opens a new FileGridFragment that searches that path for one content type, and then
 * closes the drawers. Favourite entries come from the FileService local config, and tapping one
 * opens that folder with OPEN_DIR. The constructor wires everything and calls resetFavor once;
 * resetFavor can be called again to rebuild the favourites, and getView returns the root to
 * attach.
 */
package com.synolio.ezFileManager.explorer.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.explorer.service.FileService;
import com.synolio.ezFileManager.explorer.view.FileGridTask.REQ_TYPE;
import com.synolio.ezFileManager.view.DualDrawerLayout;

import java.util.ArrayList;

public class InnerFileSlideHeaderView implements OnClickListener {
	private DualDrawerLayout mDrawerLayout;
	private FileActivity activity;
	public LinearLayout lyRecentRoot;
	private LinearLayout lyFavorRoot;
	private LinearLayout lyFavor;
	 private View view;

	public InnerFileSlideHeaderView(FileActivity activity,
			DualDrawerLayout mDrawerLayout) {
		this.mDrawerLayout = mDrawerLayout;
		this.activity = activity;
		// Inflated with no parent, so the caller must add getView() to a container itself.
		view=activity.getLayoutInflater().inflate(R.layout.inner_file_sub_slide_lv_header,
				null);

		lyRecentRoot=(LinearLayout) view.findViewById(
				R.id.lyRecentRoot);
				lyFavorRoot = (LinearLayout) view.findViewById(
						R.id.lyFavorRoot);

		ImageButton ibtnAll = (ImageButton) view
				.findViewById(R.id.ibtnAll);
		ibtnAll.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				

				Bundle argument =new Bundle();
				// Requires the current fragment to carry a "path" argument; it becomes the root of
				// the search.
				argument.putString("path", activity.getCurrentAFragment().getArguments().getString("path"));
				argument.putSerializable("reqType", REQ_TYPE.SEARCH_TYPE_TOTAL);
				FileGridFragment frg=new FileGridFragment();
				frg.setArguments(argument);
				// hashCode() here is the anonymous listener's own, so the fragment tag is the
				// class name plus a value fixed for this button's listener. The four buttons below
				// follow the same steps and differ only in the reqType they pass.
				activity.addView(frg,frg.getClass().getSimpleName()+"_"+hashCode());
				
				mDrawerLayout.closeDrawers();
			}
		});
		lyFavor = (LinearLayout) view
				.findViewById(R.id.lyFavor);

		ImageButton ibtnPic = (ImageButton) view
				.findViewById(R.id.ibtnPic);
		ibtnPic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Bundle argument =new Bundle();
				argument.putString("path", activity.getCurrentAFragment().getArguments().getString("path"));
				argument.putSerializable("reqType", REQ_TYPE.SEARCH_TYPE_IMAGE);
				FileGridFragment frg=new FileGridFragment();
				frg.setArguments(argument);
				activity.addView(frg,frg.getClass().getSimpleName()+"_"+hashCode());
				
				mDrawerLayout.closeDrawers();
			}
		});
		ImageButton ibtnMovie = (ImageButton) view
				.findViewById(R.id.ibtnMovie);
		ibtnMovie.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle argument =new Bundle();
				argument.putString("path", activity.getCurrentAFragment().getArguments().getString("path"));
				argument.putSerializable("reqType", REQ_TYPE.SEARCH_TYPE_VIDEO);
				FileGridFragment frg=new FileGridFragment();
				frg.setArguments(argument);
				activity.addView(frg,frg.getClass().getSimpleName()+"_"+hashCode());
				
				mDrawerLayout.closeDrawers();
				
			}
		});
		ImageButton ibtnMusic = (ImageButton) view
				.findViewById(R.id.ibtnMusic);
		ibtnMusic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle argument =new Bundle();
				argument.putString("path", activity.getCurrentAFragment().getArguments().getString("path"));
				argument.putSerializable("reqType", REQ_TYPE.SEARCH_TYPE_AUDIO);
				FileGridFragment frg=new FileGridFragment();
				frg.setArguments(argument);
				activity.addView(frg,frg.getClass().getSimpleName()+"_"+hashCode());
				
				mDrawerLayout.closeDrawers();
			}
		});
		ImageButton ibtnDoc = (ImageButton) view
				.findViewById(R.id.ibtnDoc);
		ibtnDoc.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Bundle argument =new Bundle();
				argument.putString("path", activity.getCurrentAFragment().getArguments().getString("path"));
				argument.putSerializable("reqType", REQ_TYPE.SEARCH_TYPE_DOC);
				FileGridFragment frg=new FileGridFragment();
				frg.setArguments(argument);
				activity.addView(frg,frg.getClass().getSimpleName()+"_"+hashCode());
				
				mDrawerLayout.closeDrawers();
			
			}
		});
		resetFavor();
	}

	public View getView(){
		
		return view;
	}
	
	public void resetFavor() {
		// Cleared first so a repeated call does not duplicate entries. If reading the list throws,
		// the section stays empty and lyFavorRoot keeps its previous visibility.
		lyFavor.removeAllViews();
		try {

			ArrayList<String> favorList= FileService.getInstance().getLocalFileConfig().getLocalFavorList();
			
			LayoutInflater inflater=activity.getLayoutInflater();
			for (String favorPath : favorList) {
				View view = inflater.inflate(
						R.layout.inner_file_slide_sub_btn_item, null);
				TextView tvNm = (TextView) view
						.findViewById(R.id.tvFileName);
				// The full path is shown as the label and is also stored as the tag that onClick
				// reads.
				tvNm.setText(favorPath);
				

				view.setTag(favorPath);
				view.setOnClickListener(this);
				lyFavor.addView(view);
			}
			// An empty list hides the whole favourites section through its root layout.
			if(favorList.size()==0){
				lyFavorRoot.setVisibility(View.GONE);	
			}else{
				lyFavorRoot.setVisibility(View.VISIBLE);
			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	@Override
	public void onClick(View v) {
		// Only favourite entries register this listener, so the tag is always a path string.
		String path= (String) v.getTag();
		Bundle argument =new Bundle();
		argument.putString("path",path);
	argument.putSerializable("reqType", REQ_TYPE.OPEN_DIR);
		FileGridFragment frg=new FileGridFragment();
		frg.setArguments(argument);
		// The tag embeds the path, so each favourite folder gets its own fragment tag, unlike the
		// category buttons.
		activity.addView(frg,frg.getClass().getSimpleName()+"_"+path);
		mDrawerLayout.closeDrawers();
		
	}
}
