package com.ixdedor.util;

/**
 * A time of day read from colon-separated text "h:m:s", e.g. "17:05:30"; minutes and seconds
 * may be left out and then count as 0.
 */
public class Time {

	private int hours;
	private int minutes;
	private int seconds;

	public Time(String colonDelimited) {
		String[] parts = colonDelimited.trim().split(":");
		hours = Integer.parseInt(parts[0].trim());
		if (parts.length > 1)
			minutes = Integer.parseInt(parts[1].trim());
		if (parts.length > 2)
			seconds = Integer.parseInt(parts[2].trim());
	}

	public int getHours() {
		return hours;
	}

	public int getMinutes() {
		return minutes;
	}

	public int getSeconds() {
		return seconds;
	}
}
