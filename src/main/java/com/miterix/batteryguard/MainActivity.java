package com.miterix.batteryguard;

import android.content.Context;
import android.os.Bundle;

import b.a.d.d;

import com.miterix.batteryguard.base.BaseActivity;
import com.miterix.batteryguard.web.HomeFragment;

import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity
{
	/**
	 * Holds the latest created instance for DefaultUpdateService dialogs. Nothing here clears it.
	 */
	private static Context currentContext = null;
	
	public static Context getCurrentContext() {
		return currentContext;
	}

	@Override
	protected int getContainerId() {
		return R.id.base_main;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		currentContext = this;

		AutoSwitchController.getInstance(getApplicationContext()).register();
		
		// The home fragment is added only on first creation; after a restore the fragment manager
		// brings it back.
		if(savedInstanceState == null)
		{
			final HomeFragment fragment = new HomeFragment();
			e().a().
					a(getContainerId(),
							fragment,
							fragment.getClass().getSimpleName())
					.a(fragment.getClass().getSimpleName())
					.b();
		}

		// The update check runs 2 seconds after creation.
		b.a.c_2.a(2L, TimeUnit.SECONDS, b.a.g.a_2.a())
			.a( new d<Object>()
			{
				@Override
				public void a(Object ignored)
				{
					DefaultUpdateService.checkUpdateIfDue(MainActivity.this);
				}
			});
	}
}
