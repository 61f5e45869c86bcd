/*
 * Lists the map files that the shared directory view model finds in a remote folder, and lets the
 * user install or uninstall each one from a popup menu. The folder box, the refresh button,
 * onResume and refreshDataSet all ask that view model to search a folder. Its live list is then
 * copied wholesale into the adapter. Install hands the download to WorkManager, and uninstall
 * deletes the local copy. The data view model's download flag links the two: when it turns true,
 * the observer relists the current folder and clears the flag.
 */
package ibc.mobile.agroformap.fragments;

import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import ibc.mobile.agroformap.ITripActivity;
import ibc.mobile.agroformap.ITripApplication;
import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.adapters.RemoteMapfilesAdapter;
import ibc.mobile.agroformap.pojo.RemoteFile;
import ibc.mobile.agroformap.viewmodels.DataViewModel;
import ibc.mobile.agroformap.viewmodels.DirectoryViewModel;
import ibc.mobile.agroformap.workers.DownloadWorker;

import java.io.File;
import java.util.ArrayList;

public class MapFilesListFragment extends Fragment implements RemoteMapfilesAdapter.OnItemClickListener {

    private RecyclerView mRecyclerView;
    private RemoteMapfilesAdapter remoteMapfilesAdapter;
    private DataViewModel dataViewModel;
    private DirectoryViewModel directoryViewModel;
    private EditText folderView;
    private ImageButton refreshButton;

    public MapFilesListFragment() {
    }

