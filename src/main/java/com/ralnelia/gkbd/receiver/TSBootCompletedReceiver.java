/*
 * After boot completes, posts a notification that opens the app's installer activity whenever this
 * input method is not both enabled and selected. The notification id is fixed, so posting again
 * replaces the earlier notification instead of adding another.
 */
package com.ralnelia.gkbd.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.ralnelia.gkbd.DisplayInfo;
import com.ralnelia.input.koreanlite.R;

public class TSBootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Null intents and null actions are ignored, and only ACTION_BOOT_COMPLETED leads to any
		// work.
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		if (action == null)
			return;

		Log.e("TSS", "TSBootCompletedReceiver Action:" + action);
		
		if( action.equals(Intent.ACTION_BOOT_COMPLETED)) {
			if( !DisplayInfo.getInstance(context).isImeEnabled() || !DisplayInfo.getInstance(context).isImeSelected() ) {
				showInstallNotification(context);
			}
		} 
	}
	
	private void showInstallNotification(Context context)
	{
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		long when = System.currentTimeMillis();
		Resources r = context.getResources();
		String title = r.getString(R.string.app_name);
		String message = r.getString(R.string.z_install_main_step2);
		
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, createLauncherIntent(context), 0);
		
		Notification notification = new Notification.Builder(context)
        .setContentIntent(contentIntent)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(title)
        .setContentText(message)
        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
        .setTicker(title)
        .build();
		
		// A number of 0 attaches no count to the notification.
		notification.number = 0;

		nm.notify(SHOW_INSTALL_NOTIFICATION_ID, notification);
	}	

	private static final int SHOW_INSTALL_NOTIFICATION_ID = 201312;
	
	protected Intent createLauncherIntent(Context context) {
	    Intent lLaunchIntent = new Intent(Intent.ACTION_MAIN);
            lLaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    String packageName = context.getPackageName();
	    // The activity is addressed by class name under the app's package, so a class must exist
	    // at packageName + ".TSKeyboardInstallerMain".
	    lLaunchIntent.setClassName(packageName, packageName + ".TSKeyboardInstallerMain");
	    // NEW_TASK is needed because the activity is started from a notification, outside any
	    // existing activity task.
	    lLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
	            Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED); 
	    return lLaunchIntent; 
	  } 	
}
