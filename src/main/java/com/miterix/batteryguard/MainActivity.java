/*
 * Main screen that records itself as the context for dialogs shown by DefaultUpdateService and
 * registers the auto-switch controller with the application context. It also shows the home
 * fragment and, two seconds later on a computation thread, asks for an update check if one is due.
 */
package com.miterix.batteryguard;

import android.content.Context;
import android.os.Bundle;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.miterix.batteryguard.base.BaseActivity;
import com.miterix.batteryguard.web.HomeFragment;

import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity
{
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
		
		// The fragment is added only on a fresh start; after recreation the fragment manager
		// restores it, and adding it again would stack a duplicate.
		if(savedInstanceState == null)
		{
			final HomeFragment fragment = new HomeFragment();
			getSupportFragmentManager().beginTransaction().
					add(getContainerId(),
							fragment,
							fragment.getClass().getSimpleName())
					.addToBackStack(fragment.getClass().getSimpleName())
					.commit();
		}

		Observable.timer(2L, TimeUnit.SECONDS, Schedulers.computation())
			.subscribe( new Consumer<Object>()
			{
				@Override
				public void accept(Object ignored)
				{
					DefaultUpdateService.checkUpdateIfDue(MainActivity.this);
				}
			});
	}
}
