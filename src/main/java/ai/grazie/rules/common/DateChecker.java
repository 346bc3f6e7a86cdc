package ai.grazie.rules.common;

import ai.grazie.rules.tree.NodePattern;

import java.time.DateTimeException;
import java.time.LocalDate;

import org.jetbrains.annotations.Nullable;

/**
 * Date-related basics shared by the languages' date checks.
 */
public class DateChecker {
  /** A four-digit number that looks like a year, from 1000 to 2099 */
  public static final NodePattern year = NodePattern.N.form("1\\d{3}|20\\d{2}");

  /** Which year a date without an explicit year is taken to be in */
  public enum YearStrategy {
    /** the date carries its own year */
    absolute,
    /** the date is assumed to be in the current year */
    current
  }

  /** Today's date, the reference point of relative date checks */
  public static LocalDate now() {
    // Uses the system clock and the default time zone, so results depend on the day and place the
    // check runs.
    return LocalDate.now();
  }

  /** The date, or null if there's no such day (like April 31) */
  protected static @Nullable LocalDate toDate(int year, int month, int day) {
    // An invalid month or day, including February 29 in a non-leap year, gives null instead of
    // throwing.
    try {
      return LocalDate.of(year, month, day);
    }
    catch (DateTimeException e) {
      return null;
    }
  }
}
