/*
 * A confirmation dialog for downloading one map file. It reads the map name, size, status and path
 * from its arguments, and the status decides whether the Download button shows and what it says.
 * Pressing Download hands the name and path to a one-time WorkManager job that runs
 * DownloadWorker, then closes the dialog. The host activity must implement
 * OnMapfileDownloadListener, and its reference is kept only between attach and detach.
 */
package ibc.mobile.agroformap.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.workers.DownloadWorker;

public class MapfileDownloadDialogFragment extends DialogFragment {

	/**
	 * Argument key for the map name.
	 */
	private static final String MAPNAME = "mapName";

	/**
	 * Holds the host activity cast to the listener type. It is set in onAttach and cleared in
	 * onDetach, so it is null whenever the fragment is not attached.
	 */
	public OnMapfileDownloadListener mCallback;

	// The container Activity must implement this interface so the frag can
	// deliver messages
	public interface OnMapfileDownloadListener {
		/** Called when download needed */
		public void onMapfileDownloadInit();
	}

	/**
	 * The cast fails at attach time if the host does not implement the interface. The
	 * ClassCastException is then thrown again with the activity's toString in the message, so the
	 * failing host is named.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Make sure that the container activity has implemented the callback
		// interface. If not, it throws an exception
		try {
			mCallback = (OnMapfileDownloadListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnMapfileDownloadListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallback = null; // => avoid leaking
	}

	public static MapfileDownloadDialogFragment newInstance() {
		return new MapfileDownloadDialogFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dialog_mapfile_download,
				container);
		TextView mapNameView = view.findViewById(R.id.mapNameView);
		TextView mapSizeView = view.findViewById(R.id.mapSizeView);
		TextView msgDownloadView = (TextView) view
				.findViewById(R.id.msgDownloadView);
		Button cancelButton = view.findViewById(R.id.cancelButton);
		Button downloadButton = view.findViewById(R.id.downloadButton);

		// The window title is built as the app name, a dash and the downloading message, all read
		// from the activity's resources.
		getDialog()
				.getWindow()
				.setTitle(
						getActivity().getResources().getString(
								R.string.app_name)
								+ " - "
								+ getActivity().getResources().getString(
										R.string.msg_downloading));

		// Hide download button if already map or download working
		// (1 = already available, 2 = update possible, 4 = downloading)
		int mapStatus = getArguments().getInt("mapStatus");
		// Any other status leaves the Download button visible with its layout text. This includes
		// a missing "mapStatus" key, because getInt then returns 0.
		if (mapStatus == 1) {
			downloadButton.setVisibility(View.GONE);
			msgDownloadView.setText(getActivity().getResources().getString(
					R.string.msg_already_map));
		} else if (mapStatus == 2) {
			downloadButton.setText(getActivity().getResources().getString(
					R.string.button_update));
		} else if (mapStatus == 4) {
			downloadButton.setVisibility(View.GONE);
			msgDownloadView.setText(getActivity().getResources().getString(
					R.string.msg_downloading) +"...");
		}

		// The name and size are shown exactly as the caller passed them; the size is not formatted
		// here.
		mapNameView.setText(getArguments().getString(MAPNAME));
		mapSizeView.setText(getArguments().getString("mapSize"));

		cancelButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss(); // dismiss dialog
			}
		});

		downloadButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View view) {
				System.out.println("DOWNLOAD MAPNAME: "+getArguments().getString(MAPNAME));
				System.out.println("DOWNLOAD MAPPATH: "+getArguments().getString("mapPath"));
				System.out.println("DOWNLOAD MAPBASEPATH: "+getArguments().getString("mapBasePath"));
				// Enqueue the background download
                Data remoteMapsData = new Data.Builder()
                        .putString("filename", getArguments().getString(MAPNAME))
                        .putString("filepath", getArguments().getString("mapPath"))
                        .build();
                // The worker gets "filename" from the mapName argument and "filepath" from
                // mapPath. The mapBasePath argument is only printed above and is not passed on.
                OneTimeWorkRequest downloadWork = new OneTimeWorkRequest.Builder(DownloadWorker.class)
                        .setInputData(remoteMapsData)
                        .build();
                // The work is queued with WorkManager, not run in the dialog, so dismissing the
                // dialog right after does not stop the download.
                WorkManager.getInstance(requireContext())
                        .enqueue(downloadWork);
				dismiss(); // dismiss dialog
			}
		});

		return view;
	}

}
