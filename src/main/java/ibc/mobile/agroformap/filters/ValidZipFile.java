/*
 * Accepts a file when it opens by absolute path and can be wrapped in a ZipInputStream. No entry
 * is read, so a failure such as a missing or unreadable file returns false and sets the message.
 */
package ibc.mobile.agroformap.filters;

import java.io.File;
import java.io.FileInputStream;
import java.util.zip.ZipInputStream;

public class ValidZipFile implements ValidFileFilter {
	String errormsg = "";
	
	@Override
	public String getErrorMsg() {
		return errormsg;
	}

	@Override
	public boolean accept(File pathname) {
   		try {
   			FileInputStream fis = new FileInputStream(pathname.getAbsolutePath());
   			ZipInputStream zis = new ZipInputStream(fis);
   			zis.close();
   			fis.close();
   		} catch (Exception e) {
   			errormsg = "Archivo ZIP inválido!";
   			return false;
   		}
		return true;
	}
}
