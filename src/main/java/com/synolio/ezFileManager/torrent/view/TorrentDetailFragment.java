/*
 * Shows one torrent download: a header with its name, progress bar and start/stop button, plus a
 * details pane and a per-file list that two tab buttons switch between. The fragment sets itself
 * as the item's listener when its view is built and clears that when the view is destroyed, so
 * service callbacks refresh the widgets only while they exist. setStateButton maps the saved
 * history state onto the button image, state text and size fields. It reads live figures from
 * torrentItem.torrent when that is non-null and saved history figures otherwise. The button and
 * the file checkboxes send start, stop and per-file selection requests to the service's thread
 * manager.
 */
package com.synolio.ezFileManager.torrent.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.synolio.ezFileManager.MainActivity;
import com.synolio.ezFileManager.R;
import com.synolio.ezFileManager.torrent.service.TorrentService;
import com.synolio.ezFileManager.torrent.service.interfaces.OnTorrentItemListener;
import com.synolio.ezFileManager.torrent.service.item.TorrentItem;
import com.synolio.ezFileManager.utils.Constant;
import com.synolio.ezFileManager.utils.Converter;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.synolio.ezFileManager.view.abstracts.AbsBaseAdapter;
import com.synolio.ezFileManager.view.abstracts.AbsFragment;
import com.synolio.torrent.file.TorrentFileInformation;
import com.synolio.torrent.history.TorrentFileHistory;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The constructor takes the activity and item directly instead of through an arguments bundle, and
 * this annotation lets lint accept that.
 */
