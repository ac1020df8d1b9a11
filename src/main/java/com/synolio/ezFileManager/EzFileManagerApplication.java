/*
 * Application class that keeps itself in a static context field, installs a crash handler and
 * builds banner ads for activities. On an uncaught exception the handler cancels the app's
 * notifications, stops each service singleton that exists, broadcasts a "final_exit_" intent and
 * then passes the exception on to the handler that was installed before it.
 */
package com.synolio.ezFileManager;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;

import com.synolio.comm.ServiceManager.CommunicationService;
import com.synolio.ezFileManager.explorer.service.FileService;
import com.synolio.ezFileManager.notification.NotifyManager;
import com.synolio.ezFileManager.torrent.service.TorrentService;
import com.synolio.ezFileManager.view.abstracts.AbsActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class EzFileManagerApplication extends Application {

    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler;

    /**
     * Set in onCreate; getContext returns null before that.
     */
    private static Context context;
    
    public final static String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        // The previous default handler is saved before it is replaced, so the crash can still
        // reach it at the end of uncaughtException.
        mUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHandlerApplication());

    	((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getLargeMemoryClass();
    }

    class UncaughtExceptionHandlerApplication implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {

        	ex.printStackTrace();
        	
            NotificationManager mNotifiManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            new NotifyManager(context).cancelNotify();
            // Cancels the notification tagged with the app name and id 1.
            mNotifiManager.cancel(getString(R.string.app_name), 1);

            // Each singleton is checked first because the crash may happen before that service was
            // ever created.
            if(FileService.getInstance()!=null) FileService.getInstance().stopService();
            if(TorrentService.getInstance()!=null) TorrentService.getInstance().stopService();
            if(CommunicationService.getInstance() != null) CommunicationService.getInstance().destroyService();
            if(ServiceManager.getInstance() != null) ServiceManager.getInstance().stopManager();

            Intent mFinishIntent = new Intent("final_exit_");
            context.sendBroadcast(mFinishIntent);

            // Runs last, after cleanup, so the usual crash handling still happens.
            mUncaughtExceptionHandler.uncaughtException(thread, ex);
        }
    }

    public static Context getContext() {
        return context;
    }
    
	/**
	 * The activity's layout must already contain a LinearLayout with id ad_frame, or the lookup or
	 * cast fails. The banner is built on the application context and its first ad request is sent
	 * at once.
	 */
	public static AdView onCreateAdView(AbsActivity activity) {
		
		AdView adView = new AdView(getContext());
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(AD_UNIT_ID);		

		LinearLayout ly = (LinearLayout)activity.findViewById(R.id.ad_frame);
		ly.addView(adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
			
		return adView;
	}
    
}
