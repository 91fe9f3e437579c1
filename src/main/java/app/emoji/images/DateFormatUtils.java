/*
 * Formats a millisecond epoch timestamp for display. A moment on the current calendar day shows
 * only hours and minutes, and any other day also shows month and day. A timestamp of zero or less
 * gives an empty string.
 */
package app.emoji.images;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class DateFormatUtils {

    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);

    public static String formatTimestamp(long timestamp) {
        if (timestamp <= 0) {
            return "";
        }
        Date date = new Date(timestamp);
        Calendar today = Calendar.getInstance();
        Calendar target = Calendar.getInstance();
        target.setTimeInMillis(timestamp);
        // Day of year repeats every year, so the year is compared too. The same date one year
        // earlier therefore gets the longer "MM-dd HH:mm" form.
        boolean sameDay = today.get(Calendar.YEAR) == target.get(Calendar.YEAR)
                && today.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR);
        return (sameDay ? timeFormat : dateTimeFormat).format(date);
    }
}
