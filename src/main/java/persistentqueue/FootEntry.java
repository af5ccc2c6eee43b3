/*
 * Serializable record that ends a buffer file and holds the path of the buffer file that continues
 * the chain. The next file is null until it is set.
 */
package persistentqueue;

import java.io.Serializable;

/**
 * Ends a buffer file and names the next one.
 * 
 */
public class FootEntry implements Serializable {
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** The next file. */
    private String nextFile = null;

    /**
     * Gets the next file.
     *
     * @return the next file
     */
    public String getNextFile() {
        return nextFile;
    }

    /**
     * Sets the next file.
     *
     * @param nextFile
     *            the new next file
     */
    public void setNextFile(String nextFile) {
        this.nextFile = nextFile;
    }
}
