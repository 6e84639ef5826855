/*
 * Checks and converts date strings written in one of two fixed patterns, date only or date with
 * time. Strict validation in isDateValid runs before each parse, and the one-argument overloads
 * try the longer pattern first, then the shorter. Valid input becomes either a Date or text in the
 * extended pattern; invalid or empty input gives null.
 */
package so.util.date;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import so.util.StringUtil;

public class DateUtils {
   public static final String DATE_FORMAT_STRING_SIMPLE = "yyyy-MM-dd";
   public static final String DATE_FORMAT_STRING_EXTENDED = "yyyy-MM-dd HH:mm:ss";

   /**
    * One shared formatter for output; SimpleDateFormat is not thread-safe, so every use is wrapped
    * in a synchronized block on it.
    */
   private static final SimpleDateFormat DATE_FORMAT_EXTENDED = new SimpleDateFormat(DATE_FORMAT_STRING_EXTENDED);

   public static boolean isDateValid (String date, String format) {
      boolean result = true;
      try {
         DateFormat df = new SimpleDateFormat(format);
         // Strict mode rejects out-of-range fields such as month 13, which a lenient format would
         // roll over into the next year.
         df.setLenient (false);
         df.parse(date);
      } catch (ParseException e) {
         result = false;
      }
      return result;
   }

   public static String getSqlDateString (String date, String format) {
      String result = null;
      // Validation runs first so invalid input returns null quietly; the catch below only logs if
      // a parse still fails.
      if (isDateValid(date, format)) {
         try {
            // Parsing with the caller's pattern and formatting with the extended one, so a
            // date-only input gains a zero time, such as 00:00:00.
            Date dateObj = new SimpleDateFormat(format).parse(date);
            synchronized (DATE_FORMAT_EXTENDED) {
               result = DATE_FORMAT_EXTENDED.format(dateObj);
            }
         } catch (ParseException e) {
            Logger.getLogger(DateUtils.class.getName()).log(Level.SEVERE, "Failed to parse date: " + date, e);
         }
      }
      return result;
   }

   public static Date getSqlDate (String date, String format) {
      Date result = null;
      if (isDateValid(date, format)) {
         try {
            result = new SimpleDateFormat(format).parse(date);
         } catch (ParseException e) {
            Logger.getLogger(DateUtils.class.getName()).log(Level.SEVERE, "Failed to parse date: " + date, e);
         }
      }
      return result;
   }

   public static String getSqlDateString (String date) {
      String result = null;
      // Null or empty input skips both checks and returns null.
      if (!StringUtil.isEmptyString(date)) {
         // Order matters: parse reads only from the start of the text, so a full date-time also
         // passes the date-only check and would lose its time if that pattern came first.
         if (isDateValid(date, DATE_FORMAT_STRING_EXTENDED))
            result = getSqlDateString(date, DATE_FORMAT_STRING_EXTENDED);
         else if (isDateValid (date, DATE_FORMAT_STRING_SIMPLE))
            result = getSqlDateString(date, DATE_FORMAT_STRING_SIMPLE);
      }
      return result;
   }

   public static Date getSqlDate (String date) {
      Date result = null;
      if (!StringUtil.isEmptyString(date)) {
         if (isDateValid(date, DATE_FORMAT_STRING_EXTENDED))
            result = getSqlDate(date, DATE_FORMAT_STRING_EXTENDED);
         else if (isDateValid (date, DATE_FORMAT_STRING_SIMPLE))
            result = getSqlDate(date, DATE_FORMAT_STRING_SIMPLE);
      }
      return result;
   }
}
