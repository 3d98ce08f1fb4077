/*
 * Wraps a millisecond timestamp in an android.text.format.Time set to that instant.
 */
package com.miterix.log;

import android.text.format.Time;

public class TimeUtils {
	public static Time fromMillis(long utc) {
		Time time = new Time();
		time.set(utc);
		return time;
	}
}
