package ibc.mobile.agroformap;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

import ibc.mobile.agroformap.viewmodels.DataViewModel;

/**
 * The application is the owner of one app-wide ViewModelStore. Activities, fragments, the
 * location service and the workers get their DataViewModel through it, so they all share the
 * same instance.
 */
public class ITripApplication extends Application implements ViewModelStoreOwner {

    private final ViewModelStore viewModelStore = new ViewModelStore();

    private final ViewModelProvider.Factory viewModelFactory = new ViewModelProvider.Factory() {
        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            if (modelClass.isAssignableFrom(DataViewModel.class)) {
                return (T) new DataViewModel();
            }
            throw new IllegalArgumentException("Unknown ViewModel class: " + modelClass.getName());
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Every mapsforge MapView and bitmap needs the graphic factory, so it is made once here,
        // before any activity starts.
        AndroidGraphicFactory.createInstance(this);
        // The shared view model is created here, on the main thread. Workers ask for it from a
        // background thread, and the store is not thread safe, so they only ever find it.
        new ViewModelProvider(this, viewModelFactory).get(DataViewModel.class);
    }

    @NonNull
    @Override
    public ViewModelStore getViewModelStore() {
        return viewModelStore;
    }

    public ViewModelProvider.Factory getViewModelFactory() {
        return viewModelFactory;
    }
}
