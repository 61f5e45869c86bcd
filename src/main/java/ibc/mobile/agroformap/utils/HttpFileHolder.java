package ibc.mobile.agroformap.utils;

import java.util.Date;

/**
 * One entry of a remote HTTP listing. type is 0 for a file and 1 for a folder; absPath is the
 * path on the server.
 */
public class HttpFileHolder {
    private String absPath;
    private String name;
    private int type;
    private Date modifiedDate;
    private long size;

    public HttpFileHolder(String absPath, String name, int type, Date modifiedDate, long size) {
        this.absPath = absPath;
        this.name = name;
        this.type = type;
        this.modifiedDate = modifiedDate;
        this.size = size;
    }

    public String getAbsPath() {
        return absPath;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public long getSize() {
        return size;
    }
}
