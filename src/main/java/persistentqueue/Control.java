package persistentqueue;

import java.io.Serializable;

/**
 * Holds the actual control information for the current queue.
 * 
 */
public class Control implements Serializable {
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** The read file. */
    private String readFile        = null;
    
    /** The write file. */
    private String writeFile       = null;
    
    /** The read position. */
    private int    readPosition    = 0;
    
    /** The write position. */
    private int    writePosition   = 0;
    
    /** The queue size. */
    private int    queueSize       = 0;

    /**
     * Gets the queue size.
     *
     * @return the queue size
     */
    public int getQueueSize() {
        return queueSize;
    }

    /**
     * Sets the queue size.
     *
     * @param queueSize
     *            the new queue size
     */
    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    /**
     * Gets the read file.
     *
     * @return the read file
     */
    public String getReadFile() {
        // This is a path string. BufferFileConverter opens it with new File, so a relative path
        // resolves against the working directory.
        return readFile;
    }

    /**
     * Sets the read file.
     *
     * @param readFile
     *            the new read file
     */
    public void setReadFile(String readFile) {
        this.readFile = readFile;
    }

    /**
     * Gets the read position.
     *
     * @return the read position
     */
    public int getReadPosition() {
        // BufferFileConverter treats this as 1-based: a value of n means n - 1 records of the read
        // file were already consumed.
        return readPosition;
    }

    /**
     * Sets the read position.
     *
     * @param readPosition
     *            the new read position
     */
    public void setReadPosition(int readPosition) {
        // No range check is made here. Values of 1 or less make BufferFileConverter start at the
        // first record.
        this.readPosition = readPosition;
    }

    /**
     * Gets the write file.
     *
     * @return the write file
     */
    public String getWriteFile() {
        return writeFile;
    }

    /**
     * Sets the write file.
     *
     * @param writeFile
     *            the new write file
     */
    public void setWriteFile(String writeFile) {
        this.writeFile = writeFile;
    }

    /**
     * Gets the write position.
     *
     * @return the write position
     */
    public int getWritePosition() {
        return writePosition;
    }

    /**
     * Sets the write position.
     *
     * @param writePosition
     *            the new write position
     */
    public void setWritePosition(int writePosition) {
        this.writePosition = writePosition;
    }
}
