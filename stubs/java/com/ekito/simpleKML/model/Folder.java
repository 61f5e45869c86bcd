package com.ekito.simpleKML.model;

import java.util.List;

/**
 * Stand-in for simpleKML's Folder (com.ekito.simpleKML, not served by any registry): a KML Folder
 * with the features (Folders, Placemarks, nested Documents) it holds, in file order.
 */
public class Folder extends Feature {

    private final List<Feature> featureList;

    public Folder(List<Feature> featureList) {
        this.featureList = featureList;
    }

    public List<Feature> getFeatureList() {
        return featureList;
    }
}
