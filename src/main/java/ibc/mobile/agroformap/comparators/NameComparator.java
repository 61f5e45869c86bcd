/*
 * Orders vessels alphabetically by trimmed name and pushes blank names toward the end.
 */
package ibc.mobile.agroformap.comparators;

import ibc.mobile.agroformap.models.AisVesselModel;

import java.util.Comparator;

// Clase NameComparator que implementa Comparator para comparar dos objetos AisVesselModel

public class NameComparator implements Comparator<AisVesselModel> {

    /**
     * Put in place of blank names. The comparison is case-sensitive, so lowercase names still sort
     * after this value.
     */
    public static final String LAST_WORD = "ZZZZZZZZZZZZZZ";

    @Override
    public int compare(AisVesselModel first, AisVesselModel second) {
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

        String nombre1 = (first.vessel_name.trim().equals("") ? LAST_WORD : first.vessel_name.trim());
        String nombre2 = (second.vessel_name.trim().equals("") ? LAST_WORD : second.vessel_name.trim());

        return nombre1.compareTo(nombre2);
    }

}
