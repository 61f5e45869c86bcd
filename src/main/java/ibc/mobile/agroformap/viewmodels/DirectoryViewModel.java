/*
 * Lists the remote map files and zip files in a folder through a Retrofit service and remembers
 * that folder in private shared preferences. Each returned file is tagged against a local copy: 0
 * means no local file, 1 means the local copy is up to date, and 2 means the remote copy is newer
 * and not empty. Maps are checked in Documents/Maps and zips in Documents/Temp, which is created
 * if it is missing. Tagged lists are posted to their LiveData. Failed calls only print a line and
 * post nothing.
 */
package ibc.mobile.agroformap.viewmodels;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import ibc.mobile.agroformap.apis.AgroforRetrofitInstance;
import ibc.mobile.agroformap.pojo.RemoteDirectory;
import ibc.mobile.agroformap.pojo.RemoteFile;

import java.io.File;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DirectoryViewModel extends AndroidViewModel {
    private static final String PREFS_NAME = "RemotePreferences";
    private static final String FOLDER_NAME = "folder_name";
    private final MutableLiveData<List<RemoteFile>> mapFilesData = new MutableLiveData<>();
    private final MutableLiveData<List<RemoteFile>> zipFilesData = new MutableLiveData<>();
    /**
     * Has no initial value, so observers get nothing until setCleanedState is called.
     */
    private final MutableLiveData<Boolean> cleanedState = new MutableLiveData<>();

    public DirectoryViewModel(Application application) {
        super(application);
    }

    public String getCurrentFolder(){

        SharedPreferences mPrefs = this.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Returns "sample" when no folder has been stored yet.
        return mPrefs.getString(FOLDER_NAME, "sample");
    }

    public void setCurrentFolder(String folderName){
        SharedPreferences mPrefs = this.getApplication().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(FOLDER_NAME, folderName);
        // apply writes to disk asynchronously, but the in-memory value is already visible to
        // getCurrentFolder.
        editor.apply();
    }

    public void searchMapfiles(String folder) {

        // The folder is stored before the request, so it becomes current even if the call later
        // fails.
        setCurrentFolder(folder);

        AgroforRetrofitInstance.getApiService().listMaps(folder).enqueue(new Callback<RemoteDirectory>() {
            @Override
            public void onResponse(@NonNull Call<RemoteDirectory> call, @NonNull Response<RemoteDirectory> response) {
                // Retrofit returns a null body for unsuccessful HTTP responses, and in that case
                // nothing is posted.
                RemoteDirectory directory = response.body();
                if (directory != null) {

                    File localMapDirectory = new File(getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/Maps");

                    for(RemoteFile rf : directory.getRemoteFiles()) {
                        File localFile = new File(localMapDirectory, rf.getName());
                        if (localFile.exists()) {
                            Date localDateFile = new Date(localFile.lastModified());
                            // The remote modified value is read as milliseconds since the epoch,
                            // the same unit as File.lastModified, so the two dates can be compared
                            // directly.
                            Date remoteDateFile = new Date(rf.getModified());
                            int remoteFileSize = rf.getSize();

                            // Example: remote 2000 ms, local 1000 ms, size 500 gives state 2. The
                            // same dates with size 0, or equal times, give state 1. Only a remote
                            // file that is strictly newer and non-empty counts as an update.
                            if (remoteDateFile.compareTo(localDateFile) > 0 && rf.getSize() > 0) {
                                // Remote more recent than Local
                                rf.setState(2);
                            }else{
                                // Local file is up to date
                                rf.setState(1);
                            }
                        } else {
                            rf.setState(0);
                        }
                    }
                    // The RemoteFile objects from the response are changed in place and the same
                    // list is posted.
                    mapFilesData.postValue(directory.getRemoteFiles());
                }
            }

            @Override
            public void onFailure(@NonNull Call<RemoteDirectory> call, @NonNull Throwable t) {
                // Handle failure
                System.out.println("REMOTE FAILURE");
            }
        });
    }

    public void searchZipfiles(String folder) {
        setCurrentFolder(folder);
        AgroforRetrofitInstance.getApiService().listZips(folder).enqueue(new Callback<RemoteDirectory>() {
            @Override
            public void onResponse(@NonNull Call<RemoteDirectory> call, @NonNull Response<RemoteDirectory> response) {
                RemoteDirectory directory = response.body();
                if (directory != null) {

                    File localTempDirectory = new File(getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/Temp");
                    // The result of mkdirs is not checked. If the folder still does not exist,
                    // every file falls to state 0.
                    localTempDirectory.mkdirs();

                    for(RemoteFile rf : directory.getRemoteFiles()) {
                        File localFile = new File(localTempDirectory, rf.getName());
                        if (localFile.exists()) {
                            Date localDateFile = new Date(localFile.lastModified());
                            Date remoteDateFile = new Date(rf.getModified());
                            int remoteFileSize = rf.getSize();

                            // Uses the same rule as for map files: strictly newer and a positive
                            // size give state 2.
                            if (remoteDateFile.compareTo(localDateFile) > 0 && rf.getSize() > 0) {
                                // Remote more recent than Local
                                rf.setState(2);
                            }else{
                                // Local file is up to date
                                rf.setState(1);
                            }
                        } else {
                            rf.setState(0);
                        }
                    }

                    zipFilesData.postValue(directory.getRemoteFiles());
                }
            }

            @Override
            public void onFailure(@NonNull Call<RemoteDirectory> call, @NonNull Throwable t) {
                // Handle failure
                System.out.println("REMOTE FAILURE");
            }
        });
    }

    public LiveData<List<RemoteFile>> getMapFilesData() {
        return mapFilesData;
    }
    public void setMapFilesData(List<RemoteFile> data) {
        mapFilesData.postValue(data);
    }
    public LiveData<List<RemoteFile>> getZipFilesData() {
        return zipFilesData;
    }
    public void setZipFilesData(List<RemoteFile> data) {
        zipFilesData.postValue(data);
    }
    public LiveData<Boolean> getCleanedState() {
        return cleanedState;
    }

    public void setCleanedState(Boolean data) {
        cleanedState.postValue(data);
    }
}
