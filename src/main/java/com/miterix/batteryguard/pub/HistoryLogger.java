/*
 * Writes battery history to LogDatabase as a listener that BatteryGuard registers for actions 1, 4
 * and 2. onStatus adds a battery row whenever status or percent differs from the last one, first
 * seeding that memory from the newest stored row. onEvent logs action 4 using the stored
 * BatteryStatus, skipping a repeat of the latest entry's status when params[0] is 0 and otherwise
 * also closing a charge session through recordSample. Action 2 is logged unless params[0] is 17,
 * and it tracks whether that value was 18. Every write uses the timestamp that onTick delivered
 * just before.
 */
package com.miterix.batteryguard.pub;

import android.content.Context;
import android.os.BatteryManager;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.miterix.batteryguard.data.ChargeRecord;
import com.miterix.batteryguard.data.DeviceLogEntry;
import com.miterix.batteryguard.data.LogBatteryInfo;
import com.miterix.batteryguard.data.LogDatabase;
import com.miterix.log.TimeUtils;

public class HistoryLogger extends BaseReceiver {
    /**
     * -1 means not yet seeded; onStatus fills this and lastCharge from the newest battery row.
     */
    private int lastStatus = -1;
    private int lastCharge = -1;
    /**
     * Baseline for recordSample: percent and time of the previous sample, seeded from the latest
     * charging or full event in category 4.
     */
    private int lastPercent = -1;
    private long lastTime = -1;
    /**
     * Set by action 2 with 18 and cleared by any other action 2 value; it makes the next session
     * type 2.
     */
    private boolean semiFull = false;
    private LogDatabase database;

    public HistoryLogger(Context context) {
        this.context = context;
    }

    private void insertStatus(int status, int percent, int temperature, int voltage,long timestamp) {
        LogBatteryInfo info = new LogBatteryInfo(status, percent, temperature, voltage, timestamp);
        database.getLogDao().insert(info);
    }

    private void insertHistory(int type, int status, int percent, long timestamp) {
        DeviceLogEntry entry = new DeviceLogEntry(type, status, percent, timestamp);
        database.getLogDao().insert(entry);
    }

    /**
     * Only a battery status of 0 produces a ChargeRecord spanning from the baseline to now, and
     * only when at least ten minutes passed. With no baseline in memory or the database nothing is
     * written, but the baseline is still set. Types are checked in order: over nine hours is 4,
     * else a rise from at most 20 to at least 95 is 3, else semiFull gives 2, else 1. Example:
     * baseline 15% at 08:00 and 97% at 10:00 gives 3; the same at 18:00 gives 4.
     */
    private void recordSample(int status, int percent, long timestamp) {
        if (status == 0) {
            boolean hasBase = true;
            if (lastPercent == -1 || lastTime == -1) {
                DeviceLogEntry entry = database.getLogDao().getLatestEventByCategoryAndStatus(4,
                        BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_STATUS_FULL);
                if (entry != null) {
                    //更新计算消耗电量的基础
                    lastPercent = entry.getCharge();
                    lastTime = entry.getTimestamp();
                } else {
                    hasBase = false;
                }
            }
            long elapsed = timestamp - lastTime;
            //间隔十分钟以上
            if (hasBase && elapsed >= 600000) {
                int chargeType = 1;
                // The 600000 above is ten minutes.
                if (elapsed > 9 * DateUtils.HOUR_IN_MILLIS) {
                    //超过9小时
                    chargeType = 4;
                } else if (lastPercent <= 20 && percent >= 95) {
                    //低电到高电
                    chargeType = 3;
                } else if (semiFull) {
                    chargeType = 2;
                }
                // The record is dated by the session's start time, not by now.
                Time time = TimeUtils.fromMillis(lastTime);
                ChargeRecord record = new ChargeRecord(time.year, time.month, time.monthDay, chargeType, lastTime,
                        timestamp, lastPercent, percent, 0);
                database.getLogDao().insert(record);
            }
        }

        //必须在insert后更新状态
        lastPercent = percent;
        lastTime = timestamp;
    }

    //记录事件到数据库
    @Override
    public int onEvent(int what, Object... params) {
        // params[0] must be non-null with integer text, or parsing throws; params[1], when it is a
        // BatteryStatus, replaces the stored status.
        int status = 0;
        if (params != null && params.length > 0) {
            status = Integer.parseInt(params[0].toString());
        }
        if (params != null && params.length > 1) {
            if (params[1] != null && params[1] instanceof BatteryStatus) {
                this.status = (BatteryStatus) params[1];
            }
        }

        boolean isLogWanted = true;
        // For action 4 the logged status comes from the stored BatteryStatus; params[0] only
        // selects the branch.
        if (what == 4 && this.status != null) {
            if (status == 0) {
                if (this.status.status == this.status.lastStatus) {
                    DeviceLogEntry entry = LogDatabase.getInstance(context).getLogDao().getLatestEventByCategory(4);
                    if (null != entry && entry.getStatus() == this.status.status) {
                        //与前一条充电记录状态相同，不写入
                        isLogWanted = false;
                    }
                }
            } else {
                recordSample(this.status.status, this.status.percent, timestamp);
            }
            status = this.status.status;
        } else if (what == 2) {
            // 17 is never logged, and any value other than 18, including 17, clears semiFull.
            isLogWanted = status != 17;
            if (status == 18) {
                semiFull = true;
            } else {
                semiFull = false;
            }
        } else {
            // Any other action, or action 4 before any status is known, writes nothing.
            isLogWanted = false;
        }

        if (isLogWanted) {
            // Percent falls back to 0 when no status has been received.
            insertHistory(what, status, this.status != null ? this.status.percent : 0, timestamp);
        }

        return 0;
    }

    //for battery level, temperature
    @Override
    public int onStatus(BatteryStatus status) {
        if (status != null) {
            // Seeds once from the newest stored row; with an empty table the -1 values make the
            // first reading always log.
            if (lastStatus == -1 || lastCharge == -1) {
                LogBatteryInfo info = LogDatabase.getInstance(context).getLogDao().getLatestBatteryInfo();
                if (info != null) {
                    lastStatus = info.getState();
                    lastCharge = info.getPercent();
                }
            }
            boolean isLogWanted = lastStatus != status.status || lastCharge != status.percent;
            if (!isLogWanted) return 0;
            lastStatus = status.status;
            lastCharge = status.percent;
            insertStatus(status.status, status.percent, status.temperature, status.voltage, timestamp);
        }

        return 0;
    }

    @Override
    protected void init() {
        // BaseReceiver.register calls this once before the first registration, so database is set
        // before any delivery.
        database = LogDatabase.getInstance(context);
    }
}
