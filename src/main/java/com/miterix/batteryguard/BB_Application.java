/*
 * Sets up the app when its process starts: first crash reporting, then the analytics and push SDK
 * with its logging turned off, and last push registration.
 */
package com.miterix.batteryguard;

import android.app.Application;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.miterix.log.Logger;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

public class BB_Application extends Application {
	private void initPush() {
		PushAgent mPushAgent = PushAgent.getInstance(getBaseContext());
		mPushAgent.setNotificationPlaySound(1);

		// Registration runs on an io-scheduler thread so that onCreate does not wait for it. The
		// single "one" item only triggers the call, and the callbacks just log the device token or
		// the failure code and message.
		Observable.just("one").subscribeOn(Schedulers.io()).subscribe(new Consumer<String>() {
			@Override
			public void accept(String value) {
				PushAgent mPushAgent = PushAgent.getInstance(getBaseContext());
				mPushAgent.register(new IUmengRegisterCallback() {

					@Override
					public void onSuccess(String deviceToken) {
						Logger.logError("device token: " + deviceToken);
					}

					@Override
					public void onFailure(String code, String message) {
						Logger.logError("register failed: " + code + " " + message);
					}
				});
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", true);
		UMConfigure.setLogEnabled(false);
		UMConfigure.init(getBaseContext(), "YOUR_UMENG_APP_KEY", "BATT-GUARD", UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_MESSAGE_SECRET");
		initPush();
	}
}
