package it.sauronsoftware.ftp4j;

import java.util.Date;

/**
 * Stand-in for ftp4j's FTPFile (it.sauronsoftware.ftp4j, not served by any registry): one entry of
 * a listing, read from commons-net's FTPFile. Types as ftp4j numbers them.
 */
public class FTPFile {

    public static final int TYPE_FILE = 0;
    public static final int TYPE_DIRECTORY = 1;
    public static final int TYPE_LINK = 2;

    private final org.apache.commons.net.ftp.FTPFile file;

    FTPFile(org.apache.commons.net.ftp.FTPFile file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public int getType() {
        if (file.isDirectory()) {
            return TYPE_DIRECTORY;
        }
        return file.isSymbolicLink() ? TYPE_LINK : TYPE_FILE;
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
