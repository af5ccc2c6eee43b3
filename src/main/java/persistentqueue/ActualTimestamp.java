package persistentqueue;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Our namespace for the currently defined timestamp.
 * 
 * At this moment it is the following format
 * (YYYY, MM, DD, HH, MM, SS, SSS)
 *   4,  2,  2,  2,  2,  2,   3 
 */
public final class ActualTimestamp {
    /**
     * Initializes the class.
     */
    private ActualTimestamp() {
        // INTENTIONALLY EMPTY
    }

    /**
     * Actual timestamp in the format: (YYYY, MM, DD, HH, MM, SS, SSS) -> (4, 2,
     * 2, 2, 2, 2, 3)
     * 
     * @return actual timestamp
     */
    public static String getTimeStamp() {
        // The clock is read once, so every field below describes the same instant.
        long current = System.currentTimeMillis();
        // A default GregorianCalendar uses the JVM's default time zone, so the stamp is local
        // time.
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(current);
        StringBuffer output = new StringBuffer(100);
        DecimalFormat dfZeroZero = new DecimalFormat("00");
        DecimalFormat dfZeroZeroZero = new DecimalFormat("000");
        output.append(dfZeroZero.format(calendar.get(Calendar.YEAR)));
        // Calendar.MONTH counts from zero, so January becomes 01.
        output.append(dfZeroZero.format(calendar.get(Calendar.MONTH) + 1));
        output.append(dfZeroZero.format(calendar.get(Calendar.DAY_OF_MONTH)));
        output.append(dfZeroZero.format(calendar.get(Calendar.HOUR_OF_DAY)));
        output.append(dfZeroZero.format(calendar.get(Calendar.MINUTE)));
        output.append(dfZeroZero.format(calendar.get(Calendar.SECOND)));
        // Milliseconds are padded to three digits, giving a 17-character stamp (4+2+2+2+2+2+3) for
        // four-digit years.
        output.append(dfZeroZeroZero.format(calendar.get(Calendar.MILLISECOND)));
        return output.toString();
    }
}
