/*
 * Guide dialog that shows one of seven screens, chosen by TYPE. The four explorer and torrent
 * types use translucent full-screen layouts, each with a close image button. The two file-share
 * types and FTP reuse the dialog_file_asking layout, fill in a title and coloured HTML text, and
 * hide everything except a close button. Every close path calls onBackCancel, which calls
 * closeDialog. type must be set through the three-argument constructor before onCreate runs,
 * because a switch on a null enum throws NullPointerException.
 */
package com.synolio.ezFileManager;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsDialog;

/**
 * The lint check is suppressed because this dialog fragment declares a constructor that takes
 * arguments.
 */
@SuppressLint("ValidFragment")
public class DialogAdvice extends AbsDialog
{
	public enum TYPE { FILE_EXPLORER, FILE_EXPLORER_MULTI, TORRENT_MAIN, TORRENT_MULTI
		, FILE_SHARE_SEND, FILE_SHARE_RECEIVE, FTP }
	
	/**
	 * Chooses both the window style in onCreate and the layout in onCreateView; only the
	 * three-argument constructor sets it.
	 */
	private TYPE type;
	/**
	 * Bound only for the four layouts that have a close image button; for the other types it stays
	 * null and gets no listener.
	 */
	private ImageButton ibtnClose;
	


	/**
	 * Leaves type null, so onCreate would throw if the dialog were created this way.
	 */
	public DialogAdvice() { }
	
	public DialogAdvice(AbsActivity activity, int reqType, TYPE type) 
	{
		super(activity, reqType);
		this.type = type;
		
	}

	@Override
	public void onBackCancel() 
	{
		closeDialog();		
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // FTP has no case here, so it keeps whatever style the superclass sets.
        switch(type) {
	        case FILE_EXPLORER:
	    	case FILE_EXPLORER_MULTI:
	        case TORRENT_MAIN:
	        case TORRENT_MULTI:
	        	// Translucent, title-less theme so the guide layout overlays the screen.
	        	setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
	        	break;
	        case FILE_SHARE_SEND:
	        case FILE_SHARE_RECEIVE:
	        	setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Dialog); 
	        	break;
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = null;
		
		switch(type) {
		case FILE_EXPLORER:
			view = inflater.inflate(R.layout.dialog_advice_file_explorer, container, false);
			ibtnClose = (ImageButton)view.findViewById(R.id.ibtnClose);
			break;
		case FILE_EXPLORER_MULTI:
			view = inflater.inflate(R.layout.dialog_advice_file_explorer_multi, container, false);
			ibtnClose = (ImageButton)view.findViewById(R.id.ibtnClose);
			break;
		case TORRENT_MAIN:
			view = inflater.inflate(R.layout.dialog_advice_torrent_main, container, false);
			ibtnClose = (ImageButton)view.findViewById(R.id.ibtnClose);
			break;
		case TORRENT_MULTI:
			view = inflater.inflate(R.layout.dialog_advice_torrent_multi, container, false);
			ibtnClose = (ImageButton)view.findViewById(R.id.ibtnClose);
			break;
		case FILE_SHARE_SEND:
			view = inflater.inflate(R.layout.dialog_file_asking, container, false);
			TextView tvTitle = (TextView)view.findViewById(R.id.tvTitle);
			tvTitle.setText(activity.getString(R.string.fileshare_guide_file_sending_title));
			TextView tvContent = (TextView)view.findViewById(R.id.tvContent);			
			String content1 = activity.getString(R.string.fileshare_guide_file_sending_content1);
			String content2 = activity.getString(R.string.fileshare_guide_file_sending_content2);
			// Two paragraphs, separated by a blank line, each wrapped in its own font colour and
			// rendered by Html.fromHtml.
			String text = "<font color=#222222>"+  content1 + "</font>"+
						  "<br/>" +
						  "<br/>" + 
	                      "<font color=#0099cc>"+ content2 + "</font>";
			
			tvContent.setText(Html.fromHtml(text));
			Button btnCancel = (Button)view.findViewById(R.id.btnCancel);
			btnCancel.setText(activity.getString(R.string.explorer_popup_close));
			btnCancel.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					DialogAdvice.this.onBackCancel();
				}
			});
		
			// Hides the confirm button and the checkbox row so that only the close button remains.
			view.findViewById(R.id.btnConfirm).setVisibility(View.GONE);
			((LinearLayout)view.findViewById(R.id.lyCb)).setVisibility(View.GONE);
			
			break;
		case FILE_SHARE_RECEIVE:
			view = inflater.inflate(R.layout.dialog_file_asking, container, false);
			TextView tvTitle1 = (TextView)view.findViewById(R.id.tvTitle);
			tvTitle1.setText(activity.getString(R.string.fileshare_guide_file_receiving_title));
			TextView tvContent1 = (TextView)view.findViewById(R.id.tvContent);			
			String content3 = activity.getString(R.string.fileshare_guide_file_receiving_content1);
			String content4 = activity.getString(R.string.fileshare_guide_file_receiving_content2);
			String text1 = "<font color=#222222>"+  content3 + "</font>"+
						  "<br/>" +
						  "<br/>" + 
	                      "<font color=#0099cc>"+ content4 + "</font>";
			
			tvContent1.setText(Html.fromHtml(text1));
			Button btnCancel1 = (Button)view.findViewById(R.id.btnCancel);
			btnCancel1.setText(activity.getString(R.string.explorer_popup_close));
			btnCancel1.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					DialogAdvice.this.onBackCancel();
				}
			});
		
			view.findViewById(R.id.btnConfirm).setVisibility(View.GONE);
			((LinearLayout)view.findViewById(R.id.lyCb)).setVisibility(View.GONE);

			break;
		case FTP:
			view = inflater.inflate(R.layout.dialog_file_asking, container, false);
			TextView tvTitle2 = (TextView)view.findViewById(R.id.tvTitle);
			tvTitle2.setText(activity.getString(R.string.ftp_server_quide_title));
			TextView tvContent2 = (TextView)view.findViewById(R.id.tvContent);			
			String content5 = activity.getString(R.string.ftp_server_quide_content1);
			String content6 = activity.getString(R.string.ftp_server_quide_content2);
			String content7 = activity.getString(R.string.ftp_server_quide_content3);
			String content8 =activity.getString(R.string.ftp_server_quide_content4);
			// Four lines in alternating colours, split into two pairs by a blank line.
			String text2 = "<font color=#222222>"+  content5 + "</font>"+
						  "<br/>" + 
	                      "<font color=#0099cc>"+ content6 + "</font>"+
						  "<br/>"+
						  "<br/>"+
						  "<font color=#222222>"+ content7 + "</font>"+
						  "<br/>" +
						  "<font color=#0099cc>"+ content8 + "</font>";

			
			tvContent2.setText(Html.fromHtml(text2));
	
			
			Button btnCancel2 = (Button)view.findViewById(R.id.btnCancel);
			btnCancel2.setText(activity.getString(R.string.explorer_popup_close));
			btnCancel2.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					DialogAdvice.this.onBackCancel();
				}
			});
		
			view.findViewById(R.id.btnConfirm).setVisibility(View.GONE);
			((LinearLayout)view.findViewById(R.id.lyCb)).setVisibility(View.GONE);
			break;
		
		}
		
		// Null for the share and FTP types, which close through btnCancel instead.
		if(ibtnClose != null) {
			ibtnClose.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onBackCancel();
				}
			});
		}
		
		return view;
	}

	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);		
	}

}
