/*
 * Splash screen that plays an animation, checks the location and storage permissions, then opens
 * MainActivity. If both permissions are already held, onCreate schedules the service binding
 * without waiting and onPostCreate starts the timed entry. Otherwise the permission result
 * decides, and the binding timer itself starts the entry. The one-second timer in scheduleStart
 * and the delayed post in waitThenEnter both run on the main thread.
 */
package com.miterix.batteryguard;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.miterix.batteryguard.base.PermissionActivity;
import com.miterix.log.AppExitHelper;
import com.miterix.log.Logger;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.umeng.message.PushAgent;

import java.util.concurrent.TimeUnit;

public class WelcomeActivity extends PermissionActivity
{
	private boolean permissionsGranted = false;
	private LottieAnimationView splashView = null;
	/**
	 * Set in onCreate; waitThenEnter measures the splash time from this moment.
	 */
	private long startTime = 0;
	private Disposable startTimer = null;

	private void scheduleStart(final boolean wait)
	{
		// After one second on the main thread, push app-start is reported and BatteryServiceClient
		// is bound with the application context, so the singleton keeps no reference to this
		// activity.
		startTimer = Observable.timer(1L, TimeUnit.SECONDS, AndroidSchedulers.mainThread()).subscribe(
			new Consumer()
			{
				@Override
				public void accept(Object v)
				{
					PushAgent.getInstance(getApplicationContext()).onAppStart();
					BatteryServiceClient.getInstance().init(WelcomeActivity.this.getApplicationContext());

					if(wait)
					{
						waitThenEnter();
					}
				}
			}
		);
	}

	private void waitThenEnter()
	{
		// Example: a diff of 1,200 ms posts enterMain 2,300 ms later, about 3.5 s after startTime,
		// and anything over 4,000 enters at once. Between 3,500 and 4,000 the delay is negative,
		// and Handler treats that as no delay.
		long diff = System.currentTimeMillis() - startTime;
		if (diff > 4000)
			enterMain();
		else
		{
			splashView.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					enterMain();
				}
			}, 3500 - diff);
		}
	}

	private void enterMain()
	{
		Intent intent = new Intent();
		// overridePendingTransition follows startActivity and finish so that the slide animation
		// applies to this switch.
		intent.setClassName(getBaseContext(), "com.miterix.batteryguard.MainActivity");
		startActivity(intent);
		finish();
		this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	protected void onPermissionResult(String[] permissions, int[] grantResults)
	{
		// Only a denied coarse-location permission shows the dialog; a denied storage permission
		// is only logged and the app goes on. The return stops the loop so that scheduleStart
		// below is not called as well.
		for (int i = 0; i < grantResults.length; i++)
		{
			if (grantResults[i] == PackageManager.PERMISSION_DENIED)
			{
				Logger.logError("permission deny.");
				if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permissions[i]))
				{
					new QMUIDialog.MessageDialogBuilder(this).setTitle(R.string.app_permission_title).setMessage(R.string.app_permission_message)
						.addAction(R.string.app_permission_cancel, new QMUIDialogAction.ActionListener() {
						@Override
						public void onClick(QMUIDialog dialog, int index)
						{
							// This action, labeled app_permission_cancel, goes on into the app
							// without location, while the app_permission_confirm action exits it.
							scheduleStart(true);
							dialog.dismiss();
						}
					}).addAction(R.string.app_permission_confirm, new QMUIDialogAction.ActionListener() {
						@Override
						public void onClick(QMUIDialog dialog, int index)
						{
							dialog.dismiss();
							AppExitHelper.exitApp(getApplicationContext());
							finish();
							WelcomeActivity.this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						}
					}).show();
					return;
				}
			}
		}
		scheduleStart(true);
	}

	@Override
	public void onBackPressed()
	{
		// Drops the pending start timer and splashView callbacks, including a delayed enterMain, so
		// leaving with back does not open MainActivity afterwards.
		if (startTimer != null)
			startTimer.dispose();
		splashView.getHandler().removeCallbacksAndMessages(null);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		splashView = findViewById(R.id.font_view);
		// The animation is loaded from the data.json asset 300 ms after creation and plays once
		// the composition has loaded.
		splashView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				LottieComposition.Factory.fromAssetFileName(
					WelcomeActivity.this, "data.json",
					new OnCompositionLoadedListener()
					{
						@Override
						public void onCompositionLoaded(LottieComposition composition)
						{
							splashView.setComposition(composition);
							splashView.playAnimation();
						}
					}
				);
			}
		}, 300);

		startTime = System.currentTimeMillis();
		if(hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
			&& hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			permissionsGranted = true;
			scheduleStart(false);
		}
		else
		{
			requestPermissions(new String[]
				{
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
				}
			);
		}
	}

	@Override
	protected void onPostCreate(android.os.Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// Runs only on the already-granted path. The waiting paths enter from the timer in
		// scheduleStart instead, so these paths do not start entry twice.
		if (permissionsGranted)
			waitThenEnter();
	}
}
