/*
 * Accepts a file when an XML pull parser can be created and given an open stream on it. Any
 * exception, such as a missing or unreadable file, makes accept return false and sets the message
 * that getErrorMsg returns.
 */
package ibc.mobile.agroformap.filters;

import java.io.File;
import java.io.FileInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ValidKMLFile implements ValidFileFilter {
    String errormsg = "";

    @Override
    public boolean accept(File pathname) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            // Try-with-resources closes the stream before accept returns, whether setInput
            // succeeds or throws.
            try (FileInputStream fs = new FileInputStream(pathname)) {
                xpp.setInput(fs, null);
            }
        } catch (Exception e) {
            errormsg = "Archivo KML inválido!";
            return false;
        }
        return true;
    }

    @Override
    public String getErrorMsg() {
        return errormsg;
    }
}
