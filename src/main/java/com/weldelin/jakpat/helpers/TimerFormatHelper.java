/*
 * Formats Unix times and the current clock as date and time strings or numbers, and picks a
 * randomized later start time. The to* formatters take seconds and multiply by 1000, while
 * getDateTime takes milliseconds; all of them use the device's default time zone.
 * calculateStartTime combines getHour and randomHour to choose the next time window.
 */
package com.weldelin.jakpat.helpers;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class TimerFormatHelper {
  private static final String TAG = TimerFormatHelper.class.getSimpleName();

  public static String toHour(long time) {
    // Seconds to milliseconds; e.g. 3600 is 01:00 UTC and prints "03" in a UTC+2 zone.
    long datetime = time * 1000;

    Calendar cal = Calendar.getInstance();
    TimeZone tz = cal.getTimeZone();

    SimpleDateFormat sdf = new SimpleDateFormat("HH", Locale.getDefault());
    sdf.setTimeZone(tz);

    return sdf.format(new Date(datetime));
  }

  public static String toHourandMinute(long time) {
    long datetime = time * 1000;

    Calendar cal = Calendar.getInstance();
    TimeZone tz = cal.getTimeZone();

    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
    sdf.setTimeZone(tz);

    return sdf.format(new Date(datetime));
  }

  public static String toMinute(long time) {
    long datetime = time * 1000;

    Calendar cal = Calendar.getInstance();
    TimeZone tz = cal.getTimeZone();

    SimpleDateFormat sdf = new SimpleDateFormat("mm", Locale.getDefault());
    sdf.setTimeZone(tz);

    return sdf.format(new Date(datetime));
  }

  public static String toDate(long time) {
    long datetime = time * 1000;

    Date date = new Date(datetime);
    SimpleDateFormat formatter = new SimpleDateFormat("dd", Locale.getDefault());

    return formatter.format(date);
  }

  /**
   * Unlike the to* methods, the argument is already in milliseconds and is not scaled.
   */
  public static String getDateTime(long timestamps) {
    Calendar cal = Calendar.getInstance();
    TimeZone tz = cal.getTimeZone();

    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
    sdf.setTimeZone(tz);

    return sdf.format(new Date(timestamps));
  }

  public static int getYear() {
    // Each get* method formats the current time and parses the digits back to an int, e.g. "09"
    // becomes 9.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy", Locale.getDefault());

    return Integer.parseInt(sdf.format(new Date()));
  }

  public static int getMonth() {
    SimpleDateFormat sdf = new SimpleDateFormat("MM", Locale.getDefault());

    return Integer.parseInt(sdf.format(new Date()));
  }

  public static int getDate() {
    SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.getDefault());

    return Integer.parseInt(sdf.format(new Date()));
  }

  public static int getHour() {
    SimpleDateFormat sdf = new SimpleDateFormat("HH", Locale.getDefault());

    return Integer.parseInt(sdf.format(new Date()));
  }

  public static int getMinute() {
    SimpleDateFormat sdf = new SimpleDateFormat("mm", Locale.getDefault());

    return Integer.parseInt(sdf.format(new Date()));
  }

  public static int randomHour(int min, int max) {
    Random random = new Random();
    // Both ends are inclusive: randomHour(6, 9) is nextInt(4) + 6, so 6 to 9. A max below min
    // makes range non-positive and nextInt throws.
    int range = max - min + 1;

    return random.nextInt(range) + min;
  }

  public static long calculateStartTime() {
    Calendar now = Calendar.getInstance();
    int currentHour = getHour();
    int choosedHour;

    // Maps the current hour to the next window, e.g. at 11 the pick is from 15 to 17.
    if (currentHour >= 0 && currentHour < 6) {
      choosedHour = randomHour(6, 9);
    } else if (currentHour >= 6 && currentHour < 10) {
      choosedHour = randomHour(10, 14);
    } else if (currentHour >= 10 && currentHour < 15) {
      choosedHour = randomHour(15, 17);
    } else if (currentHour >= 15 && currentHour < 18) {
      choosedHour = randomHour(18, 23);
    } else if (currentHour >= 18 && currentHour <= 23) {
      // The current time is PM here, so the calendar is switched to AM and moved a day forward;
      // e.g. a pick of 3 gives 03:30:01 tomorrow.
      choosedHour = randomHour(0, 5);
      now.set(Calendar.AM_PM, Calendar.AM);
      now.add(Calendar.DAY_OF_MONTH, 1);
    } else {
      choosedHour = currentHour;
    }

    // Calendar.HOUR is the 12-hour field, so 16 becomes HOUR 4 with PM, giving 16:30:01;
    // milliseconds keep their current value.
    if (choosedHour >= 12) {
      choosedHour -= 12;
      now.set(Calendar.AM_PM, Calendar.PM);
    }

    now.set(Calendar.HOUR, choosedHour);
    now.set(Calendar.MINUTE, 30);
    now.set(Calendar.SECOND, 1);

    return now.getTimeInMillis();
  }

  public static long getTimestamp() {
    // Seconds since the epoch, the unit the to* formatters expect.
    return System.currentTimeMillis() / 1000L;
  }
}
