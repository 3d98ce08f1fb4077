/*
 * Process-wide singleton that binds to the battery service and forwards queries to its binder
 * interface. init stores the context and binds. The connection callbacks set or clear the service
 * reference and the connected flag, so until the service connects every query returns a default
 * without calling it. Each query also turns any exception from the remote call into the same
 * default: 0, false, -1 or null.
 */
package com.miterix.batteryguard;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.miterix.batteryguard.blemanager.BB_AdvancedBatteryService;
import com.miterix.batteryguard.blemanager.BleDevice;
import com.miterix.batteryguard.blemanager.IAdvancedBatteryService;

import java.util.List;

public final class BatteryServiceClient
{
	private static BatteryServiceClient instance;

	public static final Class serviceClass = BB_AdvancedBatteryService.class;
	private static Object lock = new Object();

	public static BatteryServiceClient getInstance()
	{
		synchronized (lock)
		{
			if (instance == null)
			{
				instance = new BatteryServiceClient();
			}
		}
		return instance;
	}

	private BatteryServiceClient()
	{
	}

	// 当前绑定的Service
	private IAdvancedBatteryService service = null;

	// 是否绑定了
	private boolean bound = false;
	private boolean connected = false;

	private Context context = null;

	/**
	 * These callbacks arrive on the main thread, while service is also read from other threads,
	 * such as AutoSwitchController's io worker.
	 */
	private final ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			service = null;
			connected = false;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder serviceBinder)
		{
			service = IAdvancedBatteryService.Stub.asInterface(serviceBinder);
			connected = true;
		}
	};

	/**
	 * Once connected, returns true without binding again. Before that, each call asks the system
	 * to bind, and bound only records that a bind request was accepted, not that the service has
	 * connected.
	 */
	private boolean bindService()
	{
		if (connected)
			return connected;
		try
		{
			// BIND_AUTO_CREATE starts the service if needed. A SecurityException from binding is
			// caught and reported as false.
			boolean status = context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);
			if (status)
			{
				bound = true;
			}
			return status;
		}
		catch (SecurityException e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * The 0 returned when unbound or failing makes AutoSwitchController predict only its 15-minute
	 * margin.
	 */
	public long getMillisToFull(int level)
	{
		try
		{
			if (service != null)
			{
				return service.getMillisToFull(level);
			}
			return 0;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public boolean init(Context context)
	{
		this.context = context;
		return bindService();
	}

	public int getBatteryLevel()
	{
		try
		{
			if (service != null)
			{
				return service.getBatteryLevel();
			}
			return 0;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	public boolean isMonitoring()
	{
		try
		{
			if (service != null)
			{
				return service.isMonitoring();
			}
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean isSwitchCharging()
	{
		try
		{
			if (service != null)
			{
				return service.isSwitchCharging();
			}
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public boolean isBusy()
	{
		try
		{
			if (service != null)
			{
				int status = service.getServiceStatus();
				// True only for a status from 1 to 5 inclusive (preparing to verifying).
				if (status <= 5 && status >= 1)
				{
					return true;
				}
				return false;
			}
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public int getStatus()
	{
		try
		{
			if (service != null)
			{
				return service.getServiceStatus();
			}
			// -1 tells "not connected" apart from the idle status 0.
			return -1;
		}
		catch (Exception e)
		{
			return -1;
		}
	}

	public List<BleDevice> getDevices()
	{
		try
		{
			if (service != null)
			{
				return service.getDevices();
			}
			return null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public boolean isBluetoothEnabled()
	{
		try
		{
			if (service != null)
			{
				return service.isBluetoothEnabled();
			}
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * A null list, from no connection or a failed call, and an empty list both count as no
	 * devices.
	 */
	public boolean hasDevices()
	{
		List<BleDevice> devs = getDevices();
		if (devs == null || devs.size() <= 0)
		{
			return false;
		}
		return true;
	}
}
