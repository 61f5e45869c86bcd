/*
 * Orders vessels alphabetically by trimmed call sign and pushes blank call signs toward the end.
 */
package ibc.mobile.agroformap.comparators;

import ibc.mobile.agroformap.models.AisVesselModel;

import java.util.Comparator;

// Clase CallSignComparator que implementa Comparator para comparar dos objetos AisVesselModel

public class CallSignComparator implements Comparator<AisVesselModel> {

    /**
     * Put in place of blank call signs. The comparison is case-sensitive, so lowercase call signs
     * still sort after this value.
     */
    public static final String LAST_WORD = "ZZZZZZZZZZZZZZ";

    @Override
    public int compare(AisVesselModel first, AisVesselModel second) {
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

        String nombre1 = (first.call_sign.trim().equals("") ? LAST_WORD : first.call_sign.trim());
        String nombre2 = (second.call_sign.trim().equals("") ? LAST_WORD : second.call_sign.trim());

        return nombre1.compareTo(nombre2);
    }

}
