/*
 * Migrates older on-disk queues into PersistentQueue instances. convert lists the ".ctl" files in
 * the folder and hands each to convertQueue, which deserializes a Control, skips records already
 * consumed up to its read position, then copies each remaining record into a new queue of the same
 * name. Along the way it follows FootEntry links from one buffer file to the next, deleting each
 * buffer file once it is drained. The control file is deleted whatever the outcome, and an
 * IOException for one control file is logged while the loop goes on.
 */
package persistentqueue;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.apache.log4j.Logger;

public class BufferFileConverter {
    
    static final Logger logger = Logger.getLogger(BufferFileConverter.class);
    final File bufferFilesPath;

    /**
     * Instance the converter for scanning for old Control files.
     * 
     * @param bufferFilesPath
     *            source and destination folder for Control files
     */
    public BufferFileConverter(File bufferFilesPath) {
        this.bufferFilesPath = bufferFilesPath;
    }

    public void convert() {
        if (!bufferFilesPath.exists()) {
            return;
        }
        // filter all control files
        File[] controlFiles = bufferFilesPath.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".ctl");
            }
        });
        // listFiles gives null when the path is not a directory or cannot be read.
        if (controlFiles == null) {
            return;
        }
        for (File controlFile : controlFiles) {
            try {
                convertQueue(controlFile);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }
    
    /**
     * Any thrown IOException or ClassNotFoundException reaches the finally block, so the control
     * file is removed even when conversion stops halfway.
     */
    private void convertQueue(File controlFile) throws IOException {
        try (InputStream fis     = new FileInputStream(controlFile);
             ObjectInputStream cis = new ObjectInputStream(fis)) {
            Object oc = cis.readObject();
            if (!(oc instanceof Control)) {
                throw new IOException("incompatible file structure for control file: " + controlFile.getAbsolutePath());
            }
            Control c = (Control)oc;
            String queueName = extractQueueName(controlFile);
            File read    = new File(c.getReadFile());
            BufferedInputStream is = new BufferedInputStream(new FileInputStream(read));
            // The new queue lives in the control file's own folder, so converted queues replace
            // the old files in place.
            try (PersistentQueue<Serializable> q = new PersistentQueue<>(controlFile.getParentFile(), queueName, 3 * 1024)) {
                 scrollToCurrentPosition(c, is);
                 Serializable obj;
                while((obj = readNext(is)) != null) {
                    // A FootEntry ends a buffer file and names its successor; the drained file is
                    // closed and deleted, and the first record of the next file is queued in place
                    // of the link.
                    if (obj instanceof FootEntry) {
                        FootEntry foot = (FootEntry)obj;
                        try {
                            is.close();
                        } finally {
                            PersistentQueue.deleteFile(read);
                        }
                        read = new File(foot.getNextFile());
                        is = new BufferedInputStream(new FileInputStream(read));
                        obj = readNext(is);
                    }
                    // The next buffer file may still be empty.
                    if (obj != null)
                        q.add(obj);
                }
            } catch (Exception e) {
                // The buffer file is closed but kept, since its records were not all converted.
                is.close();
                throw e;
            }
            // After a full copy the last buffer file is closed and deleted.
            try {
                is.close();
            } finally {
                PersistentQueue.deleteFile(read);
            }
        
        } catch (ClassNotFoundException ex) {
            // Rewrapped as IOException so convert logs it and moves on to the next control file.
            throw new IOException("unable to load control information from: " + controlFile.getAbsolutePath());
        } finally {
            PersistentQueue.deleteFile(controlFile); 
        }
    }

    private String extractQueueName(File controlFile) {
        String path = controlFile.getName();
        // Strips the four-character ".ctl" suffix, e.g. "orders.ctl" gives "orders".
        return path.substring(0, path.length() - 4);
    }

    private Serializable readNext(InputStream is) throws IOException, ClassNotFoundException {
        // Each record carries its own stream header, so a fresh ObjectInputStream is opened per
        // record; available() of zero is treated as end of file.
        return (is.available() == 0) ? null : (Serializable) new ObjectInputStream(is).readObject();
    }

    private void scrollToCurrentPosition(Control c, BufferedInputStream is) throws IOException, ClassNotFoundException {
        // Skips readPosition - 1 records, e.g. 4 skips three; 0 or 1 skips none.
        for(int counter = c.getReadPosition() - 1; counter > 0; counter--) {
            ObjectInputStream ois = new ObjectInputStream(is); 
            ois.readObject();
        }
    }
}
