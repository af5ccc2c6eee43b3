/*
 * Command-line driver that first converts any old control-file buffers in the folder and then
 * opens the named queue. With extra arguments it appends each one as an entry. With none it
 * removes and prints entries until remove returns null.
 */
import java.io.File;
import java.io.Serializable;

import persistentqueue.BufferFileConverter;
import persistentqueue.PersistentQueue;

/**
 * Adds the given items to queue NAME in FOLDER, or, with no items, removes and prints what the
 * queue holds. Old NAME.ctl buffers in FOLDER are converted first.
 * 
 * Usage: QueueExample FOLDER NAME [ITEM...]
 */
public class QueueExample {
    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        // Conversion runs before the queue is opened, so entries carried over from converted
        // buffers are already there to be drained.
        new BufferFileConverter(folder).convert();
        try (PersistentQueue<Serializable> queue = new PersistentQueue<>(folder, args[1], 3072)) {
            if (args.length > 2) {
                for (int i = 2; i < args.length; i++) {
                    queue.add(args[i]);
                }
                System.out.println("added " + (args.length - 2));
            } else {
                Serializable entry;
                // remove returns null once the queue is empty, which ends the loop; an empty queue
                // prints nothing.
                while ((entry = queue.remove()) != null) {
                    System.out.println(entry);
                }
            }
        }
    }
}
