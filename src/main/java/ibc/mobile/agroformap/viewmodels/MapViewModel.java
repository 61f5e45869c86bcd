/*
 * Stores two map indices, the base map and the last online map, in a mapsforge PreferencesFacade
 * backed by private shared preferences. Both indices default to 1. It also holds a purge-cache
 * flag that starts as false. setLastOnlineMap first compares the new index with the stored one and
 * raises the flag if they differ, then saves the new index. Example: stored 1, setLastOnlineMap(2)
 * sets the flag to true and stores 2. The flag is only cleared when setPurgeCacheLiveData(false)
 * is called.
 */
package ibc.mobile.agroformap.viewmodels;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class MapViewModel extends AndroidViewModel {

    public static final String BASE_MAP =
            "base_map";
    private static final String LAST_DOWNLOAD_MAP =
            "last_download_map";
    private final Context mContext;
    private PreferencesFacade preferencesFacade;
    private MutableLiveData<Boolean> purgeCacheLiveData = new MutableLiveData<>(false);


    /**
     * @param application The application to derive the Context from.
     */
    public MapViewModel(Application application) {
        super(application);

        mContext = application;
        // The preferences file is named after the class's simple name, so saved values depend on
        // that name.
        preferencesFacade = new AndroidPreferences(
                application.getSharedPreferences(getClass().getSimpleName(), Context.MODE_PRIVATE));
    }

    public LiveData<Boolean> getPurgeCacheLiveData() {
        return purgeCacheLiveData;
    }

    public void setPurgeCacheLiveData(Boolean data) {
        // setValue must run on the main thread, and so must setLastOnlineMap, which can reach it.
        purgeCacheLiveData.setValue(data);
    }

    public void setLastOnlineMap(int map) {
        // Must come before putInt. Otherwise the stored value would already equal map and the flag
        // would never be raised.
        compareOnlineMaps(map);
        preferencesFacade.putInt(LAST_DOWNLOAD_MAP, map);
        preferencesFacade.save();
    }

    public int getLastOnlineMap() {
        return preferencesFacade.getInt(LAST_DOWNLOAD_MAP, 1);
    }

    public void compareOnlineMaps(int map){
        if(getLastOnlineMap() != map){
            setPurgeCacheLiveData(true);
        }
    }

    public int getCurrentBaseMap() {
        return preferencesFacade.getInt(BASE_MAP, 1);
    }

    public void setCurrentBaseMap(int map) {
        preferencesFacade.putInt(BASE_MAP, map);
        preferencesFacade.save();
    }

}
