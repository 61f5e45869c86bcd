/*
 * Adds to FileFilter a message that callers can show after accept rejects a file.
 */
package ibc.mobile.agroformap.filters;

import java.io.FileFilter;

public interface ValidFileFilter extends FileFilter {
	public abstract String getErrorMsg();
}
