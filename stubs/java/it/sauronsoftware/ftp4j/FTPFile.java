package it.sauronsoftware.ftp4j;

import java.util.Date;

/**
 * Stand-in for ftp4j's FTPFile (it.sauronsoftware.ftp4j, not served by any registry): one entry of
 * a listing, read from commons-net's FTPFile. Types as ftp4j numbers them: 0 file, 1 folder, 2 link.
 */
public class FTPFile {

    private final org.apache.commons.net.ftp.FTPFile file;

    FTPFile(org.apache.commons.net.ftp.FTPFile file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public int getType() {
        if (file.isDirectory()) {
            return 1;
        }
        return file.isSymbolicLink() ? 2 : 0;
    }

    /** Size in bytes, -1 when the listing has none. */
    public long getSize() {
        return file.getSize();
    }

    /** Last change, or null when the listing has no date. */
    public Date getModifiedDate() {
        return file.getTimestamp() != null ? file.getTimestamp().getTime() : null;
    }
}
