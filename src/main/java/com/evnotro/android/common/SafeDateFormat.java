/*
 * Serializes one SimpleDateFormat through synchronized parse and format, giving it a fresh default
 * Calendar before each call.
 */
package com.evnotro.android.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SafeDateFormat {
  private final DateFormat df;

  public SafeDateFormat(final String format, final Locale loc) {
    df = new SimpleDateFormat(format, loc);
  }

  /**
   * Not synchronized; returns the calendar that the next parse or format replaces.
   */
  public Calendar getCalendar() {
    return df.getCalendar();
  }

  public synchronized Date parse(String string) throws ParseException {
    df.setCalendar(Calendar.getInstance());  // threadsafe calendar on a threadsafe df
    return df.parse(string);
  }
  public synchronized String format(Date date) {
    df.setCalendar(Calendar.getInstance());
    return df.format(date);
  }
}
