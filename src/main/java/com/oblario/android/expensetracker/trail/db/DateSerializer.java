/*
 * Wraps a Calendar to turn picker widgets or year, month, day, hour and minute values into an
 * epoch-millisecond timestamp via getSerializedDate. Every instance starts from
 * Calendar.getInstance, the current moment in the default zone, and then overwrites fields.
 */
package com.oblario.android.expensetracker.trail.db;

import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;

public class DateSerializer
{
	private Calendar mDate = Calendar.getInstance();

	/**
	 * Keeps the current date, hour and minute but zeroes seconds and milliseconds, so the value
	 * falls on a minute boundary.
	 */
	public DateSerializer()
	{
		mDate.set(Calendar.SECOND, 0);
		mDate.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Keeps the given milliseconds exactly, seconds included, with no truncation.
	 */
	public DateSerializer(long timeInMillis)
	{
		mDate.setTimeInMillis(timeInMillis);
	}

	/**
	 * Date only, fixed at midnight local time. DatePicker and Calendar both count months from 0.
	 */
	public DateSerializer(DatePicker dp)
	{
		mDate.set(Calendar.YEAR, dp.getYear());
		mDate.set(Calendar.MONTH, dp.getMonth());
		mDate.set(Calendar.DAY_OF_MONTH, dp.getDayOfMonth());

		mDate.set(Calendar.HOUR_OF_DAY, 0);
		mDate.set(Calendar.MINUTE, 0);
		mDate.set(Calendar.SECOND, 0);
		mDate.set(Calendar.MILLISECOND, 0);
	}

	public DateSerializer(DatePicker dp, TimePicker tp)
	{
		mDate.set(Calendar.YEAR, dp.getYear());
		mDate.set(Calendar.MONTH, dp.getMonth());
		mDate.set(Calendar.DAY_OF_MONTH, dp.getDayOfMonth());

		mDate.set(Calendar.HOUR_OF_DAY, tp.getCurrentHour());
		mDate.set(Calendar.MINUTE, tp.getCurrentMinute());
		mDate.set(Calendar.SECOND, 0);
		mDate.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * month is zero-based as in Calendar.MONTH, so 0 is January and 11 is December.
	 */
	public DateSerializer(int year, int month, int day, int hour, int minute)
	{
		mDate.set(Calendar.YEAR, year);
		mDate.set(Calendar.MONTH, month);
		mDate.set(Calendar.DAY_OF_MONTH, day);

		mDate.set(Calendar.HOUR_OF_DAY, hour);
		mDate.set(Calendar.MINUTE, minute);
		mDate.set(Calendar.SECOND, 0);
		mDate.set(Calendar.MILLISECOND, 0);
	}

	/**
	 * Returns epoch milliseconds, with the fields read in the default time zone.
	 */
	public long getSerializedDate()
	{
		return mDate.getTimeInMillis();
	}

	public int getYear()
	{
		return mDate.get(Calendar.YEAR);
	}

	public void setYear(int year)
	{
		mDate.set(Calendar.YEAR, year);
	}

	public int getMonth()
	{
		return mDate.get(Calendar.MONTH);
	}

	public void setMonth(int month)
	{
		mDate.set(Calendar.MONTH, month);
	}

	public int getDay()
	{
		return mDate.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * The Calendar is lenient, so combinations out of range roll over. For example, day 31
	 * followed by setMonth(1) reads back as day 2 or 3 of month 2.
	 */
	public void setDay(int day)
	{
		mDate.set(Calendar.DAY_OF_MONTH, day);
	}
}
