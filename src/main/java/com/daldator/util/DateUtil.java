package com.daldator.util;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class DateUtil {

  /**
   * Reads a W3C date: "2010-03-04" (midnight UTC), or with the time in minutes, seconds or
   * fractions of a second and a zone, "Z" or "+01:00".
   * 
   * @return the date, or null when str is null or not such a date
   */
  public static Date parseW3cDate(String str) {
    if (str == null) {
      return null;
    }
    try {
      String trimmed = str.trim();
      return Date.from(trimmed.length() == 10 ? LocalDate.parse(trimmed).atStartOfDay(ZoneOffset.UTC).toInstant()
          : OffsetDateTime.parse(trimmed).toInstant());
    } catch (DateTimeParseException e) {
      return null;
    }
  }
}
