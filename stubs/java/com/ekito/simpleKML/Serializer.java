/*
 * Parses a KML stream with the platform DOM parser into the model classes. The parse recurses:
 * read keeps the first recognised feature under the root, and readFeature dispatches on each
 * element's local name. Documents and Folders recurse through readFeatures, while Placemarks
 * gather name, description, TimeStamp and Point or LineString coordinates. Any other element is
 * skipped.
 */
package com.ekito.simpleKML;

import com.ekito.simpleKML.model.Coordinate;
import com.ekito.simpleKML.model.Coordinates;
import com.ekito.simpleKML.model.Document;
import com.ekito.simpleKML.model.Feature;
import com.ekito.simpleKML.model.Folder;
import com.ekito.simpleKML.model.Geometry;
import com.ekito.simpleKML.model.Kml;
import com.ekito.simpleKML.model.LineString;
import com.ekito.simpleKML.model.Placemark;
import com.ekito.simpleKML.model.Point;
import com.ekito.simpleKML.model.TimeStamp;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for simpleKML's Serializer (com.ekito.simpleKML, not served by any registry): reads a
 * KML 2.2 file with the platform DOM parser. Only what ITripActivity's KmlLoader walks is read:
 * Document and Folder features, Placemarks with name, description, TimeStamp when, and Point and
 * LineString geometries. Other elements are skipped; element names are matched without namespace.
 */
public class Serializer {

    public Kml read(InputStream input) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(input).getDocumentElement();
        // The root kml element holds at most one feature.
        for (Element child : children(root)) {
            Feature feature = readFeature(child);
            if (feature != null) {
                return new Kml(feature);
            }
        }
        return new Kml(null);
    }

    private Feature readFeature(Element element) {
        switch (element.getLocalName()) {
            case "Document":
                return new Document(readFeatures(element));
            case "Folder":
                return new Folder(readFeatures(element));
            case "Placemark":
                return readPlacemark(element);
            default:
                return null;
        }
    }

    private List<Feature> readFeatures(Element container) {
        List<Feature> features = new ArrayList<>();
        for (Element child : children(container)) {
            Feature feature = readFeature(child);
            if (feature != null) {
                features.add(feature);
            }
        }
        return features;
    }

    private Placemark readPlacemark(Element element) {
        String name = null;
        String description = null;
        TimeStamp timeStamp = null;
        List<Geometry> geometries = new ArrayList<>();
        for (Element child : children(element)) {
            switch (child.getLocalName()) {
                case "name":
                    name = child.getTextContent().trim();
                    break;
                case "description":
                    description = child.getTextContent().trim();
                    break;
                case "TimeStamp":
                    Element when = firstChild(child, "when");
                    timeStamp = new TimeStamp(when != null ? when.getTextContent().trim() : "");
                    break;
                case "Point":
                    List<Coordinate> pointCoordinates = readCoordinates(child);
                    geometries.add(new Point(pointCoordinates.isEmpty() ? null : pointCoordinates.get(0)));
                    break;
                case "LineString":
                    geometries.add(new LineString(new Coordinates(readCoordinates(child))));
                    break;
                default:
                    break;
            }
        }
        return new Placemark(name, description, timeStamp, geometries);
    }

    /** The tuples "lon,lat[,alt]" of the geometry's coordinates element, separated by white space. */
    private List<Coordinate> readCoordinates(Element geometry) {
        List<Coordinate> coordinates = new ArrayList<>();
        Element element = firstChild(geometry, "coordinates");
        if (element == null) {
            return coordinates;
        }
        // Tuples with fewer than two values are dropped and any altitude is discarded; a
        // non-numeric value throws NumberFormatException out of read.
        for (String tuple : element.getTextContent().trim().split("\\s+")) {
            String[] values = tuple.split(",");
            if (values.length >= 2) {
                coordinates.add(new Coordinate(Double.parseDouble(values[0]), Double.parseDouble(values[1])));
            }
        }
        return coordinates;
    }

    private Element firstChild(Element parent, String localName) {
        for (Element child : children(parent)) {
            if (localName.equals(child.getLocalName())) {
                return child;
            }
        }
        return null;
    }

    private List<Element> children(Element parent) {
        List<Element> elements = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                elements.add((Element) nodes.item(i));
            }
        }
        return elements;
    }
}
