/*
 * Date helpers built on Android's DateFormat and DateUtils: formatting with pattern constants,
 * parsing, shifting by whole days, and a Russian relative label. Day shifts add exact multiples of
 * 24 hours rather than calendar days. The today, yesterday and tomorrow checks all come down to
 * DateUtils.isToday, after the date is shifted first.
 */
package com.smart.tools.utils;

import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UDate {
  public static final String FORMAT_HMS = "hh:mm:ss";
  public static final String FORMAT_HMS_24 = "kk:mm:ss";
  public static final String FORMAT_HM_24 = "kk:mm";
  public static final String FORMAT_DMY = "dd.MM.yyyy";
  public static final String FORMAT_DMY_24 = "dd.MM.yyyy";
  public static final String FORMAT_DMY_HMS = "dd.MM.yyyy hh:mm:ss";
  public static final String FORMAT_DMY_HMS_24 = "dd.MM.yyyy kk:mm:ss";


  public static String format(Date date, String format) {
    return DateFormat.format(format, date).toString();
  }
  public static String format(int date, String format) {
    // The int is taken as seconds since the epoch.
    return format(new Date(date * 1000L), format);
  }

  public static Date formString(String stringDate, String format) {
    // Parses with the default locale; text that does not match the pattern gives null instead of
    // an exception.
    SimpleDateFormat formatter = new SimpleDateFormat(format);
    Date date = null;
    try {
      date = formatter.parse(stringDate);
    } catch (ParseException e) {
      return null;
    }
    return date;
  }

	/**
	 * Переводит дату в человеческий формат когда нужно
	 * "Сегодня в ...."
	 * "Завтра в ..."
	 *
	 * @return String
	 */
  public static String toHuman(Date date) {
    String date_s;
    // Checks run in the order today, yesterday, tomorrow. Otherwise the label is the dd.MM.yyyy
    // form, and every case is followed by a space and the 24-hour time.
    if (isToday(date)) {
      date_s = "Сегодня в";
    } else if (isYesterday(date)) {
      date_s = "Вчера в";
    } else if (isTomorrow(date)) {
      date_s = "Завтра в";
    } else {
      date_s = format(date, FORMAT_DMY);
    }

    return date_s + " " + format(date, FORMAT_HMS_24);
  }

  public static Date today() {
    return new Date();
  }

  public static String today(String format) {
    return format(today(), format);
  }

  public static Date decDays(Date date, int days) {
    return addDays(date, -days);
  }

  public static Date addDays(Date date, int days) {
    // The long cast keeps the product from overflowing int: 30 days is 2,592,000,000 ms, above the
    // int maximum of 2,147,483,647.
    return new Date(date.getTime() + (long) days * 24l * 60l * 60l * 1000l);
  }

  public static Date decWeek(Date date) {
    return decDays(date, 7);
  }

  public static Date last7days() {
    return decWeek(today());
  }

  public static String last7days(String format) {
    return format(last7days(), format);
  }

  public static Date last30days() {
    return decMonth(today());
  }

  public static Date decMonth(Date date) {
    return decDays(date, 30);
  }
  public static String last30days(String format) {
    return format(last30days(), format);
  }

  public static boolean isToday(Date date) {
    long time = date.getTime();
    return DateUtils.isToday(time);
  }

  public static boolean isYesterday(Date date) {
    // A date from yesterday moved forward 24 hours lands in today, so isToday of the shifted date
    // decides it; isTomorrow shifts back instead.
    return isToday(addDays(date, 1));
  }

  public static boolean isTomorrow(Date date) {
    return isToday(decDays(date, 1));
  }
}
