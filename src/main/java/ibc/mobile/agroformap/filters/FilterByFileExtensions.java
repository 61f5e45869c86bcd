/*
 * Decides, entry by entry, what a file picker lists. Unreadable entries are hidden and readable
 * folders are always shown. A readable regular file is shown when its lower-cased name ends with
 * one of the extensions.
 */
package ibc.mobile.agroformap.filters;

import java.io.File;
import java.io.FileFilter;

/**
 * Like FilterByFileExtension, for a file that ends with any of the extensions (e.g. ".kml" and
 * ".kmz").
 */
public class FilterByFileExtensions implements FileFilter {
    private final String[] extensions;

    public FilterByFileExtensions(String[] extensions) {
        // Each extension is lower-cased into a new array, which leaves the caller's array
        // unchanged.
        this.extensions = new String[extensions.length];
        for (int i = 0; i < extensions.length; i++) {
            this.extensions[i] = extensions[i].toLowerCase();
        }
    }

    @Override
    public boolean accept(File file) {
        if (!file.canRead()) {
            return false;
        }
        if (file.isDirectory()) {
            return true;
        }
        if (!file.isFile()) {
            return false;
        }
        String name = file.getName().toLowerCase();
        // With an empty array no file passes, so only folders are listed.
        for (String extension : this.extensions) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
