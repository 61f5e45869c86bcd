/*
 * Assembles a KML document as text: points and line placemarks are collected in two lists, and
 * toString writes the XML header and a shared style, then every point, then every line, then the
 * closing tags, into a LineBuilder. The style id 'loggerdefault' declared in the header is the one
 * LinePlacemarkModel refers to through its styleUrl.
 */
package ibc.mobile.agroformap.kml;

import ibc.mobile.agroformap.utils.LineBuilder;

import java.util.ArrayList;
import java.util.List;

public class KmlModel {
    private List<PlacemarkModel> placemarks;
    private List<LinePlacemarkModel> placelines;
    private LineBuilder linebuilder;

    public KmlModel() {
        placemarks = new ArrayList<>();
        placelines = new ArrayList<>();
        linebuilder = new LineBuilder();
    }


    /**
     * Appends to whatever builder linebuilder holds now; toString replaces that builder first, so
     * lines added by calling this directly are not part of its output.
     */
    public void writeHeader() {
        linebuilder.addLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        linebuilder.addLine("<kml xmlns=\"http://earth.google.com/kml/2.2\">");
        linebuilder.addLine("<Document>");

        linebuilder.addLine("<Style id='loggerdefault'>");
            linebuilder.addLine("<IconStyle><color>FFFFCC00</color><colorMode>random</colorMode></IconStyle>");
            linebuilder.addLine("<LineStyle><color>ff0000ff</color><width>7</width></LineStyle>");
        linebuilder.addLine("</Style>");

    }


    public void writeFooter() {
        linebuilder.addLine("</Document>");
        linebuilder.addLine("</kml>");
    }

    public void addPlacemark(PlacemarkModel placemark) {
        placemarks.add(placemark);
    }

    public void addLinePlacemark(LinePlacemarkModel lplacemark) {
        placelines.add(lplacemark);
    }
    /**
     * Returns the live list, not a copy, so changes the caller makes to it show up in the next
     * toString.
     */
    public List<LinePlacemarkModel> getLinePlacemarks() {
        return placelines;
    }
    public List<PlacemarkModel> getPlacemarks() {
        return placemarks;
    }

    @Override
    public String toString() {
        // Output goes into a fresh builder of the instance's own, so each call gives the same
        // document: header, points, lines, then footer.
        linebuilder = new LineBuilder();
        writeHeader();
        for (PlacemarkModel pl: placemarks){
            linebuilder.append(pl.toString());
        }
        for (LinePlacemarkModel lpl: placelines){
            linebuilder.append(lpl.toString());
        }

        writeFooter();

        return linebuilder.toString();
    }
}
