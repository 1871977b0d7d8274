/*
 * Fixed lists of package and component names for clock apps from several device makers, plus one
 * gallery package. They are held in public static arrays for other code to match against.
 */
package com.talterio.helpers.clock;

/**
 * Names of Alarm Clock Packages
 */
public class AlarmClockPackages {

	/**
	 * Entries mix package names, activity class names and alarm action strings, and several appear
	 * more than once, so the number of entries is not the number of apps.
	 */
	public static String[] alarmClockPackages = {
			"com.android.deskclock",
			"com.htc.android.worldclock",
			"com.htc.android.worldclock.WorldClockTabControl",
			"com.htc.android.worldclock.TimerAlert",
			"com.sec.android.app.clockpackage.ClockPackage",
			"com.sec.android.app.clockpackage",
			"com.sonyericsson.alarm.ALARM_ALERT",
			"com.sonyericsson.organizer",
			"zte.com.cn.alarmclock.ALARM_ALERT",
			"com.android.deskclock.ALARM_ALERT",
			"com.android.deskclock",
			"com.motorola.blur.alarmclock",
			"com.lge.alarm.alarmclocknew",
			"com.lge.clock",
			"com.android.deskclock",
			"com.android.deskclock.AlarmClock",
			"com.google.android.deskclock",
			"com.android.deskclock.DeskClock",
			"com.motorola.blur.alarmclock",
			"com.motorola.blur.alarmclock.AlarmClock",
			"com.sec.android.app.clockpackage",
			"com.sec.android.app.clockpackage.ClockPackage",
			"com.lge.clock.AlarmClockActivity",
			"com.lge.clock.DefaultAlarmClockActivity", "com.android.alarmclock",
			"com.asus.deskclock" };

	public static String[] galleryPackages = { "com.htc.album" };

}
