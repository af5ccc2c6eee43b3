/*
 * Exercises PersistentQueue in a temporary folder. It covers order across files, restart from
 * persisted pointers, peek without consuming, purging one queue while another stays intact, and
 * recovery from junk or half-written bytes in a data file. Queues are opened with a third argument
 * of 1, under which 40 entries already leave gzip files. Reopening the queue between steps checks
 * that the state is kept in files, not in memory.
 */
package persistentqueue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PersistentQueueTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static String entry(int i) {
        // Each entry is 110 characters; for example, entry(7) is "entry 007 " followed by 99 zeros
        // and a 7.
        return String.format("entry %03d %0100d", i, i);
    }

    private static void addEntries(PersistentQueue<String> q, int from, int to) {
        for (int i = from; i < to; i++) {
            // add must return true for every entry.
            assertTrue(q.add(entry(i)));
        }
    }

    private static void assertRemoves(PersistentQueue<String> q, int from, int to) {
        for (int i = from; i < to; i++) {
            assertEquals(entry(i), q.remove());
        }
    }

    private static boolean hasGzip(File folder, String name) {
        // Looks for a compressed file of this queue, named NAME.*.gz.
        return Arrays.stream(folder.list()).anyMatch(f -> f.startsWith(name + ".") && f.endsWith(".gz"));
    }

    @Test
    public void addAndRemoveSpanFilesInOrder() throws IOException {
        File folder = tmp.getRoot();
        try (PersistentQueue<String> q = new PersistentQueue<>(folder, "q", 1)) {
            assertTrue(q.isEmpty());
            addEntries(q, 0, 40);
            assertFalse(q.isEmpty());
            // By 40 entries at least one gzip file of q is expected.
            assertTrue(hasGzip(folder, "q"));
            assertRemoves(q, 0, 40);
            assertTrue(q.isEmpty());
            assertNull(q.remove());
        }
    }

    @Test
    public void restartResumesFromPointers() throws IOException {
        File folder = tmp.getRoot();
        try (PersistentQueue<String> q = new PersistentQueue<>(folder, "q", 1)) {
            addEntries(q, 0, 40);
            assertRemoves(q, 0, 5);
        }
        // Gzip files remain after close while entries are still unread.
        assertTrue(hasGzip(folder, "q"));
        try (PersistentQueue<String> q = new PersistentQueue<>(folder, "q", 1)) {
            // New entries must come after the 35 left unread, which shows the write position also
            // survived the restart.
            addEntries(q, 40, 45);
            assertRemoves(q, 5, 45);
            assertNull(q.remove());
        }
    }

    @Test
    public void peekLeavesHeadForRemoveAndRestart() throws IOException {
        File folder = tmp.getRoot();
        try (PersistentQueue<String> q = new PersistentQueue<>(folder, "q", 1)) {
            addEntries(q, 0, 20);
        }
        // Each round opens the queue twice. The second open must see the same head that the first
        // one peeked, which proves peek did not consume it.
        for (int i = 0; i < 20; i++) {
            try (PersistentQueue<String> q = new PersistentQueue<>(folder, "q", 1)) {
                assertEquals(entry(i), q.peek());
            }
            try (PersistentQueue<String> q = new PersistentQueue<>(folder, "q", 1)) {
                assertEquals(entry(i), q.peek());
                assertFalse(q.isEmpty());
                assertRemoves(q, i, i + 1);
            }
        }
        try (PersistentQueue<String> q = new PersistentQueue<>(folder, "q", 1)) {
            assertTrue(q.isEmpty());
            assertNull(q.remove());
        }
    }

    @Test
    public void purgeRemovesOnlyThatQueue() throws IOException {
        File folder = tmp.getRoot();
        try (PersistentQueue<String> q = new PersistentQueue<>(folder, "q", 1);
                PersistentQueue<String> other = new PersistentQueue<>(folder, "q2", 1)) {
            addEntries(q, 0, 40);
            q.purge();
            assertTrue(q.isEmpty());
            assertTrue(q.add("new"));
            assertEquals("new", q.remove());

            addEntries(q, 0, 40);
            addEntries(other, 0, 1);
            // q is closed before the static purge, which must delete every q.* file while q2 keeps
            // its entry.
            q.close();
            PersistentQueue.purge(folder, "q");
            assertFalse(Arrays.stream(folder.list()).anyMatch(f -> f.startsWith("q.")));
            assertRemoves(other, 0, 1);
        }
        // A fresh q opened after the purge must start empty.
        try (PersistentQueue<String> q = new PersistentQueue<>(folder, "q", 1)) {
            assertNull(q.remove());
        }
    }

    @Test
    public void unreadableBytesAreSkipped() throws IOException {
        File folder = tmp.getRoot();
        // The test expects the queue's first data file to be named q.0000000000.
        File file = new File(folder, "q.0000000000");
        try (PersistentQueue<String> q = new PersistentQueue<>(folder, "q", 1)) {
            q.add("first");
        }
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write("not a serialized entry".getBytes("US-ASCII"));
        }
        // The write pointer file holds the current file name as modified UTF and then a long
        // offset. Setting the offset past the junk makes the next add land after it, and remove is
        // expected to step over the junk.
        try (RandomAccessFile pointer = new RandomAccessFile(new File(folder, "q.write"), "rw")) {
            pointer.writeUTF(file.getName());
            pointer.writeLong(file.length());
        }
        try (PersistentQueue<String> q = new PersistentQueue<>(folder, "q", 1)) {
            q.add("second");
            assertEquals("first", q.remove());
            assertEquals("second", q.remove());
        }
    }

    @Test
    public void bytesOfAnUnfinishedAddAreDropped() throws IOException {
        File folder = tmp.getRoot();
        try (PersistentQueue<String> q = new PersistentQueue<>(folder, "q", 1)) {
            q.add("first");
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream stream = new ObjectOutputStream(bytes)) {
            stream.writeObject(entry(1));
        }
        try (FileOutputStream out = new FileOutputStream(new File(folder, "q.0000000000"), true)) {
            // Half of a serialized entry is appended without moving the write pointer, like an add
            // cut off mid-write. The partial entry must never be returned, and a later add must
            // come back intact.
            out.write(bytes.toByteArray(), 0, bytes.size() / 2);
        }
        try (PersistentQueue<String> q = new PersistentQueue<>(folder, "q", 1)) {
            assertEquals("first", q.remove());
            assertNull(q.remove());
            q.add("second");
            assertEquals("second", q.remove());
        }
    }
}