@SuppressLint("ValidFragment")
public class TorrentDetailFragment extends AbsFragment
        implements OnTorrentItemListener
{
    /**
     * The download shown here. Its history, metaFile, tdisk and torrent fields are read
     * throughout; torrent is null-checked in most places, and when it is null the saved history
     * values fill the fields instead.
     */
    private TorrentItem torrentItem;
    /**
     * Used for resources, localized strings, the locale language and as the Intent context, so it
     * must stay set for the fragment's whole life.
     */
    private AbsActivity activity;

    private TextView tvFileName;
    private ProgressBar pbTotal;
    private ImageButton ibtnState;
    private TextView tvDownload;
    private TextView tvState;
    private TextView tvSpeed;
    private TextView tvRemainTm;
    private TextView tvDetailState;
    private TextView tvRemainTime;
    private TextView tvRemainFileSize;
    private TextView tvPercent;
    private TextView tvTotalFileSize;
    private TextView tvPeer;
    private TextView tvDownloadPath;
    private LinearLayout lyBtnPath;
    private ScrollView svDetail;
    private ListView lvTorrent;
    private Button btnDetail;
    private Button btnFileList;
    private LinearLayout lyBtn;

    /**
     * Holds one row per file from tdisk's file information list. A row's position is also the
     * index sent to the thread manager and the index into the history's per-file progress list.
     */
    private InAdapter adapter;

    public TorrentDetailFragment( AbsActivity activity , TorrentItem torrentItem )
    {
        this.activity = activity;
        this.torrentItem = torrentItem;
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Built here rather than in onCreateView so the adapter exists before the list view is
        // created and attached to it.
        adapter = new InAdapter( activity, torrentItem.tdisk.getTorrentFileInfo() );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = inflater.inflate( R.layout.fragment_torrent_detail, container, false );

        lyBtn = (LinearLayout) view.findViewById( R.id.lyBtn );
        // The button row's minimum height comes from a dimension resource, so it scales with
        // screen density instead of being fixed in pixels.
        int h = activity.getResources().getDimensionPixelSize( R.dimen.trt_list_min_h2 );
        lyBtn.setMinimumHeight( h );

        btnDetail = (Button) view.findViewById( R.id.btnDetail );
        btnFileList = (Button) view.findViewById( R.id.btnFileList );

        tvFileName = (TextView) view.findViewById( R.id.tvFileName );
        pbTotal = (ProgressBar) view.findViewById( R.id.pbTotal );
        ibtnState = (ImageButton) view.findViewById( R.id.ibtnState );
        tvDownload = (TextView) view.findViewById( R.id.tvDownload );
        tvState = (TextView) view.findViewById( R.id.tvState );
        // The header layout has state, speed and remaining-time fields that this screen does not
        // use, so they are hidden. The details pane shows the state and remaining time instead.
        tvState.setVisibility( View.GONE );
        tvSpeed = (TextView) view.findViewById( R.id.tvSpeed );
        tvSpeed.setVisibility( View.GONE );
        tvRemainTm = (TextView) view.findViewById( R.id.tvRemainTm );
        tvRemainTm.setVisibility( View.GONE );
        tvDetailState = (TextView) view.findViewById( R.id.tvDetailState );
        tvRemainTime = (TextView) view.findViewById( R.id.tvRemainTime );
        tvRemainFileSize = (TextView) view.findViewById( R.id.tvRemainFileSize );
        tvPercent = (TextView) view.findViewById( R.id.tvPercent );
        tvTotalFileSize = (TextView) view.findViewById( R.id.tvTotalFileSize );
        tvPeer = (TextView) view.findViewById( R.id.tvPeer );
        tvDownloadPath = (TextView) view.findViewById( R.id.tvDownloadPath );

        lvTorrent = (ListView) view.findViewById( R.id.lvTorrent );
        lvTorrent.setAdapter( adapter );

        tvFileName.setText( torrentItem.metaFile.getName() );
        tvDownloadPath.setText( torrentItem.history.getDownloadPath() );

        // Fills the state text and size fields from the saved history before any live callback
        // arrives.
        setStateButton( torrentItem.history.getState() );

        // 저장 경로
        lyBtnPath = (LinearLayout) view.findViewById( R.id.lyBtnPath );
        // Opens MainActivity with an action and a path extra to show the download folder.
        // REORDER_TO_FRONT brings an already running MainActivity forward instead of stacking a
        // new one.
        lyBtnPath.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                String path = torrentItem.history.getDownloadPath();

                Intent fileIntent = new Intent( activity, MainActivity.class );
                fileIntent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
                fileIntent.putExtra( "main_action", "action_path_select" );
                fileIntent.putExtra( "path", path );

                startActivity( fileIntent );
            }
        } );

        // 시작, 중지, 다운로드 버튼
        ibtnState.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Active states (DOWNLOADING, INIT, WAIT) are stopped and PAUSE is restarted.
                // COMPLETED and any other state do nothing. The handler does not change the image
                // itself; the image is updated the next time setStateButton runs.
                switch ( torrentItem.history.getState() )
                {
                    case DOWNLOADING:
                    case INIT:
                    case WAIT:
                        TorrentService.getInstance().getTorrentThreadManager().stopThread( torrentItem );
                        break;

                    case PAUSE:
                        TorrentService.getInstance().getTorrentThreadManager().startThread( torrentItem );
                        break;

                    case COMPLETED:
                        break;

                    default:
                }
            }
        } );

        // Without a live torrent session these fields keep the layout defaults, apart from what
        // setStateButton already wrote from history.
        if ( torrentItem.torrent != null )
        {
            pbTotal.setProgress( torrentItem.torrent.getProgress() );
            tvDownload.setText( Converter.readableDownSpeed( torrentItem.torrent.getSpeed() ) );

            // The language code is passed to readableRemainTime, which formats the remaining time
            // for that language.
            Locale locale = activity.getResources().getConfiguration().locale;
            String lang = locale.getLanguage();

            tvRemainTime.setText( Converter.readableRemainTime( torrentItem.torrent.getRemainTime(), lang ) );
            tvRemainFileSize.setText( Converter.readableFileSize( torrentItem.torrent.getCompleted() ) );

            // Progress is shown as a whole number followed by a percent sign, for example 42
            // becomes "42%". Peers are shown as active/total, for example "3/12".
            tvPercent.setText( torrentItem.torrent.getProgress() + "%" );
            tvTotalFileSize.setText( Converter.readableFileSize( torrentItem.torrent.getTotalSize() ) );
            tvPeer.setText( torrentItem.torrent.getActivePeers() + "/" + torrentItem.torrent.getTotalPeers() );
        }

        lvTorrent.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                // Rows already marked completed ignore clicks. Otherwise the file's download flag
                // is flipped and the list is redrawn. The new flag and the row position go to the
                // thread manager, and the state is read again because that call may have changed
                // it.
                if( !adapter.getList().get( position ).isCompleted() )
                {
                    boolean check = adapter.getList().get( position ).isDownloadCheck();

                    adapter.getList().get( position ).setDownloadCheck( !check );
                    adapter.notifyDataSetChanged();

                    TorrentService.getInstance().getTorrentThreadManager().setDownloadCheckFile( torrentItem, position, adapter.getList().get( position ).isDownloadCheck() );

                    setStateButton( torrentItem.history.getState() );
                }
            }
        } );

        svDetail = (ScrollView) view.findViewById( R.id.svDetail );

        // Registered only after every widget is bound, so a callback arriving from now on finds
        // the fields it updates.
        torrentItem.listener = this;

        // The details pane is the tab shown first; the file list stays hidden until its tab button
        // is pressed.
        btnDetail.setSelected( true );

        svDetail.setVisibility( View.VISIBLE );
        lvTorrent.setVisibility( View.GONE );

        // Each tab button marks itself selected, unselects the other, and swaps which of the two
        // panes is visible.
        btnDetail.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                btnFileList.setSelected( false );
                btnDetail.setSelected( true );

                svDetail.setVisibility( View.VISIBLE );
                lvTorrent.setVisibility( View.GONE );
            }
        } );

        btnFileList.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                btnFileList.setSelected( true );
                btnDetail.setSelected( false );

                svDetail.setVisibility( View.GONE );
                lvTorrent.setVisibility( View.VISIBLE );
            }
        } );

        return view;
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState )
    {
        super.onViewCreated( view, savedInstanceState );
    }

    @Override
    public void onDestroyView()
    {
        // The listener is cleared only if it still points to this fragment, so another screen that
        // has since registered for the same item keeps its registration.
        super.onDestroyView();

        if ( torrentItem.listener != null && torrentItem.listener == this )
        {
            torrentItem.listener = null;
        }
    }

    /**
     * Refreshes every live figure from torrentItem.torrent rather than from the item parameter. It
     * then redraws the file list so per-file progress rows update too.
     */
    @Override
    public void onTorrentDownload( TorrentItem item )
    {
        setStateButton( item.history.getState() );

        pbTotal.setProgress( torrentItem.torrent.getProgress() );
        tvDownload.setText( Converter.readableDownSpeed( torrentItem.torrent.getSpeed() ) );

        Locale locale = activity.getResources().getConfiguration().locale;
        String lang = locale.getLanguage();

        tvRemainTime.setText( Converter.readableRemainTime( torrentItem.torrent.getRemainTime(), lang ) );
        tvRemainFileSize.setText( Converter.readableFileSize( torrentItem.torrent.getCompleted() ) );

        tvPercent.setText( torrentItem.torrent.getProgress() + "%" );
        tvTotalFileSize.setText( Converter.readableFileSize( torrentItem.torrent.getTotalSize() ) );
        tvPeer.setText( torrentItem.torrent.getActivePeers() + "/" + torrentItem.torrent.getTotalPeers() );

        adapter.notifyDataSetChanged();
    }

    /**
     * Only the button and status fields change. The file rows are refreshed inside
     * setStateButton's COMPLETED branch when a live session exists.
     */
    @Override
    public void onTorrentComplete( TorrentItem item )
    {
        setStateButton( item.history.getState() );

    }

    /**
     * A waiting torrent leaves the current display unchanged.
     */
    @Override public void onTorrentWait( TorrentItem item )
    {

    }

    @Override
    public void onTorrentStop( TorrentItem item )
    {
        setStateButton( item.history.getState() );
    }

    /**
     * The completed and resumed byte counts are not used here; only the state from history is
     * shown.
     */
    @Override
    public void onTorrentInit( TorrentItem item, long completed, long resumed )
    {
        setStateButton( item.history.getState() );
    }

    /**
     * ERROR only swaps the image, and DOWNLOADING only sets the image and text because
     * onTorrentDownload supplies its numbers. WAIT and PAUSE show the live session's figures when
     * present and otherwise fall back to the progress and pause size saved in history. COMPLETED
     * forces the bar to 100.
     */
    private void setStateButton( TorrentFileHistory.State state )
    {
        switch ( state )
        {
            case INIT:
                ibtnState.setImageResource( R.drawable.bt9_p01 );

                // 디스크 생성 또는 스캔중입니다.
                if( torrentItem.history.getInit() == TorrentFileHistory.Init.DISKCREATE )
                    tvDetailState.setText( activity.getResources().getString( R.string.torrent_list_disk_creating ) );
                else
                    tvDetailState.setText( activity.getResources().getString( R.string.torrent_list_disk_scanning ) );

                // During disk creation or scanning, the total shown is the length recorded in the
                // torrent metadata file.
                tvTotalFileSize.setText( Converter.readableFileSize( torrentItem.metaFile.getLength() ) );
                break;

            case WAIT:
                ibtnState.setImageResource( R.drawable.bt9_p01 );

                // 설정으로 인하여 대기중 입니다.
                tvDetailState.setText(activity.getString( R.string.torrent_waiting_by_settings ));

                if ( torrentItem.torrent != null )
                {
                    pbTotal.setProgress( torrentItem.torrent.getProgress() );

                    tvPercent.setText( torrentItem.torrent.getProgress() + "%" );
                    tvRemainFileSize.setText( Converter.readableFileSize( torrentItem.torrent.getCompleted() ) );

                    tvTotalFileSize.setText( Converter.readableFileSize( torrentItem.torrent.getTotalSize() ) );
                }
                else
                {
                    // Without a live session, the figures saved in history at the last pause are
                    // shown, so a waiting torrent still displays its earlier progress.
                    pbTotal.setProgress(torrentItem.history.getProgress());
                    tvPercent.setText(torrentItem.history.getProgress() + "%");
                    tvRemainFileSize.setText( Converter.readableFileSize( torrentItem.history.getPauseSize() ) );
                    tvTotalFileSize.setText( Converter.readableFileSize( torrentItem.history.getTotalSize() ) );
                }
                break;

            case DOWNLOADING:
                ibtnState.setImageResource( R.drawable.bt9_p01 );

                // 다운로드중입니다.
                tvDetailState.setText( activity.getResources().getString( R.string.torrent_list_downloading ) );

                break;

            case PAUSE:
                ibtnState.setImageResource( R.drawable.bt9_p03 );

                // 다운로드가 중지되었습니다.
                tvDetailState.setText( activity.getResources().getString( R.string.torrent_list_pause ) );

                if ( torrentItem.torrent != null )
                {
                    pbTotal.setProgress( torrentItem.torrent.getProgress() );

                    tvPercent.setText( torrentItem.torrent.getProgress() + "%" );
                    tvRemainFileSize.setText( Converter.readableFileSize( torrentItem.torrent.getCompleted() ) );

                    tvTotalFileSize.setText( Converter.readableFileSize( torrentItem.torrent.getTotalSize() ) );
                }
                else
                {
                    pbTotal.setProgress(torrentItem.history.getProgress());
                    tvPercent.setText(torrentItem.history.getProgress() + "%");
                    tvRemainFileSize.setText( Converter.readableFileSize( torrentItem.history.getPauseSize() ) );

                    // A history total of zero is treated as not yet recorded and replaced by the
                    // metadata length. For example, a torrent paused before its first save shows
                    // the metadata size instead of zero bytes.
                    if ( torrentItem.history.getTotalSize() == 0 )
                    {
                        tvTotalFileSize.setText( Converter.readableFileSize( torrentItem.metaFile.getLength() ) );
                    }
                    else
                    {
                        tvTotalFileSize.setText( Converter.readableFileSize( torrentItem.history.getTotalSize() ) );
                    }
                }
                break;

            case ERROR:
                ibtnState.setImageResource( R.drawable.bt9_p02 );
                break;

            case COMPLETED:
                ibtnState.setImageResource( R.drawable.bt9_p04 );

                tvDetailState.setText( activity.getResources().getString( R.string.torrent_list_completed ) );
                // The bar is set to full regardless of the session, but the remaining fields are
                // filled only when a live torrent exists.
                pbTotal.setProgress( 100 );

                if ( torrentItem.torrent != null )
                {
                    tvRemainFileSize.setText( Converter.readableFileSize( torrentItem.torrent.getCompleted() ) );
                    tvPercent.setText( "100%" );
                    tvTotalFileSize.setText( Converter.readableFileSize( torrentItem.metaFile.getLength() ) );
                    tvPeer.setText( torrentItem.torrent.getActivePeers() + "/" + torrentItem.torrent.getTotalPeers() );

                    // Redraws the rows so each finished file gets a full bar and a hidden
                    // checkbox.
                    adapter.notifyDataSetChanged();
                }
                break;
        }
    }

    /**
     * Inner class so rows can read the enclosing torrentItem and reach the adapter and
     * setStateButton from checkbox handlers.
     */
    private class InAdapter extends AbsBaseAdapter< TorrentFileInformation >
    {

        public InAdapter( Activity activity, ArrayList< TorrentFileInformation > list )
        {
            super( activity, list );
        }

        @Override
        public View getConvertView( ViewGroup parent )
        {
            // A fresh row layout for each call; the base adapter decides when rows are reused and
            // calls setItem to fill them.
            return inflater.inflate( R.layout.list_torrent_detail, parent, false );
        }

        @Override
        public void setItem( View convertView, final int position, final TorrentFileInformation item )
        {
            CheckBox cbSelect = ( CheckBox ) convertView.findViewById( R.id.cbSelect );
            ImageView ivIcon = ( ImageView ) convertView.findViewById( R.id.ivIcon );
            TextView tvFileName = ( TextView ) convertView.findViewById( R.id.tvFileName );
            ProgressBar pbFile = ( ProgressBar ) convertView.findViewById( R.id.pbTotal );
            TextView tvFileSize = ( TextView ) convertView.findViewById( R.id.tvFileSize );

            // Only the last path segment is shown, so "dir/sub/a.mkv" becomes "a.mkv". A name with
            // no slash is shown whole.
            String[] name = item.getFileName().split( "/" );

            tvFileName.setText( name[ name.length - 1 ] );
            ivIcon.setImageResource( Constant.getIcon( item.getFileName() ) );
            // A recycled row starts from an empty bar and a shown checkbox.
            pbFile.setProgress( 0 );
            cbSelect.setVisibility( View.VISIBLE );

            // The state is compared by its name string, ignoring case, rather than by enum
            // constant.
            if ( torrentItem.history.getState().toString().equalsIgnoreCase( "COMPLETED" ) )
            {
                if ( torrentItem.torrent != null )
                {
                    tvFileSize.setText( Converter.readableFileSize( item.getFileLength() ) );
                    // A file whose live progress reaches 100 is marked completed in tdisk's file
                    // list. The click handlers check that flag, so a finished file can no longer
                    // be toggled. Below 100 the bar stays at zero for a completed torrent.
                    int fileProgress = torrentItem.torrent.getFileProgress( item.getFileName() );

                    if ( fileProgress == 100 )
                    {
                        pbFile.setProgress( fileProgress );
                        torrentItem.tdisk.getTorrentFileInfo().get( position ).setCompleted( true );
                        cbSelect.setVisibility( View.INVISIBLE );
                    }
                }
                else
                {
                    // Relies on history's per-file list lining up by index with tdisk's file list;
                    // a shorter history list would make this lookup throw.
                    int fileProgress = torrentItem.history.getDownloadFileInfo().get( position ).progress;

                    if ( fileProgress == 100 )
                    {
                        cbSelect.setVisibility( View.INVISIBLE );
                        pbFile.setProgress( fileProgress );
                        torrentItem.tdisk.getTorrentFileInfo().get( position ).setCompleted( true );
                    }
                    tvFileSize.setText( Converter.readableFileSize( item.getFileLength() ) );
                }
            }
            else
            {
                if ( torrentItem.torrent != null )
                {
                    int fileProgress = torrentItem.torrent.getFileProgress( item.getFileName() );
                    pbFile.setProgress( fileProgress );

                    // The label reads downloaded size, a slash, total size, three spaces, then the
                    // percent. For example, a file at 30% reads "downloaded/total   30%".
                    tvFileSize.setText( Converter.readableFileSize( torrentItem.torrent.getFileDownloaded( item.getFileName() ) ) + "/" + Converter.readableFileSize( item.getFileLength() ) + "   " + fileProgress + "%" );
                }
                else
                {
                    int fileProgress = torrentItem.history.getDownloadFileInfo().get( position ).progress;
                    // A file with no saved progress shows only its total size, with no ratio and
                    // no percent.
                    if ( fileProgress > 0 )
                    {
                        pbFile.setProgress( fileProgress );
                        tvFileSize.setText( Converter.readableFileSize( torrentItem.history.getDownloadFileInfo().get( position ).pauseSize ) + "/" + Converter.readableFileSize( item.getFileLength() ) + "   " + fileProgress + "%" );
                    }
                    else
                    {
                        tvFileSize.setText( Converter.readableFileSize( item.getFileLength() ) );
                    }
                }
            }

            // The checkbox is made non-focusable so it does not take focus from its row, which
            // keeps the list's item click working alongside the checkbox's own click.
            cbSelect.setChecked( item.isDownloadCheck() );
            cbSelect.setFocusable( false );

            // Same toggle as the list's item click, applied to this row's item: completed files
            // are ignored. Otherwise the flag is flipped and the list redrawn, the position and
            // new flag go to the thread manager, and the state display is refreshed.
            cbSelect.setOnClickListener( new View.OnClickListener()
            {
                @Override
                public void onClick( View v )
                {
                    if ( !item.isCompleted() )
                    {

                        boolean check = item.isDownloadCheck();

                        item.setDownloadCheck( !check );
                        adapter.notifyDataSetChanged();

                        TorrentService.getInstance().getTorrentThreadManager().setDownloadCheckFile( torrentItem, position, item.isDownloadCheck() );

                        setStateButton( torrentItem.history.getState() );
                    }
                }
            } );
        }
    }
}
