package ibc.mobile.agroformap.filters;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts readable folders, so a picker can browse them, and readable files whose name ends with
 * the extension (e.g. ".map"), in any letter case.
 */
public class FilterByFileExtension implements FileFilter {
    private final String extension;

    public FilterByFileExtension(String extension) {
        this.extension = extension.toLowerCase();
    }

    @Override
    public boolean accept(File file) {
        if (!file.canRead()) {
            return false;
        }
        if (file.isDirectory()) {
            return true;
        }
        return file.isFile() && file.getName().toLowerCase().endsWith(this.extension);
    }
}
