/*
 * Shows the base map choices as radio buttons and keeps them in step with the activity-scoped
 * MapViewModel. When the view is built, the stored base map code checks the matching button, and
 * each later selection writes the new code back.
 */
package ibc.mobile.agroformap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.viewmodels.MapViewModel;

public class BaseLayersFragment extends Fragment {
    private MapViewModel mapViewModel;

    private RadioGroup baseLayerRadioGroup;


    public static BaseLayersFragment newInstance() {
        return new BaseLayersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so the map screen and this tab use the same view model instance.
        mapViewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base_layers, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        baseLayerRadioGroup = view.findViewById(R.id.baseLayerRadioGroup);

        // Base map codes: 0 = world, 1 = OSM, 2 = iTrip, 3 = Esri.
        int currentBaseMap = mapViewModel.getCurrentBaseMap();
        // The button is checked before the listener is attached, so restoring the stored choice
        // does not call the setters again. A code outside 0 to 3 leaves no button checked.
        if (currentBaseMap == 0) {
            baseLayerRadioGroup.check(R.id.layerWorldRadio);
        } else if (currentBaseMap == 1) {
            baseLayerRadioGroup.check(R.id.layerOsmRadio);
        } else if (currentBaseMap == 2) {
            baseLayerRadioGroup.check(R.id.layerITripRadio);
        } else if (currentBaseMap == 3) {
            baseLayerRadioGroup.check(R.id.layerEsriRadio);
        }

        baseLayerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the three online layers also update the last online map. Picking the world
                // layer (code 0) therefore keeps the previous online choice, for example 2 after
                // iTrip was chosen.
                if (checkedId == R.id.layerWorldRadio) {
                    mapViewModel.setCurrentBaseMap(0);
                } else if (checkedId == R.id.layerOsmRadio) {
                    mapViewModel.setCurrentBaseMap(1);
                    mapViewModel.setLastOnlineMap(1);
                } else if (checkedId == R.id.layerITripRadio) {
                    mapViewModel.setCurrentBaseMap(2);
                    mapViewModel.setLastOnlineMap(2);
                } else if (checkedId == R.id.layerEsriRadio) {
                    mapViewModel.setCurrentBaseMap(3);
                    mapViewModel.setLastOnlineMap(3);
                }
            }
        });
    }
}
