/*
 * Lists one directory of an anonymous FTP mirror of map files, sorted by name, for a file browser.
 * The directory is BASE_DIRECTORY plus currentDirectory, a relative path that the broadcast
 * receiver extends or shortens when BROADCAST_FTP_LIST_SIGNAL arrives; every such signal then
 * marks the content changed so a new listing is loaded. The last listing is cached in ftpFiles and
 * redelivered when loading restarts.
 */
package ibc.mobile.agroformap.loaders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.loader.content.AsyncTaskLoader;

import ibc.mobile.agroformap.utils.FTPFileHolder;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPFile;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FtpListTaskLoader extends AsyncTaskLoader<List<FTPFileHolder>> {
    public static final String BROADCAST_FTP_LIST_SIGNAL = "ftpListChangeSignal";
    public static final String CURRENT_DIRECTORY = "currentDirectory";
    private static final String BASE_DIRECTORY = "pub/Mirrors/download.mapsforge.org/maps";
    /**
     * Orders holders by file name with the default locale's Collator, so ordering follows locale
     * rules rather than raw character codes.
     */
    public static final Comparator<FTPFileHolder> ALPHA_COMPARATOR = new Comparator<FTPFileHolder>() {
        private final Collator sCollator = Collator.getInstance();

        @Override
        public int compare(FTPFileHolder object1, FTPFileHolder object2) {
            return sCollator.compare(object1.getFTPFile().getName(), object2.getFTPFile().getName());
        }
    };

    List<FTPFileHolder> ftpFiles;
    private IntentFilter signalFilter;
    private FtpListBroadcastReceiver mObserver;
    /**
     * Empty means the base directory; each deeper level adds "/name", e.g. "/europe/germany".
     */
    private String currentDirectory ="";

    public FtpListTaskLoader(Context context) {
        super(context);

        signalFilter = new IntentFilter();
        signalFilter.addAction(BROADCAST_FTP_LIST_SIGNAL);
    }

    public String getCurrentDirectory(){
        synchronized (currentDirectory){
            return BASE_DIRECTORY+currentDirectory;
        }
    }

    @Override
    public List<FTPFileHolder> loadInBackground() {
        List<FTPFileHolder> fileList = new ArrayList<>();

        try {
            FTPClient client = new FTPClient();
            client.connect("ftp-stud.hs-esslingen.de");
            // connect sits outside this try, so disconnect runs only when the connection was made.
            try {
                client.login("anonymous","ftp4j");
                client.changeDirectory(BASE_DIRECTORY+currentDirectory);
                FTPFile files[] = client.list();
                for (FTPFile file:files){
                    // Entries named "world" are left out; each kept entry gets its full remote
                    // path, e.g. at "/europe" the file "germany.map" gets BASE_DIRECTORY +
                    // "/europe/germany.map".
                    if(!file.getName().equals("world"))
                        fileList.add(new FTPFileHolder(file,BASE_DIRECTORY+currentDirectory+"/"+file.getName()));
                }
            } finally {
                client.disconnect(true);
            }
        } catch (Exception e) {
            // Any failure is only logged: entries read before it are still returned, and a failed
            // connection gives an empty list.
            e.printStackTrace();
        }
        Collections.sort(fileList, ALPHA_COMPARATOR);
        return fileList;
    }

    @Override
    public void deliverResult(List<FTPFileHolder> data) {
        if (isReset() && data != null) {
            onReleaseResources(data);
        }

        List<FTPFileHolder> oldList = ftpFiles;
        ftpFiles = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        if (oldList != null) {
            onReleaseResources(oldList);
        }
    }

    @Override
    protected void onStartLoading() {
        if (ftpFiles != null) {
            deliverResult(ftpFiles);
        }

        if (mObserver == null) {
            mObserver = new FtpListBroadcastReceiver();
            getContext().registerReceiver(mObserver, signalFilter, Context.RECEIVER_NOT_EXPORTED);
        }

        if (takeContentChanged() || ftpFiles == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(List<FTPFileHolder> data) {
        super.onCanceled(data);
        onReleaseResources(data);
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        if (ftpFiles != null) {
            onReleaseResources(ftpFiles);
            ftpFiles = null;
        }

        if (mObserver != null) {
            getContext().unregisterReceiver(mObserver);
            mObserver = null;
        }
    }

    protected void onReleaseResources(List<FTPFileHolder> data) {
    }

    private class FtpListBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra(CURRENT_DIRECTORY)){
                String dirName = intent.getStringExtra(CURRENT_DIRECTORY);
                if(dirName.equals("..")) {
                    if (!currentDirectory.equals("")){
                    // ".." drops the last "/name" segment: "/europe/germany" becomes "/europe",
                    // and "/europe" becomes "" since its slash is at index 0; at "" nothing
                    // changes.
                    int foundIndex = currentDirectory.lastIndexOf("/");
                    if(foundIndex != -1)
                        currentDirectory = currentDirectory.substring(0,foundIndex);
                    }
                }
                else
                    currentDirectory = currentDirectory+"/"+dirName;
            }
            // Runs for every signal, with or without the extra, so a bare broadcast just reloads
            // the current directory.
            onContentChanged();
        }
    }
}
