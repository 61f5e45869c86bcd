package com.ekito.simpleKML.model;

import java.util.List;

/**
 * Stand-in for simpleKML's Document (com.ekito.simpleKML, not served by any registry): a KML Document
 * with the features (Folders, Placemarks, nested Documents) it holds, in file order.
 */
public class Document extends Feature {

    private final List<Feature> featureList;

    public Document(List<Feature> featureList) {
        this.featureList = featureList;
    }

    public List<Feature> getFeatureList() {
        return featureList;
    }
}
