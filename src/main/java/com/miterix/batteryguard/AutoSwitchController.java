/*
 * Watches battery status updates and decides when to start the battery service's auto-control
 * action or to set a delayed switch alarm. register subscribes this singleton as listener 1. Each
 * onStatus hands the status to an io-scheduler thread, where handleBatteryStatus branches on the
 * remote service status read through BatteryServiceClient, and on temperature, level and schedule
 * settings from BatteryGuard. Fields carry state between updates: lastSwitchTime marks an alarm
 * already set, lastSwitchOffTime starts a 20-minute cooldown after each auto-control start, and
 * cachedCondition holds the last schedule check. When BatteryGuard reports a change, the alarm and
 * the schedule state are cleared.
 */
package com.miterix.batteryguard;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

import com.miterix.batteryguard.pub.BatteryGuard;
import com.miterix.batteryguard.pub.BatteryStatus;
import com.miterix.batteryguard.pub.Callback;
import com.miterix.batteryguard.pub.PrefsStore;
import com.miterix.batteryguard.pub.ScheduleUtil;
import com.miterix.log.Logger;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public final class AutoSwitchController implements Callback
{
	private static AutoSwitchController instance = null;
	private static Object lock = new Object();
	
	private Context context = null;

	/**
	 * Only the first call's context is kept, and later callers get the same instance whatever
	 * context they pass; MainActivity passes the application context.
	 */
	public static AutoSwitchController getInstance(Context context)
	{
		synchronized (lock)
		{
			if (instance == null)
			{
				instance = new AutoSwitchController(context);
			}
        }
        return instance;
    }


	private AutoSwitchController(Context context)
	{
        this.context = context;
	}
	
	public void register()
	{
		BatteryGuard.getInstance(this.context).registerListener(1, this);
	}
	
    @Override
	public void setStore(PrefsStore store) {}
	
    private long lastStateCheck = 0;
	private boolean cachedCondition = false;
    
	// the schedule condition is re-evaluated at most every 5 minutes.
	private boolean checkCondition(boolean isSwitchOn)
	{
		// When isSwitchOn is true, a cached true result is returned at once, skipping both the
		// charge-mode test and the 5-minute refresh.
		if (isSwitchOn && cachedCondition)
			return cachedCondition;

        // Charge mode 1 forces false on every call without touching lastStateCheck, so the next
        // call in another mode refreshes if 5 minutes have passed.
        if (BatteryGuard.getInstance(this.context).getChargeMode() == 1)
        {
        	cachedCondition = false;
        }
        else if ((System.currentTimeMillis() - lastStateCheck) > 300000L)
        {
			lastStateCheck = System.currentTimeMillis();
			// Example: a call 12 minutes after the previous refresh recomputes from the schedule,
			// while one 3 minutes after it returns the old value.
			cachedCondition = ScheduleUtil.isWithinSixHours(BatteryGuard.getInstance(this.context).getSchedule());
		}
		
		return cachedCondition;
	}

	protected long lastSwitchTime = 0;
	private long lastSwitchOffTime = 0;
	private AlarmManager alarmManager = null;
	private PendingIntent switchPendingIntent = null;

	/**
	 * Fetches the AlarmManager and builds the service PendingIntent only when they are missing,
	 * and reuses that intent until cancelSwitchAlarm clears it. The ELAPSED_REALTIME alarm fires
	 * 900,000 ms (15 minutes) from now and does not wake a sleeping device. Always returns true.
	 */
	protected boolean scheduleSwitchAlarm()
	{
		if (alarmManager == null)
		{
			alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		}

		if (switchPendingIntent == null)
		{
			// start service to do switch operation.
			Intent intent = new Intent("com.miterix.action.ACTION_SWITCH_PERIOD", null, context, BatteryServiceClient.serviceClass);
			// FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent, so a fresh one is
			// made after each cancel.
			switchPendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}

		// schedule the battery switch.
		BatteryGuard.getInstance(context).scheduleAlarm(alarmManager, AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 900000L, switchPendingIntent);
		return true;
	}

	/**
	 * Does nothing unless an alarm was set through this instance; clearing the intent makes
	 * scheduleSwitchAlarm build a new one next time.
	 */
	protected void cancelSwitchAlarm()
	{
		if (alarmManager != null && switchPendingIntent != null)
		{
			// cancel any pending alarm.
			alarmManager.cancel(switchPendingIntent);
			switchPendingIntent = null;
			Logger.logError("remove the switch pending intent.");
		}
	}

	@Override
	public void onTick(long timestamp, boolean shouldLog) {
	}
	
	@Override
	public int onStatus(final BatteryStatus status) {
		// Returns 0 at once; the status is handled later on an io-scheduler thread, so separate
		// updates can run on different threads.
		Observable.just(status)
			.subscribeOn(Schedulers.io())
			.subscribe(new Consumer<BatteryStatus>() {
				@Override
				public void accept(BatteryStatus value)
				{
					handleBatteryStatus(value);
				}
			});

		return 0;
	}

	@Override
	public int onEvent(int id, Object...args) {
		return 0;
	}
	
	private void handleBatteryStatus(BatteryStatus status)
	{
		if (status == null)
			return;

        int batteryLevel = status.level;
		if (BatteryGuard.getInstance(this.context).hasChanged())
		{
	        // reset the switch state and remove the alarm if any.
			resetState();
		}
		else
		{
			int serviceStatus = BatteryServiceClient.getInstance().getStatus();
			// Status 7 or 11 takes this branch and 9 the next one. Any other value, including -1
			// when the service is not connected, does nothing.
			if (serviceStatus == 7 || serviceStatus == 11)
			{
				if (BatteryGuard.getInstance(context).isHighTemperature(status.temperature) == false
					&& (!BatteryGuard.getInstance(context).isSemiFullProtectionAllowed() || batteryLevel < BatteryGuard.getInstance(context).getSemiFullProtectionValue()))
				{
					// fully charged: schedule the switch alarm once.
					if (this.lastSwitchTime == 0 && status.chargeState.status == BatteryManager.BATTERY_STATUS_FULL && batteryLevel == 100
						&& checkCondition(false) == false && scheduleSwitchAlarm())
					{
						Logger.logError("charge full, set switch alarm.");
						// A non-zero lastSwitchTime blocks further scheduling until the else
						// branch below or resetState sets it back to 0.
						this.lastSwitchTime = System.currentTimeMillis();
					}
				}
				else
				{
					// Reached when the temperature is high, or when semi-full protection is
					// allowed and the level has reached its value.
					startAutoControl();
					Logger.logError("switch off the device.");
					cancelSwitchAlarm();
					this.lastSwitchTime = 0;
				}
			}
			else if (serviceStatus == 9 && BatteryGuard.getInstance(context).isHighTemperature(status.temperature) == false
				&& isCooldownOver())
			{
				// At or below the minimum percent, auto-control starts regardless of the schedule.
				if (batteryLevel <= BatteryGuard.getInstance(context).getMinimumPercent())
				{
					startAutoControl();
				}
				else if (checkCondition(true))
				{
					try
					{
						// Example: getMillisToFull gives 3,000,000, so predicted is 3,900,000. If the
						// schedule is 3,600,000 ms away, control starts now. Exceptions mean no
						// action.
						long predicted = BatteryServiceClient.getInstance().getMillisToFull(batteryLevel) + 900000L;
						// If the service is not connected, getMillisToFull returns 0, so predicted
						// is 900,000 and control starts only when the schedule is at most 15
						// minutes away.
						long next = ScheduleUtil.millisUntil(BatteryGuard.getInstance(this.context).getSchedule());
						if (predicted >= next)
							startAutoControl();
					}
					catch (Exception ex)
					{
					}
				}
			}
		}
	}

	private void startAutoControl()
	{
		// Stamping the time here starts the 20-minute cooldown that isCooldownOver checks.
		lastSwitchOffTime = System.currentTimeMillis();
		Intent intent = new Intent(this.context, BatteryServiceClient.serviceClass);
		intent.setAction("com.miterix.action.ACTION_AUTO_CONTROL_OPERATION");
		context.startService(intent);
	}

	private void resetState()
	{
		cancelSwitchAlarm();
		this.lastSwitchTime = 0;
		this.cachedCondition = false;

		Logger.logError("battery status changed.");
	}

	private boolean isCooldownOver()
	{
		// 1,200,000 ms is 20 minutes. While lastSwitchOffTime is still 0, the difference is the
		// full current epoch time, so the first check passes.
		if ((System.currentTimeMillis() - lastSwitchOffTime) > 1200000L)
			return true;
		return false;
	}
}
