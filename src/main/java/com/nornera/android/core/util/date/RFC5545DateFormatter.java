package com.nornera.android.core.util.date;

import com.nornera.android.core.util.UrlParamUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utility class to format and parse dates in RFC 5545 format.
 *
 */
public final class RFC5545DateFormatter
{
  /**
   * Returns the date patterns accepted by {@link #parse(String)}.
   *
   * @return An array of patterns.
   */
  public static String[] getPatterns()
  {
    // Keep these in step with formatDate and formatDateTime, so any value those methods produce
    // can be parsed back by parse.
    return new String[]{"yyyyMMdd", "yyyyMMdd'T'HHmmssZ"};
  }

  /**
   * Formats the date with the pattern "yyyyMMdd".
   *
   * @return the formatted date.
   */
  public static String formatDate(Date date)
  {
    // A new SimpleDateFormat is built per call because instances are not thread-safe. English
    // locale keeps the output independent of the device locale.
    return new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).format(date);
  }

  /**
   * Formats the date with the pattern "yyyyMMdd'T'HHmmssZ".
   *
   * @return the formatted date time.
   */
  public static String formatDateTime(Date date)
  {
    return new SimpleDateFormat("yyyyMMdd'T'HHmmssZ", Locale.ENGLISH).format(date);
  }
  
  
  /**
   * Accepts either pattern from getPatterns.
   */
  public static Date parse(String value)
  {
    return UrlParamUtils.toDate(value, getPatterns());
  }
}
