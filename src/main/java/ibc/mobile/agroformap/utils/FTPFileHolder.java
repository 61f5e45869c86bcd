/*
 * Keeps an ftp4j FTPFile together with an absolute path supplied by the caller; both can be
 * replaced through setters.
 */
package ibc.mobile.agroformap.utils;

import it.sauronsoftware.ftp4j.FTPFile;

public class FTPFileHolder {
    private String absPath;
    private FTPFile ftpFile;
    public FTPFileHolder(FTPFile ftpFile, String absPath) {
        this.absPath = absPath;
        this.ftpFile = ftpFile;
    }
	public String getAbsPath() {
		return absPath;
	}
	public void setAbsPath(String absPath) {
		this.absPath = absPath;
	}
	public FTPFile getFTPFile() {
		return ftpFile;
	}
	public void setFTPFile(FTPFile ftpFile) {
		this.ftpFile = ftpFile;
	}
}
