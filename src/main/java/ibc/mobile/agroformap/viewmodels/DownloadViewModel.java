/*
 * Holds one download-finished flag that starts as false. Its setter uses setValue, so it must be
 * called on the main thread and observers are notified right away.
 */
package ibc.mobile.agroformap.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class DownloadViewModel extends ViewModel {
    private MutableLiveData<Boolean> downloadedState = new MutableLiveData<>(false);
    public DownloadViewModel() {
        // trivial constructor
    }

    public LiveData<Boolean> getDownloadState() {
        return downloadedState;
    }

    public void setDownloadedState(Boolean data) {
        downloadedState.setValue(data);
    }

}
