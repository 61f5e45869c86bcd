/*
 * Loads the AIS vessels known to the bound LocationService for display, leaving out the entry for
 * the device's own MMSI. The constructor binds to the service; once bound, the connection
 * broadcasts BROADCAST_SIGNAL, and the receiver registered in onStartLoading turns that into
 * onContentChanged so a fresh load runs. Results are cached in mData and redelivered when loading
 * restarts, and the binding is released in onAbandon.
 */
package ibc.mobile.agroformap.loaders;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.loader.content.AsyncTaskLoader;

import ibc.mobile.agroformap.models.AisVesselModel;
import ibc.mobile.agroformap.services.LocationService;

import java.util.ArrayList;
import java.util.Map;

public class AisLoader extends AsyncTaskLoader<ArrayList<AisVesselModel>>{
    public static final String BROADCAST_SIGNAL = "dataChangeSignal";

    private ArrayList<AisVesselModel> mData;
    private AisBroadcastReceiver mObserver;
    private LocationService mService;
    private boolean mBound = false;

    private IntentFilter signalFilter;

    public AisLoader(Context context){
        super(context);
        signalFilter = new IntentFilter();
        signalFilter.addAction(BROADCAST_SIGNAL);


        Intent intent = new Intent(context,LocationService.class);
        // Binding completes later, so a load that runs before onServiceConnected sees mBound false
        // and returns an empty list. mConnection is already set here because field initializers
        // run before the constructor body.
        getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to LocationService, cast the IBinder and get the LocationService instance
            LocationService.LocalBinder binder = (LocationService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;

            // This loader's receiver, registered in onStartLoading, turns the signal into a reload
            // now that the service is available.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_SIGNAL);
            getContext().sendBroadcast(intent);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    public ArrayList<AisVesselModel> loadInBackground() {
        ArrayList<AisVesselModel> result = new ArrayList<>();
        // An unbound service or a null map gives an empty list rather than an error.
        if (mBound && mService.getAisMap() != null) {
            for (Map.Entry<Integer, AisVesselModel> me : mService.getAisMap().entrySet()) {
                // Entries whose key equals LocationService.getMmsi() are skipped; the rest are
                // added in the map's iteration order, sharing the same model objects.
                if(!me.getKey().equals(LocationService.getMmsi())){
                    AisVesselModel model = me.getValue();
                    result.add(model);
                }
            }
        }
        return result;
    }

    @Override
    public void deliverResult(ArrayList<AisVesselModel> data) {
        if (isReset()) {
            if (data != null) { onReleaseResources(data);}
            return;
        }

        // The new list is stored before delivery so a later onStartLoading can redeliver it; the
        // previous one is released only after the new one is handed over.
        ArrayList<AisVesselModel> oldVessels = mData;
        mData = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        if (oldVessels != null) {
            onReleaseResources(oldVessels);
        }
    }

    @Override
    public void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }

        if (mObserver == null) {
            mObserver = new AisBroadcastReceiver();
            getContext().registerReceiver(mObserver, signalFilter, Context.RECEIVER_NOT_EXPORTED);
        }

        // takeContentChanged also clears the flag set by onContentChanged while the loader was
        // stopped, so a signal received then triggers one load here.
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    public void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(ArrayList<AisVesselModel> data) {
        super.onCanceled(data);

        // At this point we can release the resources associated with 'data'
        // if needed.
        onReleaseResources(data);
    }

    @Override
    public void onReset() {
        onStopLoading();

        if (mData != null) {
            onReleaseResources(mData);
            mData = null;
        }

        if (mObserver != null) {
            getContext().unregisterReceiver(mObserver);
            mObserver = null;
        }
    }

    private void onReleaseResources(ArrayList<AisVesselModel> data) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }

    private class AisBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            onContentChanged();
        }
    }

    @Override
    public void onAbandon() {
        // This is where the service binding is released; onReset leaves it in place.
        getContext().unbindService(mConnection);
        super.onAbandon();
    }
}
