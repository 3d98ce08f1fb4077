/*
 * Background service that checks for a newer app version, asks the user through dialogs, downloads
 * the package with a progress notification and opens the installer. Intents arrive in
 * processMessage as Messages carrying the Intent, and the three actions run an automatic check, a
 * manual check or a download. Results go to the main-thread handler as message codes. These show
 * dialogs over the context from MainActivity.getCurrentContext(), update notification 900, or
 * launch installation and stop the service. A static timestamp, mirrored in preferences, limits
 * automatic checks and update prompts.
 */
package com.miterix.batteryguard;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.miterix.batteryguard.pub.BatteryGuard;
import com.miterix.batteryguard.update.DownloadThread;
import com.miterix.batteryguard.update.UpdateChecker;
import com.miterix.batteryguard.update.VersionInfo;
import com.miterix.log.Logger;
import com.miterix.log.MessageService;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogBuilder;

import java.io.File;

public class DefaultUpdateService extends MessageService
{
	/**
	 * -1 means not loaded yet. loadLastUpdateTime fills it from preferences, and
	 * saveLastUpdateTime sets it to now and stores it.
	 */
	private static long lastUpdateTime = -1;
	private DownloadThread downloadThread = null;
    private NotificationManager notificationManager = null;
    private Notification notification = null;
	private RemoteViews notificationView = null;
    private UpdateChecker updateManager = null;
	
	// check condition is due.
	public static void checkUpdateIfDue(Context context)
	{
		if (context == null)
			return;
		
		try
		{
			// 172,800,000 ms is 48 hours. With no saved time, the stored default of 0 makes the
			// gap huge, so a first run starts a check. Exceptions, such as one from startService,
			// are only logged.
			if ((System.currentTimeMillis() - loadLastUpdateTime(context)) > 172800000L)
			{
				Intent updateIntent = new Intent(context, DefaultUpdateService.class);
				updateIntent.setAction("com.miterix.bg.update.action.CHECK_VERSIONINFO");
				context.startService(updateIntent);
			}
		}
		catch (Exception ex)
		{
			Logger.logThrowable(ex);
		}
	}

	static long loadLastUpdateTime(Context context)
	{
		// A cached positive value is returned without reading preferences, and a null context
		// returns the cache as it is, which is -1 before any load. A stored 0 is cached but, since
		// it is not positive, preferences are read again on the next call.
		if (context == null || lastUpdateTime > 0)
			return lastUpdateTime;
		
		lastUpdateTime = BatteryGuard.getInstance(context).getPreferences().getLong("pref_key_last_update_notification", 0L);
		return lastUpdateTime;
	}

	static void saveLastUpdateTime(Context context)
	{
		// The cache is updated first, so even if the preferences write throws and the error is
		// ignored, this process still sees the new time.
		lastUpdateTime = System.currentTimeMillis();
    	try
    	{
    		BatteryGuard.getInstance(context).getPreferences().edit().putLong("pref_key_last_update_notification", lastUpdateTime).commit();
    	}
    	catch (Exception ex)
    	{}
	}
	
	// this method must be called in main thread.
	private void installApk(File apkFile)
	{
    	Intent intent = new Intent(Intent.ACTION_VIEW);
    	Uri uri = null;
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
    	{
    		// android 7.0 apply.
    		uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
    		// The read grant lets the installer open the content URI. From Android 7.0, sharing a
    		// plain file URI with another app throws FileUriExposedException, which is why the
    		// FileProvider URI above is used.
    		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	}
    	else
    	{
    		uri = Uri.fromFile(apkFile);
    	}
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // a service has no task of its own to start the installer in
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
	}

	private boolean startDownload()
	{
		// Returns false only while an earlier download thread is still running. A finished thread
		// is dropped before a new one starts.
		if (downloadThread != null)
		{
			// in process,return;
			if (downloadThread.isFinished() == false)
				return false;
			
			// or it should be start.
			downloadThread = null;
		}

		// Nothing starts when no update is known, yet true is still returned. The thread reports
		// to handler and is given 900, the same value used here as the notification id.
		if (updateManager.hasUpdate())
		{
			downloadThread = new DownloadThread(this, this.handler, 900, updateManager.loadInfo(true));
			downloadThread.start();
		}
		return true;
	}
	
