/*
 * Sends silent ACRA reports, each tagged with a "dtrCase" value naming the event.
 */
package com.evnotro.android.common;

import org.acra.ACRA;
import org.acra.ErrorReporter;

public class DtrError {
  public static void report_error(final String event) {
    try {
      // Wrapped as an Exception for the other overload, it carries this call's stack trace.
      throw new AssertionError("Developer reported error: " + event);
    } catch (final AssertionError e) {
      report_error(event, new Exception(e));
    }
  }

  public static void report_error(final String event, final Exception exception) {
    final ErrorReporter rpt = ACRA.getErrorReporter();
    // attach the case before the report is built
    rpt.putCustomData("dtrCase", event);
    rpt.handleSilentException(exception);
  }
}
