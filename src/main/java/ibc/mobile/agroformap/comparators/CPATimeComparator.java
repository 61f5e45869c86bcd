package ibc.mobile.agroformap.comparators;

import ibc.mobile.agroformap.models.AisVesselModel;

import java.util.Comparator;

// Clase CPATimeComparator que implementa Comparator para comparar dos objetos AisVesselModel

public class CPATimeComparator implements Comparator<AisVesselModel> {

    public static final Double LAST_WORD = 9.9999999999999E13;

    @Override
    public int compare(AisVesselModel first, AisVesselModel second) {
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

        // Ascending by cpaTime; a null or NaN first value sorts after the other vessel, or equals
        // another null or NaN one; a null second value sorts before it.
        if (first.cpaTime != null) {
            if (first.cpaTime.isNaN()) {
                return (second.cpaTime == null || second.cpaTime.isNaN()) ? 0 : 1;
            }
        }
        else {
            return (second.cpaTime == null || second.cpaTime.isNaN()) ? 0 : 1;
        }

        if (second.cpaTime != null) {
            if (first.cpaTime.isNaN()) {
                return -1;
            }
        }
        else {
            return -1;
        }

        // Double.compareTo ranks NaN above every number, so a NaN second value also sorts last.
        return first.cpaTime.compareTo(second.cpaTime);
    }

}