	private void showDownloadNotification(String textTitle)
	{
		try
		{
			// Message 1 must be handled before message 2, because progress updates reuse the
			// manager, notification and view created here.
			notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notification = new Notification();
			notification.icon = R.mipmap.title_icon_v2;
			notification.tickerText = getString(R.string.dlg_app_updating_beginning);
			
		    // update notification.
			notificationView = new RemoteViews(this.getPackageName(), R.layout.notification_item);
			notificationView.setTextViewText(R.id.notificationTitle, this.getString(R.string.dlg_app_updating_downloading));
			notificationView.setTextViewText(R.id.notificationPercent, "0%");
			notificationView.setProgressBar(R.id.notificationProgress, 100, 0, false);

			// contentIntent is set only below Android 4.0, and then it restarts this service with
			// an intent that has no action.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				Intent intent = new Intent(getApplicationContext(), DefaultUpdateService.class);
		         
				notification.contentIntent = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
			}
			notification.contentView = notificationView;
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// Id 900 is shared with the error notification built in the handler, so each one
			// replaces whichever was shown before.
			notificationManager.notify(900, notification);
		}
		catch (Exception ex)
		{
			Logger.logException(ex);
		}
	}
	
	/**
	 * Created while the service is constructed on the main thread, so it uses the main looper, and
	 * messages sent from other threads run where dialogs and views may be used.
	 */
	final Handler handler = new Handler()
	{
		
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				String textTitle = null;
				switch (msg.what)
				{

					// Only code 4 breaks out of the switch. It goes on to the text notification
					// built below, whose click sends START_DOWNLOAD to try again.
					case 4:
						textTitle = DefaultUpdateService.this.getString(R.string.dlg_app_updating_downloading_error);
						break;
						case 8:
				    	showNoUpdateDialog();
				    	return;
				    case 7:
				    	showUpdateErrorDialog();
				    	return;
				    case 1:
				    	// msg.obj must be non-null here, because toString is called on it.
				    	showDownloadNotification(msg.obj.toString());
				    	return;
				    case 2:
				    	// arg1 is shown as a percent against the bar maximum of 100; for example,
				    	// 42 gives the text 42% and a bar filled to 42 of 100.
				    	notificationView.setTextViewText(R.id.notificationPercent, msg.arg1 + "%");
				        notificationView.setProgressBar(R.id.notificationProgress, 100, msg.arg1, false);
				        notificationManager.notify(900, notification);
				        return;

				    case 6:
				    	showUpdateDialog();
				    	return;
				    case 3:
				    	// obj holds the saved package's path. An install failure is only logged,
				    	// and the service stops either way.
				    	try
				    	{
				    		// file is saved.
				    		installApk(new File(msg.obj.toString()));
				    	}
				    	catch (Exception ex)
				    	{
				    		Logger.logThrowable(ex);
				    	}
				    	// stop service is the calling service.
				    	DefaultUpdateService.this.stopSelf();
				    	return;

			        case 9:
			        	showUpdateNowDialog();
			        	return;

			    default:
			        return;

			}

			// The notification is rebuilt with the text layout under the same id 900, so it
			// replaces the progress notification; this needs notificationManager to be set already
			// by message 1.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(DefaultUpdateService.this.getApplicationContext());
			builder.setSmallIcon(R.mipmap.ic_launcher);
			notificationView = new RemoteViews(DefaultUpdateService.this.getPackageName(), R.layout.notification_text_item);
			notificationView.setTextViewText(R.id.notificationTitle, textTitle);
			Intent intent = new Intent(DefaultUpdateService.this.getApplicationContext(), DefaultUpdateService.class);
	         
			intent.setAction("com.miterix.bg.update.action.START_DOWNLOAD");
			builder.setContentIntent(PendingIntent.getService(DefaultUpdateService.this.getApplicationContext(), 0, intent, 0));
			builder.setContent(notificationView);
			notification = builder.build();
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			// make click on this notification perform the downloading action.
			notificationManager.notify(900, notification);
	        
			// stop service is the calling service.
			DefaultUpdateService.this.stopSelf();
			}
			catch (Exception ex)
			{
				Logger.logThrowable(ex);
			}
	    }
    };
	
	private void checkUpdate(boolean isManual)
	{
		// A manual check contacts the checker only when isMinuteCheckDue says so; otherwise it
		// uses what UpdateChecker already holds. Any non-zero result from checkUpdateDefault
		// counts as a failure.
		if (isManual)
		{
			if (updateManager.isMinuteCheckDue())
			{
				if (updateManager.checkUpdateDefault() != 0)
				{
					if (isManual)
						handler.sendEmptyMessage(7);
					return;
				}
			}
		}
		else
		{
			// An automatic failure returns without a dialog and without stopSelf.
			if (updateManager.isDailyCheckDue())
			{
				if (updateManager.checkUpdateDefault() != 0)
				{
					// failed.
					return;
				}
			}
		}
				
		// Urgent updates always prompt with code 9, and manual checks prompt with 6. Automatic
		// checks prompt with 6 at most once a day: for example, they prompt 30 hours after the
		// saved time but not 10 hours after it.
		if (updateManager.hasUpdate())
		{
			if (updateManager.isUrgent())
			{
				handler.sendEmptyMessage(9);
			}
			else if (isManual)
			{
				// for manual checking, show dialog directly.
				handler.sendEmptyMessage(6);
			}
			else if ((System.currentTimeMillis() - loadLastUpdateTime(this)) > DateUtils.DAY_IN_MILLIS)
			{
				saveLastUpdateTime(this);
				handler.sendEmptyMessage(6);
			}
			
			// Event 8 is sent for every update found, whether or not a dialog was requested.
			BatteryGuard.getInstance(this).dispatch(8, 0);				
		}
		else if (isManual) 
		{
			// for manual checking, report that there is no new version.
			handler.sendEmptyMessage(8);
		}
		else
		{
			// With no update, the automatic path records the time, which puts off the next
			// checkUpdateIfDue by 48 hours, and then stops the service.
			saveLastUpdateTime(this);
			stopSelf();
		}
	}

	@Override
	protected boolean processMessage(Message msg)
	{
		// Returns false for a missing intent or an empty action. Every other case returns true,
		// including unknown actions and caught exceptions such as an obj that is not an Intent.
		if (msg.obj == null)
			return false;
		
		try
		{
			Intent intent = (Intent)msg.obj;
			// take action.
			String action = intent.getAction();
			if (TextUtils.isEmpty(action))
				return false;
			
			if ("com.miterix.bg.update.action.CHECK_VERSIONINFO".equals(action))
			{
				checkUpdate(false);
				return true;
			}
			else if ("com.miterix.bg.update.action.CHECK_VERSION".equals(action))
			{
				checkUpdate(true);
				return true;
			}
			else if ("com.miterix.bg.update.action.START_DOWNLOAD".equals(action))
			{
				startDownload();
				return true;
			}
		}
		catch (Exception ex)
		{
			Logger.logThrowable(ex);
		}
		return true;
	}
	
	private void showDialog(String title, String message, String positive, final DialogInterface.OnClickListener posListener, String negative)
	{
		showDialogWithCancel(title, message, positive, posListener, negative, null, true);
	}

	private void showDialogWithCancel(String title, String message, String positive, final DialogInterface.OnClickListener posListener, String negative, final DialogInterface.OnClickListener negListener, boolean cancelable)
	{
		// Dialogs need an activity context, so the last MainActivity created hosts them; this
		// requires MainActivity to have been created.
		Context context = MainActivity.getCurrentContext();
		QMUIDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(context).setTitle(title).setMessage(message);
		// The negative action is added before the positive one, and each action dismisses the
		// dialog before calling its optional listener.
		if (!TextUtils.isEmpty(negative))
		{
			builder.addAction(negative, new QMUIDialogAction.ActionListener() {
				@Override
				public void onClick(QMUIDialog dialog, int index)
				{
					dialog.dismiss();
					if (negListener != null)
						negListener.onClick(dialog, index);
				}
			});
		}

		if (!TextUtils.isEmpty(positive))
		{
			builder.addAction(positive, new QMUIDialogAction.ActionListener() {
				@Override
				public void onClick(QMUIDialog dialog, int index)
				{
					dialog.dismiss();
					if (posListener != null)
						posListener.onClick(dialog, index);
				}
			});
		}

		// cancelable only controls closing the dialog by touching outside it.
		builder.show().setCanceledOnTouchOutside(cancelable);
	}
	
	private void showUpdateDialog()
	{
		DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				sendIntent("com.miterix.bg.update.action.START_DOWNLOAD");
			}
		};
		
		VersionInfo info = null;
		String message = getString(R.string.dlg_app_update_message);
		if (updateManager != null)
		{
			// When the version description is present, it is appended on its own line after the
			// standard message.
			if ((info = updateManager.loadInfo(true)) != null && !TextUtils.isEmpty(info.getVersionDesc()))
				message = message + '\n' + info.getVersionDesc();
		}
		showDialog(getString(R.string.dlg_title_app_update), message, getString(R.string.app_button_confirm), posListener, getString(R.string.app_button_cancel));
	}

	private void showUpdateNowDialog()
	{
		DialogInterface.OnClickListener posListener = new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				sendIntent("com.miterix.bg.update.action.START_DOWNLOAD");
			}
		};
		// This listener adds nothing to the dismiss in showDialogWithCancel, and the urgent dialog
		// cannot be closed by touching outside it.
		DialogInterface.OnClickListener negListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		};

		VersionInfo info = null;
		String message = getString(R.string.dlg_app_update_now_message);
		if (updateManager != null)
		{
			if ((info = updateManager.loadInfo(true)) != null && !TextUtils.isEmpty(info.getVersionDesc()))
				message = message + '\n' + info.getVersionDesc();
		}
		showDialogWithCancel(getString(R.string.dlg_title_app_update), message, getString(R.string.app_button_confirm), posListener, getString(R.string.app_button_cancel), negListener, false);
	}

	private void showNoUpdateDialog()
	{
		showDialog(getString(R.string.dlg_title_app_update), getString(R.string.dlg_app_update_nonew), getString(R.string.app_button_confirm), null, null);
	}
	private void showUpdateErrorDialog()
	{
		showDialog(getString(R.string.dlg_title_app_update_error), getString(R.string.dlg_app_update_error), getString(R.string.app_button_confirm), null, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// updateManager is set only between onCreate and onDestroy; checkUpdate and startDownload
		// expect it to be set.
		updateManager = new UpdateChecker(this);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		updateManager = null;
	}
}
