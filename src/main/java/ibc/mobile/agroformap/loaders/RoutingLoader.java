package ibc.mobile.agroformap.loaders;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.loader.content.AsyncTaskLoader;

import ibc.mobile.agroformap.routing.RoutingPoint;
import ibc.mobile.agroformap.services.LocationService;

import java.util.ArrayList;

/**
 * Returns the route points still ahead in LocationService, starting at the current route index.
 * When the service is set to favourites only, only favourite points are returned.
 */
public class RoutingLoader extends AsyncTaskLoader<ArrayList<RoutingPoint>>{
    public static final String BROADCAST_SIGNAL = "routingChangeSignal";

    private ArrayList<RoutingPoint> mData;
    private RoutingBroadcastReceiver mObserver;
    private LocationService mService;
    private boolean mBound = false;

    private IntentFilter signalFilter;

    public RoutingLoader(Context context){
        super(context);
        signalFilter = new IntentFilter();
        signalFilter.addAction(BROADCAST_SIGNAL);


        Intent intent = new Intent(context,LocationService.class);
        // Binding is asynchronous. Until onServiceConnected runs, loadInBackground returns an
        // empty list; the connection then asks for a reload.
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
            // A load that ran before the binding returned an empty list, so the points are
            // loaded again now.
            mBound = true;
            onContentChanged();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    @Override
    public ArrayList<RoutingPoint> loadInBackground() {
        ArrayList<RoutingPoint> result = new ArrayList<>();
        // When not bound or not routing, the result is empty.
        if (mBound && mService.isRouting()) {
            if (mService.isOnlyFav()){
                // Points before the route index are already passed, e.g. index 2 with 5 points
                // yields points 2, 3 and 4.
                for (int i = mService.getRouteIndex(); i < mService.getRoutingList().size(); i++){
                    RoutingPoint point = mService.getRoutingList().get(i);
                    if (point.isFavourite())
                        result.add(point);
                }
            }
            else{
                for (int i = mService.getRouteIndex(); i < mService.getRoutingList().size(); i++) {
                    RoutingPoint point = mService.getRoutingList().get(i);
                    result.add(point);
                }
            }
        }
        return result;
    }

    @Override
    public void deliverResult(ArrayList<RoutingPoint> data) {
        // After a reset, results are dropped rather than delivered.
        if (isReset()) {
            if (data != null) { onReleaseResources(data);}
            return;
        }

        // The previous list is kept until the new one has been handed over, and only then
        // released.
        ArrayList<RoutingPoint> oldPoints = mData;
        mData = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        if (oldPoints != null) {
            onReleaseResources(oldPoints);
        }
    }

    @Override
    public void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }

        if (mObserver == null) {
            mObserver = new RoutingBroadcastReceiver();
            // Not exported, so broadcasts from other apps do not reach this receiver. It is
            // registered only once per start/reset cycle.
            getContext().registerReceiver(mObserver, signalFilter, Context.RECEIVER_NOT_EXPORTED);
        }

        // Reloads if a change was signalled while stopped, or if nothing is cached yet.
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
    public void onCanceled(ArrayList<RoutingPoint> data) {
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

    private void onReleaseResources(ArrayList<RoutingPoint> data) {
        // For a simple List<> there is nothing to do.  For something
        // like a Cursor, we would close it here.
    }

    private class RoutingBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            onContentChanged();
        }
    }

    @Override
    public void onAbandon() {
        // Releases the service binding made in the constructor. onReset does not unbind it.
        getContext().unbindService(mConnection);
        super.onAbandon();
    }
}
