/*
 * When created, this service stores the notification and activity managers in static fields,
 * snapshots up to 10 recent tasks and posts a notification. Tapping the notification relaunches
 * the recent task whose id equals the static taskid, or opens Start when taskid is -1. onBind
 * returns null, so the service is started rather than bound. isServiceRunning lets callers check
 * by class name whether a service is running.
 */
package com.dalnodex.easytalk;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

public class EasytalkService extends Service{
	
	public static NotificationManager mNM;
	public static PendingIntent contentIntent;
	public static ActivityManager am;
	public static List<ActivityManager.RecentTaskInfo> tasks;
	/**
	 * -1 means no task is chosen. showNotification reads this value only during onCreate, so a
	 * value set later has no effect until the service is created again.
	 */
	public static int taskid = -1;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public class EasytalkBinder extends Binder {  
		EasytalkService getService() {  
	         return EasytalkService.this;  
	    }  
	}
	
	@Override    
	public void onCreate() { 
		mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);  
		am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE); 
		// Returns at most 10 entries with no flags. The list is captured before showNotification,
		// which searches it.
		tasks = am.getRecentTasks(10, 0);
		Log.v("EasytalkService", "creat");
		showNotification();
	}   
	
	private void showNotification() {

        CharSequence text = getText(R.string.notice1);
        
        Notification notification = new Notification(R.drawable.icon, text,
                System.currentTimeMillis());
        
        Intent intent = new Intent();
        if (taskid != -1) {
			Log.v("EasytalkService", +taskid+"");
			// The first entry's base intent is the fallback when no task in the snapshot has id
			// taskid. A matching task's intent replaces it.
			intent = tasks.get(0).baseIntent;
			for (int i = 0; i < tasks.size(); i++) {
				Log.v("EasytalkService", "+++"+tasks.get(i).id);
				Log.v("EasytalkService", "+++"+tasks.get(i).baseIntent);
				if (tasks.get(i).id == taskid) {
					intent = tasks.get(i).baseIntent;
					Log.v("EasytalkService", "+++"+intent);
				}
			}
		}else {
			intent = new Intent(EasytalkService.this,Start.class);
		}

        contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        // Set the info for the views that show in the notification panel.
        notification.setLatestEventInfo(this, getText(R.string.notice2),
                       getString(R.string.app_name), contentIntent);

        // Send the notification under a fixed id.
        mNM.notify(331079241, notification);
    }
	
	/**
	 * Looks at no more than 100 running services. className must be fully qualified, e.g.
	 * "com.dalnodex.easytalk.EasytalkService", because it is compared with
	 * ComponentName.getClassName().
	 */
	public static boolean isServiceRunning(Context context, String className) {  
	    boolean isRunning = false;  
	    ActivityManager activityManager = (ActivityManager)  
	            context.getSystemService(Context.ACTIVITY_SERVICE);  
	    List<ActivityManager.RunningServiceInfo> serviceList  
	            = activityManager.getRunningServices(100);  
	    if (!(serviceList.size()>0)) {  
	        return false;  
	    }  
	    for (int i=0; i<serviceList.size(); i++) {              
	        if (serviceList.get(i).service.getClassName().equals(className) == true) {  
	            isRunning = true;  
	            break;  
	        }  
	    }  
	    return isRunning;  
	} 
	
}
