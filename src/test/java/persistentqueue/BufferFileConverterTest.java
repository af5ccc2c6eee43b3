/*
 * Checks that BufferFileConverter turns a control file and its chain of buffer files into a queue
 * named after the control file, starting from the control's read position. It also checks that the
 * control, every chained buffer and any unreadable control file are deleted.
 */
package persistentqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BufferFileConverterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each record gets its own ObjectOutputStream over the same file, so every record has its own
     * stream header. With no records the file is left empty.
     */
    private static void write(File file, Serializable... records) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (Serializable record : records) {
                ObjectOutputStream stream = new ObjectOutputStream(out);
                stream.writeObject(record);
                stream.flush();
            }
        }
    }

    @Test
    public void convertTurnsControlFilesIntoQueues() throws IOException {
        File folder = tmp.getRoot();
        File first = new File(folder, "buffer1");
        File second = new File(folder, "buffer2");
        FootEntry foot = new FootEntry();
        foot.setNextFile(second.getPath());
        FootEntry emptyNext = new FootEntry();
        emptyNext.setNextFile(new File(folder, "buffer3").getPath());
        // buffer1 holds r1 to r3 and then a foot pointing at buffer2, which points on to the empty
        // buffer3, so the chain ends on a file with no records.
        write(first, "r1", "r2", "r3", foot);
        write(second, "r4", "r5", emptyNext);
        write(new File(folder, "buffer3"));
        Control control = new Control();
        control.setReadFile(first.getPath());
        // With this position the test expects reading to resume at r2, so r1 is not carried over.
        control.setReadPosition(2);
        write(new File(folder, "orders.ctl"), control);
        // A .ctl file whose record is not a Control; the test expects it deleted and no bad.*
        // files left behind.
        write(new File(folder, "bad.ctl"), "no control");

        new BufferFileConverter(folder).convert();

        for (String gone : new String[] { "orders.ctl", "bad.ctl", "buffer1", "buffer2", "buffer3" }) {
            assertFalse(gone, new File(folder, gone).exists());
        }
        assertFalse(Arrays.stream(folder.list()).anyMatch(f -> f.startsWith("bad.")));
        // The converted entries are read back under the control file's base name, orders.
        try (PersistentQueue<Serializable> q = new PersistentQueue<>(folder, "orders", 3072)) {
            for (String expected : new String[] { "r2", "r3", "r4", "r5" }) {
                assertEquals(expected, q.remove());
            }
            assertTrue(q.isEmpty());
            assertNull(q.remove());
        }
    }
}
