/*
 * Browses zip files in a folder held by DirectoryViewModel and installs or removes them through
 * background work. The user edits the folder path and lists it with the keyboard action or the
 * refresh button, and the LiveData result replaces the RecyclerView contents. Tapping a row opens
 * a popup menu. Install empties Documents/Temp and enqueues a DownloadWorker for the file.
 * Uninstall deletes the file from Temp, marks the row's state as 0, and enqueues a
 * CleanFolderWorker for the TileStore folder. DataViewModel's download flag works as a one-shot
 * signal: when it turns true, the folder is listed again and the flag is reset to false.
 */
package ibc.mobile.agroformap.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import ibc.mobile.agroformap.adapters.RemoteZipsAdapter;
import ibc.mobile.agroformap.pojo.RemoteFile;
import ibc.mobile.agroformap.viewmodels.DataViewModel;
import ibc.mobile.agroformap.viewmodels.DirectoryViewModel;
import ibc.mobile.agroformap.workers.CleanFolderWorker;
import ibc.mobile.agroformap.workers.DownloadWorker;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class ZipsListFragment extends Fragment implements RemoteZipsAdapter.OnItemClickListener {

    private RecyclerView mRecyclerView;

    private RemoteZipsAdapter remoteZipsAdapter;

    private DataViewModel dataViewModel;

    private EditText folderView;

    private ImageButton refreshButton;

    private DirectoryViewModel directoryViewModel;

    public static ZipsListFragment newInstance() {
        return new ZipsListFragment();
    }

    public ZipsListFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ITripApplication application = (ITripApplication) requireActivity().getApplicationContext();
        // The ViewModel is scoped to the application object, so it outlives this activity and is
        // shared with any other code that fetches it the same way.
        dataViewModel = new ViewModelProvider(application, application.getViewModelFactory()).get(DataViewModel.class);

        // Activity-scoped, so the current folder is kept when this fragment's view is recreated
        // and is shared with other fragments of the same activity.
        directoryViewModel = new ViewModelProvider(requireActivity()).get(DirectoryViewModel.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zip_files_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = view.findViewById(R.id.zipsRecyclerView);
        // The adapter starts empty and is filled by the getZipFilesData observer below.
        remoteZipsAdapter = new RemoteZipsAdapter(getContext(), new ArrayList<>(), this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        mRecyclerView.setAdapter(remoteZipsAdapter);

        folderView = view.findViewById(R.id.folderEditText);
        refreshButton = view.findViewById(R.id.refreshButton);

        folderView.setText(directoryViewModel.getCurrentFolder());
        folderView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                directoryViewModel.searchZipfiles(folderView.getText().toString());
                ITripActivity.hideKeyboardFrom(getContext(), v);

                // Returning false reports the editor action as not consumed, so the default
                // handling still runs.
                return false;
            }
        });

        refreshButton.setOnClickListener(v -> {
            directoryViewModel.searchZipfiles(folderView.getText().toString());
            ITripActivity.hideKeyboardFrom(getContext(), v);
        });

        // Each emission clears the adapter and adds the whole new list, so rows are never merged.
        directoryViewModel.getZipFilesData().observe(getViewLifecycleOwner(), remoteFiles -> {
            remoteZipsAdapter.clear();
            remoteZipsAdapter.addAll(remoteFiles);
            remoteZipsAdapter.notifyDataSetChanged();
        });

        // After it reacts, the flag is set back to false. That new false value reaches this
        // observer too but does nothing, so each true is handled once.
        dataViewModel.getDownloadState().observe(getViewLifecycleOwner(), downloaded -> {
            if(downloaded){
                directoryViewModel.searchZipfiles(directoryViewModel.getCurrentFolder());
                dataViewModel.setDownloadedState(false);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The folder is listed again on every resume, picking up any change made to the
        // ViewModel's current folder while this fragment was away.
        folderView.setText(directoryViewModel.getCurrentFolder());
        directoryViewModel.searchZipfiles(folderView.getText().toString());
    }

    /** Lists the current folder again. */
    public void refreshDataSet() {
        directoryViewModel.searchZipfiles(directoryViewModel.getCurrentFolder());
    }

    @Override
    public void onItemClick(View view, int position) {
        showPopupMenu(view, position);
    }

    private void showPopupMenu(View anchorView, int position) {
        PopupMenu popupMenu = new PopupMenu(requireContext(), anchorView);
        popupMenu.getMenuInflater().inflate(R.menu.remote_file_item_menu, popupMenu.getMenu());
        popupMenu.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);

        // The position indexes the adapter's current list, which the observer may replace while
        // the menu is open.
        RemoteFile file = remoteZipsAdapter.getZipFileList().get(position);

        // A file in state 0 is offered only the install action.
        if(file.getState().equals(0)){
            MenuItem menuItem = popupMenu.getMenu().findItem(R.id.action_uninstall_file);
            if (menuItem != null)  {menuItem.setVisible(false);}
        }

        // The position is captured when the menu is built and used when an item is clicked.
        popupMenu.setOnMenuItemClickListener(item -> {

            if(item.getItemId() == R.id.action_install_file){
                installMap(position);
                return true;
            }
            else if(item.getItemId() == R.id.action_uninstall_file){
                uninstallMap(position);
                return true;
            }
            return false;
        });

        popupMenu.show();
    }

    private void installMap(int position){

        try {
            RemoteFile file = remoteZipsAdapter.getZipFileList().get(position);

            // Every install first empties Documents/Temp, which is created first if it is missing.
            File desFolder = new File(requireContext().getExternalFilesDir( Environment.DIRECTORY_DOCUMENTS) + "/Temp");

            // mkdirs does nothing if the folder already exists. If cleanDirectory fails, the
            // exception is caught below and no download is enqueued.
            desFolder.mkdirs();
            FileUtils.cleanDirectory(desFolder);

            Data inputData = new Data.Builder()
                    .putString("destPath", desFolder.getAbsolutePath())
                    .putString("fileName", file.getName())
                    .putString("filePath", directoryViewModel.getCurrentFolder() + "/" + file.getName())
                    .build();

            OneTimeWorkRequest downloadRequest = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                    .setInputData(inputData)
                    .build();

            WorkManager.getInstance(requireContext()).enqueue(downloadRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void uninstallMap(int position){
        RemoteFile file = remoteZipsAdapter.getZipFileList().get(position);

        try {
            // Obtén la carpeta donde esta el archivo.
            File directory = requireActivity().getExternalFilesDir( Environment.DIRECTORY_DOCUMENTS + "/Temp" );
            File fileToDelete = new File(directory.getAbsolutePath() + "/" + file.getName());
            if (fileToDelete.exists()) {
                if (fileToDelete.delete()) {

                    // Setting state 0 hides the uninstall action the next time this row's menu
                    // opens.
                    remoteZipsAdapter.getZipFileList().get(position).setState(0);

                    remoteZipsAdapter.notifyDataSetChanged();

                    // This fires the download-state observer in onViewCreated, which lists the
                    // folder again and resets the flag.
                    dataViewModel.setDownloadedState(true);

                    Data inputData = new Data.Builder()
                            .putString("folderPath", requireActivity().getExternalFilesDir( Environment.DIRECTORY_DOCUMENTS) + "/TileStore")
                            .build();

                    OneTimeWorkRequest downloadRequest = new OneTimeWorkRequest.Builder(CleanFolderWorker.class)
                            .setInputData(inputData)
                            .build();

                    WorkManager.getInstance(requireContext()).enqueue(downloadRequest);

                }

            }
        } catch (SecurityException e) {
            // A failed deletion is only printed, so the row's state and the list stay unchanged.
            System.out.println("Permisos insuficientes para borrar el archivo: " + e.getMessage());
        } catch (Exception e) {
            System.out.println("Ocurrió un error inesperado: " + e.getMessage());
        }
    }
}
