/*
 * Holds screen state that several observers share: a grid of string maps, a location, connection
 * and download flags, and downloaded text. Each value is exposed read-only as LiveData and changed
 * through a setter that posts the value, so setters may run on any thread and observers see the
 * change later on the main thread. moveItemInGrid reorders the current grid list in place and
 * reposts it.
 */
package ibc.mobile.agroformap.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import ibc.mobile.agroformap.models.LocationModel;

import java.util.HashMap;
import java.util.List;

public class DataViewModel extends ViewModel {
    private MutableLiveData<List<HashMap<String, String>>> gridData = new MutableLiveData<>();
    private MutableLiveData<LocationModel> locationData = new MutableLiveData<>(null);
    private MutableLiveData<Boolean> connState = new MutableLiveData<>(false);
    private MutableLiveData<Boolean> downloadedState = new MutableLiveData<>(false);
    private MutableLiveData<String> downloadedData = new MutableLiveData<>(null);

    public DataViewModel() {
        // trivial constructor
    }

    public LiveData<List<HashMap<String, String>>> getGridData() {
        return gridData;
    }

    public LiveData<LocationModel> getLocationData() {
        return locationData;
    }

    public LiveData<Boolean> getConnState() {
        return connState;
    }

    public LiveData<Boolean> getDownloadState() {
        return downloadedState;
    }

    public LiveData<String> getDownloadedData() {
        return downloadedData;
    }

    /**
     * postValue defers delivery, so a getter read right after this call can still return the old
     * value.
     */
    public void setDownloadedData(String data) {
        downloadedData.postValue(data);
    }

    public void setGridData(List<HashMap<String, String>> data) {
        gridData.postValue(data);
    }

    public void setLocationData(LocationModel data) {
        locationData.postValue(data);
    }

    public void setConnState(Boolean data) {
        connState.postValue(data);
    }

    public void setDownloadedState(Boolean data) {
        downloadedState.postValue(data);
    }

    /**
     * Requires the grid value to be set already. Index -1 on either side is treated as "no
     * position" and ignored. Example: src=1, dst=3 on [A,B,C,D] saves B, shifts C and D left, then
     * stores B at 3, giving [A,C,D,B]. If src equals dst, the else branch stores the same element
     * back.
     */
    public void moveItemInGrid(int src, int dst){
        if (src != -1 && dst != -1) { // Check for Postion idx
            List<HashMap<String, String>> tmpData = gridData.getValue();
            if (src < dst) {
                HashMap<String, String> tmp = tmpData.get(src);
                for (int i = src; i < dst; i++) {
                    tmpData.set(i, tmpData.get(i + 1));
                }
                tmpData.set(dst, tmp);
            } else {
                HashMap<String, String> tmp = tmpData.get(src);
                for (int i = src; i > dst; i--) {
                    tmpData.set(i, tmpData.get(i - 1));
                }
                tmpData.set(dst, tmp);
            }
            // The same list object is posted again after being changed in place, so observers get
            // their update from the repost rather than from a new list.
            gridData.postValue(tmpData);
        }
    }
}
