/*
 * Holds one track as an ordered list of points with a title, description and timestamp, and
 * renders it as a single KML Placemark whose LineString uses the document's 'loggerdefault' style.
 */
package ibc.mobile.agroformap.kml;

import ibc.mobile.agroformap.utils.LineBuilder;

import java.util.ArrayList;
import java.util.List;

public class LinePlacemarkModel {

    public String description;
    public String timestamp;
    public String title;
    public List<PlacemarkModel> points = new ArrayList<>();

    /**
     * Points keep insertion order, which is the order the line is drawn in.
     */
    public void addPoint(double latitude, double longitude){
        points.add(new PlacemarkModel(latitude,longitude));}
    public void addTitle(String title){
        this.title=title;
    }
    public void addDescription(String description){
        this.description = description;
    }
    public void addTimestamp(String timestamp){this.timestamp = timestamp;}

    @Override
    public String toString(){
        LineBuilder linebuilder = new LineBuilder();
        linebuilder.addLine("<Placemark>");
            // Fields are concatenated as they are, so an unset title, description or timestamp is
            // written as the text null.
            linebuilder.addLine( "<name>"+title+"</name>");
            linebuilder.addLine("<description><![CDATA["+description+"]]></description>");
            linebuilder.addLine( "<styleUrl>#loggerdefault</styleUrl>");
            linebuilder.addLine( "<TimeStamp>");
                linebuilder.addLine( "<when>"+timestamp+"</when>");
            linebuilder.addLine( "</TimeStamp>");
            linebuilder.addLine( "<LineString>");
                linebuilder.addLine( "<coordinates>");
                for (PlacemarkModel pl: points){
                    // KML expects longitude first: a point added as addPoint(48.1, 11.5) is
                    // written as "11.5,48.1 ", the trailing space separating the tuples.
                    linebuilder.append(pl.longitude+","+pl.latitude+" ");
                }
                linebuilder.addLine( "</coordinates>");
            linebuilder.addLine( "</LineString>");
        linebuilder.addLine( "</Placemark>");
        return linebuilder.toString();
    }
}
