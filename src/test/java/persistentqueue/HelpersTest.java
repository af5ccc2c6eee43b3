/*
 * Checks that the timestamp is 17 digits in yyyyMMddHHmmssSSS form within five seconds of now, and
 * that FilterClass matches file names by base name regardless of case.
 */
package persistentqueue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.junit.Test;

public class HelpersTest {
    @Test
    public void timeStampIsLocalTimeNow() throws ParseException {
        String stamp = ActualTimestamp.getTimeStamp();
        assertTrue(stamp, stamp.matches("\\d{17}"));
        // SimpleDateFormat parses in the default time zone, so passing this check means the stamp
        // is in local time.
        long parsed = new SimpleDateFormat("yyyyMMddHHmmssSSS").parse(stamp).getTime();
        assertTrue(stamp, Math.abs(System.currentTimeMillis() - parsed) < 5000);
    }

    @Test
    public void filterIgnoresCaseOfBase() {
        FilterClass filter = new FilterClass("Orders");
        assertTrue(filter.accept(null, "orders.0000000001"));
        assertFalse(filter.accept(null, "invoices.0000000001"));
    }
}
