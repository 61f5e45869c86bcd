package ibc.mobile.agroformap.comparators;

import ibc.mobile.agroformap.models.AisVesselModel;

import java.util.Comparator;

// Clase DistanceComparator que implementa Comparator para comparar dos objetos AisVesselModel
public class DistanceComparator implements Comparator<AisVesselModel> {

    /**
     * Ascending by distanceTo; a null or NaN first value sorts after the other vessel, or equals
     * another null or NaN one; a null second value sorts before it.
     */
    @Override
    public int compare(AisVesselModel first, AisVesselModel second) {
        // Primero validar que no estén Nan o nulos
        if (first.distanceTo != null) {
            if (first.distanceTo.isNaN()) {
                return (second.distanceTo == null || second.distanceTo.isNaN()) ? 0 : 1;
            }
        }
        else {
            return (second.distanceTo == null || second.distanceTo.isNaN()) ? 0 : 1;
        }

        // Validar el segundo punto
        if (second.distanceTo != null) {
            if (first.distanceTo.isNaN()) {
                return -1;
            }
        }
        else {
            return -1;
        }

        // Double.compareTo ranks NaN above every number, so a NaN second value also sorts last.
        return first.distanceTo.compareTo(second.distanceTo);
    }

}
