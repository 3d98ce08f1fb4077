package com.miterix.batteryguard;

import android.app.Application;

import b.a.d.d;

import com.miterix.log.Logger;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

public class BB_Application extends Application {
	private void initPush() {
		PushAgent mPushAgent = PushAgent.getInstance(getBaseContext());
		mPushAgent.setNotificationPlaySound(1);

		b.a.c_2.a("one").a(b.a.g.a_2.a()).a(new d<String>() {
			@Override
			public void a(String value) {
				PushAgent mPushAgent = PushAgent.getInstance(getBaseContext());
				mPushAgent.register(new IUmengRegisterCallback() {

					@Override
					public void onSuccess(String deviceToken) {
						Logger.logError("device token: " + deviceToken);
					}

					@Override
					public void onFailure(String s, String s1) {
						Logger.logError("register failed: " + s + " " + s1);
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
