package com.evnotro.android.common;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Shared date and time formats.
 */

public class DateTimeFormatter {
  public static final SafeDateFormat TWENTY_FOUR_TF = new SafeDateFormat("HH:mm", Locale.US); /** Time */
  public static final SafeDateFormat DATE_TF = new SafeDateFormat("yyyy-MM-dd", Locale.US);

  /**
   * Turns "HH:mm" into lower-case 12-hour text, e.g. "14:05" gives "2:05pm" in a US locale; bad
   * input is reported and gives "".
   */
  public static String convertTo12HourFormat(String hoursIn) {
    // Built on each call, so it uses whatever the default locale is at that moment.
    final SafeDateFormat TWELVE_TF = new SafeDateFormat("h:mma", Locale.getDefault());
    String s;
    try {
      s = TWELVE_TF.format(TWENTY_FOUR_TF.parse(hoursIn)).toLowerCase(Locale.getDefault());
    } catch (ParseException ex) {
      DtrError.report_error("12 hour format", ex);
      s = "";
    }
    return s;
  }

  /** Formats a date differently depending on whether it is today,
   *  within this week, or within this year.
   */

  public static class TemplateDateFormat {
    final SafeDateFormat DAY_OF_WEEK_FULL_TF = new SafeDateFormat("EEEE", Locale.getDefault());
    final SafeDateFormat NUMERIC_MONTH_DAY_TF = new SafeDateFormat("MM/dd", Locale.getDefault());
    final SafeDateFormat NUMERIC_MONTH_DAY_YEAR_TF = new SafeDateFormat("MM/dd/yy", Locale.getDefault());
    private java.util.Date date = null;
    public boolean isDateToday = false;
    public boolean isDateThisWeek = false;
    public boolean isDateThisYear = false;

    public TemplateDateFormat(String dateIn) {
      prepare(dateIn);
    }

    /**
     * Reads the date fields from a calendar of its own, since DATE_TF's calendar is shared by
     * every thread that parses with it.
     */
    private synchronized void prepare(String dateIn) {
      try {
        Calendar calNow = Calendar.getInstance();
        date = DATE_TF.parse(dateIn);
        Calendar calEval = Calendar.getInstance();
        calEval.setTime(date);
        isDateToday = calEval.get(Calendar.YEAR) == calNow.get(Calendar.YEAR)
                && calEval.get(Calendar.DAY_OF_YEAR) == calNow.get(Calendar.DAY_OF_YEAR);
        // A week that spans New Year counts only when both dates fall in the same calendar year.
        isDateThisWeek = calEval.get(Calendar.YEAR) == calNow.get(Calendar.YEAR)
                && calEval.get(Calendar.WEEK_OF_YEAR) == calNow.get(Calendar.WEEK_OF_YEAR);
        isDateThisYear = calEval.get(Calendar.YEAR) == calNow.get(Calendar.YEAR);
      } catch (ParseException e) {
        DtrError.report_error("DateStatus", e);
      }
    }

    @Override
    public String toString() {
      // Today or a date that did not parse gives "", otherwise the full weekday name, "MM/dd", or
      // "MM/dd/yy", checked in that order.
      return isDateToday || date == null ? "" :
              isDateThisWeek ? DAY_OF_WEEK_FULL_TF.format(date) :
              isDateThisYear ? NUMERIC_MONTH_DAY_TF.format(date) :
                NUMERIC_MONTH_DAY_YEAR_TF.format(date);
    }
  }
}
