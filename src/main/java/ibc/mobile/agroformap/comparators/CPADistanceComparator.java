package ibc.mobile.agroformap.comparators;

import ibc.mobile.agroformap.models.AisVesselModel;

import java.util.Comparator;

// Clase CPADistanceComparator que implementa Comparator para comparar dos objetos AisVesselModel

public class CPADistanceComparator implements Comparator<AisVesselModel> {

    @Override
    public int compare(AisVesselModel first, AisVesselModel second) {
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

        // Ascending by cpaDistance; a null or NaN first value sorts after the other vessel, or equals
        // another null or NaN one; a null second value sorts before it.
        if (first.cpaDistance != null) {
            if (first.cpaDistance.isNaN()) {
                return (second.cpaDistance == null || second.cpaDistance.isNaN()) ? 0 : 1;
            }
        }
        else {
            return (second.cpaDistance == null || second.cpaDistance.isNaN()) ? 0 : 1;
        }

        if (second.cpaDistance != null) {
            if (first.cpaDistance.isNaN()) {
                return -1;
            }
        }
        else {
            return -1;
        }

        // Double.compareTo ranks NaN above every number, so a NaN second value also sorts last.
        return first.cpaDistance.compareTo(second.cpaDistance);
    }

}
