package ibc.mobile.agroformap.comparators;

import ibc.mobile.agroformap.models.AisVesselModel;

import java.util.Comparator;

// Clase MmsiComparator que implementa Comparator para comparar dos objetos AisVesselModel

public class MmsiComparator implements Comparator<AisVesselModel> {

    @Override
    public int compare(AisVesselModel first, AisVesselModel second) {
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
        // A null first MMSI sorts after the other vessel (or equals another null one) and a null
        // second one before it; otherwise the natural order applies.
        if (first.mmsi == null) {
            return second.mmsi == null ? 0 : 1;
        }

        if (second.mmsi == null) {
            return -1;
        }

        return first.mmsi.compareTo(second.mmsi);
    }

}
