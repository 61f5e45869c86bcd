package ibc.mobile.agroformap.kml;

import ibc.mobile.agroformap.utils.LineBuilder;

/**
 * One KML Point placemark. LinePlacemarkModel also uses it to carry the points of a line.
 */
public class PlacemarkModel {

    public double latitude;
    public double longitude;
    public String description;
    public String timestamp;
    public String title;

    public PlacemarkModel(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void addTitle(String title){
        this.title = title;
    }
    public void addDescription(String description){
        this.description = description;
    }
    public void addTimestamp(String timestamp){this.timestamp = timestamp;}

    @Override
    public String toString(){
        LineBuilder linebuilder = new LineBuilder();
        linebuilder.addLine("<Placemark>");
            linebuilder.addLine( "<name>"+title+"</name>");
            // CDATA keeps markup inside the description, such as a photo's img tag, from being
            // parsed as KML. A missing description is written empty.
            linebuilder.addLine("<description><![CDATA["+(description != null ? description : "")+"]]></description>");
            linebuilder.addLine( "<styleUrl>#loggerdefault</styleUrl>");
            // The KML import splits <when> at 'T' and needs both halves, so a point without a
            // timestamp gets no TimeStamp element at all.
            if (timestamp != null) {
                linebuilder.addLine( "<TimeStamp>");
                    linebuilder.addLine( "<when>"+timestamp+"</when>");
                linebuilder.addLine( "</TimeStamp>");
            }
            linebuilder.addLine( "<Point>");
                // KML coordinates are longitude first, e.g. "10.5,47.2".
                linebuilder.addLine( "<coordinates>"+longitude+","+latitude+"</coordinates>");
            linebuilder.addLine( "</Point>");
        linebuilder.addLine( "</Placemark>");
        return linebuilder.toString();
    }
}