    public static MapFilesListFragment newInstance() {
        return new MapFilesListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The data view model is scoped to the application object, so other screens share it; the
        // directory view model is scoped to the hosting activity.
        ITripApplication app = (ITripApplication) requireActivity().getApplicationContext();
        this.dataViewModel = new ViewModelProvider(
                app, app.getViewModelFactory()).get(DataViewModel.class);

        this.directoryViewModel = new ViewModelProvider(requireActivity()).get(DirectoryViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map_files_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.mapfilesRecyclerView);
        // The adapter starts empty and is filled only by the map-file observer below.
        remoteMapfilesAdapter = new RemoteMapfilesAdapter(this.getContext(), new ArrayList<>(), this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        mRecyclerView.setAdapter(remoteMapfilesAdapter);

        folderView = view.findViewById(R.id.folderEditText);
        refreshButton = view.findViewById(R.id.refreshButton);

        this.folderView.setText(this.directoryViewModel.getCurrentFolder());
        this.folderView.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
                // This runs for every editor action, whatever its actionId; returning false lets
                // the default handling go on as well.
                MapFilesListFragment.this.directoryViewModel.searchMapfiles(MapFilesListFragment.this.folderView.getText().toString());
                ITripActivity.hideKeyboardFrom(getContext(), v);
                return false;
            }
        });
        this.refreshButton.setOnClickListener(v -> {
            MapFilesListFragment.this.directoryViewModel.searchMapfiles(MapFilesListFragment.this.folderView.getText().toString());
            ITripActivity.hideKeyboardFrom(getContext(), v);
        });

        // The observer is tied to the view lifecycle, so it stops with the view; each update
        // replaces the whole list, hence the full data-set notification.
        this.directoryViewModel.getMapFilesData().observe(getViewLifecycleOwner(), mapfiles -> {
            remoteMapfilesAdapter.clear();
            remoteMapfilesAdapter.addAll(mapfiles);
            remoteMapfilesAdapter.notifyDataSetChanged();
        });

        this.dataViewModel.getDownloadState().observe(getViewLifecycleOwner(), state -> {
            // The flag is set back to false after relisting, so a re-delivered true value does not
            // trigger another search when a new view observes again.
            if (state) {
                MapFilesListFragment.this.directoryViewModel.searchMapfiles(MapFilesListFragment.this.directoryViewModel.getCurrentFolder());
                this.dataViewModel.setDownloadedState(false);
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // The box is overwritten with the view model's folder, so any text the user typed but did
        // not submit is lost on resume.
        this.folderView.setText(this.directoryViewModel.getCurrentFolder());
        this.directoryViewModel.searchMapfiles(this.folderView.getText().toString());
    }

    /** Lists the current folder again. */
    public void refreshDataSet() {
        // Uses the view model's folder, not the text in the box.
        this.directoryViewModel.searchMapfiles(this.directoryViewModel.getCurrentFolder());
    }

    @Override
    public void onItemClick(View view, int position) {
        showPopupMenu(view, position);
    }

    private void showPopupMenu(View view, int position) {
        // The position is captured here and read again when a menu item is picked, so it refers to
        // the adapter list as it was at click time.
        PopupMenu popupMenu = new PopupMenu(requireContext(), view);
        popupMenu.getMenuInflater().inflate(R.menu.remote_file_item_menu, popupMenu.getMenu());

        // Set the gravity of the popup menu
        popupMenu.setGravity(android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.BOTTOM);

        // Si el fichero no esta instalado ocultarle la opcion de desinstalar
        if (this.remoteMapfilesAdapter.getMapfileList().get(position).getState().equals(0)) {
            MenuItem menuItem = popupMenu.getMenu().findItem(R.id.action_uninstall_file);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        }

        // Returning true marks the item as handled; any other item falls through to false.
        popupMenu.setOnMenuItemClickListener(item -> {
            int menuId = item.getItemId();

            if (menuId == R.id.action_install_file) {
                installMap(position);
                return true;
            } else if (menuId == R.id.action_uninstall_file) {
                uninstallMap(position);
                return true;
            }

            return false;
        });

        popupMenu.show();
    }

    private void installMap(int position) {
        // For example, folder "maps/x" and file "a.map" give filePath "maps/x/a.map"; destPath is
        // the app's Documents directory plus "/Maps".
        RemoteFile rFile = this.remoteMapfilesAdapter.getMapfileList().get(position);

        System.out.println("DOWNLOAD INFO | FILENAME: " + rFile.getName() + " | FILEPATH: " + this.directoryViewModel.getCurrentFolder() + "/" + rFile.getName());

        Data inputData = new Data.Builder()
                .putString("destPath", requireContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + "/Maps")
                .putString("fileName", rFile.getName())
                .putString("filePath", this.directoryViewModel.getCurrentFolder() + "/" + rFile.getName())
                .build();

        // The work runs asynchronously; this method does not change the item's state or the list.
        OneTimeWorkRequest downloadWorkRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                .setInputData(inputData)
                .build();

        WorkManager.getInstance(requireContext()).enqueue(downloadWorkRequest);
    }

    private void uninstallMap(int position) {
        RemoteFile rFile = this.remoteMapfilesAdapter.getMapfileList().get(position);

        try {
            // Resolves to the same Documents/Maps directory that installMap uses as its download
            // destination.
            File mapDirectory = requireActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/Maps");
            File mapFile = new File(mapDirectory.getAbsolutePath() + "/" + rFile.getName());

            if (mapFile.exists()) {
                // Only a successful delete marks the item uninstalled and raises the download
                // flag, which makes the observer relist the folder; a missing file or a failed
                // delete changes nothing.
                if (mapFile.delete()) {
                    // Poner el estado a borrado para que se cambie el icono y se muestre la opcion de installar
                    this.remoteMapfilesAdapter.getMapfileList().get(position).setState(0);
                    this.remoteMapfilesAdapter.notifyDataSetChanged();
                    this.dataViewModel.setDownloadedState(true);
                }
            }
        } catch (SecurityException e) {
            // Errors are only printed; the list and the item state stay as they were.
            System.out.println("Permisos insuficientes para borrar el archivo: " + e.getMessage());
        } catch (Exception e) {
            System.out.println("Ocurrió un error inesperado: " + e.getMessage());
        }

    }

}
