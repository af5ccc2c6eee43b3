/*
 * Accepts file names starting with the base name, ignoring case, e.g. base "Queue" accepts
 * "queue1.dat".
 */
package persistentqueue;

import java.io.File;
import java.io.FilenameFilter;

public class FilterClass implements FilenameFilter {
    private String base = null; 

    public FilterClass(String baseName) {
        this.base = baseName;
    }
    @Override
    public boolean accept(File dir, String name) {
        return name.toLowerCase().startsWith(base.toLowerCase());
    }
}
