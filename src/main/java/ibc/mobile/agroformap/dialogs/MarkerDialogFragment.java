/*
 * A bottom-anchored dialog for adding or editing one waypoint stored behind
 * IbcProvider.WAYPOINT_URI. An "_id" argument above zero selects edit mode: the row is loaded, and
 * its distance and bearing from the caller's position are recomputed. Otherwise the position
 * passed in the arguments fills the fields for a new point. Save, delete, navigation, photo and
 * share actions go back to the host through OnMarkerDialogListener. The photo name is kept in
 * currImageName; when editing, setImageFile writes it to the row at once, while for a new point it
 * waits for savePoi.
 */
package ibc.mobile.agroformap.dialogs;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.database.IbcProvider;
import ibc.mobile.agroformap.services.LocationService;
import ibc.mobile.agroformap.utils.Constants;
import ibc.mobile.agroformap.utils.FormatUtils;
import ibc.mobile.agroformap.utils.LatLonFormat;
import ibc.mobile.agroformap.utils.MapUtils;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The host activity must implement OnMarkerDialogListener. The fragment reads its arguments in
 * onCreateView, so newInstance callers must set the arguments before the dialog is shown.
 */
public class MarkerDialogFragment extends DialogFragment {

	/**
	 * These are argument keys. MY_LATITUDE and MY_LONGITUDE hold the caller's fix, DISTANCE and
	 * BEARING are ready-made strings for argument positions, and CURR_ID is the id of the waypoint
	 * currently being navigated.
	 */
	public static final String MY_LATITUDE = "myLatitude"; // my current lat
	public static final String MY_LONGITUDE = "myLongitude"; // my current lon
	public static final String DISTANCE = "distance";
	public static final String BEARING = "bearing";
	public static final String MEASURE_UNIT = "measureunit";
	public static final String CURR_ID = "currId";

	private OnMarkerDialogListener mCallback;

	/**
	 * Database id of the edited waypoint, read from "_id" in onCreateView. Zero or less means a
	 * new point, and the save, delete and setImageFile branches all test it.
	 */
	private Integer poiId = 0;
	/**
	 * Photo base name without the ".jpg" extension; the file itself lives in
	 * Constants.PICTURES_FOLDER. Null means no photo has been chosen.
	 */
	private String currImageName = null;

	private TextView positionView;
	private EditText latitudeView;
	private EditText longitudeView;
	private EditText nameView;
	private EditText notesView;

	private ImageButton navStartButton;
	private ImageButton navStopButton;
	private ImageButton markPhotoButton;
	private ImageButton sharePointButton;
	private ImageView photoPreView;

	private Button saveButton;
	private Button cancelButton;
	private Button deleteButton;

	/**
	 * Binds the host as the listener. If the host does not implement it, the ClassCastException is
	 * thrown again with the activity named.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Make sure that the container activity has implemented the callback
		// interface. If not, it throws an exception
		try {
			mCallback = (OnMarkerDialogListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnAisWifiConnectListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallback = null; // => avoid leaking
	}

	public static MarkerDialogFragment newInstance() {
		return new MarkerDialogFragment();
	}

	/**
	 * The host is told about every dismissal, whether from Save, Cancel, Delete or a tap outside
	 * the dialog. The null check covers a dismiss that arrives after onDetach.
	 */
	@Override
	public void onDismiss(final DialogInterface dialog) {
		try {
			dismiss();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (mCallback != null) {
			mCallback.onMarkerDialogDismiss();
		}
	}

	/**
	 * Fills the fields from the arguments first and then, in edit mode, overwrites them from the
	 * database row. This order means stored values win over any position passed in.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		System.out.println("ONCREATEVIEW MARKER DIALOG");
		// Get db id
		poiId = getArguments().getInt("_id");
		// Inflate layout associating it to the fragment
		final View view = inflater.inflate(R.layout.fragment_dialog_marker,
				container);

		// Set all graphics
		positionView = view.findViewById(R.id.positionView);
		latitudeView = view.findViewById(R.id.latitudeView);
		longitudeView = view.findViewById(R.id.longitudeView);
		nameView = view.findViewById(R.id.nameView);
		notesView = view.findViewById(R.id.notesView);
		navStartButton = view.findViewById(R.id.markNavStartButton);
		navStopButton = view.findViewById(R.id.markNavStopButton);
		markPhotoButton = view.findViewById(R.id.markPhotoButton);
		sharePointButton = view.findViewById(R.id.sharePointButton);
		// Sharing needs a stored row, so the button is enabled only after a row has loaded in edit
		// mode.
		sharePointButton.setEnabled(false);
		photoPreView = view.findViewById(R.id.photoPreView);
		saveButton = view.findViewById(R.id.saveButton);
		cancelButton = view.findViewById(R.id.cancelButton);
		deleteButton = view.findViewById(R.id.deleteButton);	

		// Position passed in the arguments
		if (getArguments().containsKey("latitude")
				&& getArguments().containsKey("longitude")) {
			// The summary reads latitude and hemisphere, longitude and hemisphere, distance, and
			// bearing, separated by " | ". Distance and bearing come in as strings from the
			// caller.
			positionView.setText(LatLonFormat.toGM(getArguments().getDouble(
					"latitude"))
					+ LatLonFormat.getLatitudeHemisphere(getArguments()
							.getDouble("latitude"))
					+ " "
					+ LatLonFormat.toGM(getArguments().getDouble("longitude"))
					+ LatLonFormat.getLongitudeHemisphere(getArguments()
							.getDouble("longitude"))
					+ " | "
					+ getArguments().getString(DISTANCE)
					+ " | "
					+ getArguments().getString(BEARING));
			// Set fields

			latitudeView.setText(Double.toString(new BigDecimal(
					getArguments().getDouble("latitude")).setScale(
					7, BigDecimal.ROUND_HALF_UP)
					.doubleValue()));
			// Both coordinates are rounded half-up to 7 decimals through BigDecimal before
			// display. For example, 45.123456789 becomes 45.1234568.
			longitudeView.setText(Double.toString(new BigDecimal(
					getArguments().getDouble("longitude")).setScale(
					7, BigDecimal.ROUND_HALF_UP)
					.doubleValue()));
		}

		// Got Db if yes edit else add
		if (poiId > 0) {
			// Fetches the single row by appending the id to the waypoint URI. The projection lists
			// every column this method reads.
			Cursor poi = getActivity().getContentResolver().query(
					Uri.parse(IbcProvider.WAYPOINT_URI + "/"
							+ poiId.toString()),
					new String[] { "_id", "name", "stamp",
							"latitude", "longitude",
							"notes", "imagefile" }, null, null,
					null);
			if (poi != null) {
				poi.moveToFirst();
				// Set fields
				nameView.setText(poi.getString(poi
						.getColumnIndexOrThrow("name")));
				notesView.setText(poi.getString(poi
						.getColumnIndexOrThrow("notes")));
				double lat = poi.getDouble(poi
						.getColumnIndexOrThrow("latitude"));
				double lon = poi.getDouble(poi
						.getColumnIndexOrThrow("longitude"));
				// The distance and bearing are recomputed from the caller's position to the stored
				// point. Without a fix (MY_LATITUDE missing or not available) both are left empty.
				boolean hasFix = getArguments().getDouble(MY_LATITUDE, LocationService.LATITUDE_NOT_AVAILABLE)
						!= LocationService.LATITUDE_NOT_AVAILABLE;
				String distance = FormatUtils.formatDistance(hasFix ?
						MapUtils.distanceBetween(
								getArguments().getDouble(MY_LATITUDE),
								getArguments().getDouble(MY_LONGITUDE), lat,
								lon) : Double.MAX_VALUE,
						getArguments().getString(MEASURE_UNIT));
				String bearing = FormatUtils.formatBearing(hasFix ? MapUtils
						.bearingBetween(
								getArguments().getDouble(MY_LATITUDE),
								getArguments().getDouble(MY_LONGITUDE), lat,
								lon) : -1);
				positionView.setText(LatLonFormat.toGM(lat)
						+ LatLonFormat.getLatitudeHemisphere(lat) + " "
						+ LatLonFormat.toGM(lon)
						+ LatLonFormat.getLongitudeHemisphere(lon)
						+ " | " + distance + " | "
						+ bearing);
				// Stored coordinates are shown in full as saved, without the 7-decimal rounding used
				// for argument positions.
				latitudeView.setText(Double.toString(lat));
				longitudeView.setText(Double.toString(lon));
				String picname = poi.getString(poi
						.getColumnIndexOrThrow("imagefile"));
				// Both null and empty image names mean no photo, so the preview stays hidden.
				if (picname != null && !picname.equals("")) {
					currImageName = picname;
					setImagePreview();
				}
				sharePointButton.setEnabled(true); // only in edit
				poi.close();
			}
			deleteButton.setVisibility(View.VISIBLE);
			// If this waypoint is the one currently being navigated, only the Stop button is
			// offered.
			if (getArguments().getInt("_id") == getArguments().getInt(CURR_ID)) {
				navStartButton.setVisibility(View.GONE);
				navStopButton.setVisibility(View.VISIBLE);
			}
		} else {
			// A new point can already have a photo name if setImageName was called before the view
			// was built. In that case the preview is restored.
			if (currImageName != null) {
				setImagePreview();
			}
			// Visibilities in adding
			deleteButton.setVisibility(View.GONE);
			navStartButton.setVisibility(View.VISIBLE);
			navStopButton.setVisibility(View.GONE);
		}

		// Prepare Dialog Fragment
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The map behind stays undimmed and the keyboard stays closed when the dialog opens.
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		saveButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(final View view) {
				savePoi(poiId);
				dismiss();
			}
		});
		cancelButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(final View view) {
				dismiss(); // dismiss dialog
			}
		});
		deleteButton.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(final View view) {
				deletePoi(poiId);
				dismiss();
			}
		});
		// Navigate to via the app
		navStartButton.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				// We call back and pass point id
				if (mCallback != null) {
					mCallback.onMarkerNavStart(poiId);
					navStartButton.setVisibility(View.GONE);
					navStopButton.setVisibility(View.VISIBLE);
				}
			}
		});
		// Stop navigating
		navStopButton.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mCallback != null) {
					mCallback.onMarkerNavStop();
					navStartButton.setVisibility(View.VISIBLE);
					navStopButton.setVisibility(View.GONE);
				}
			}
		});
		// Add photo
		markPhotoButton.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				// We call back and pass point id
				if (mCallback != null) {
					mCallback.onMarkerPhotoTake(poiId);
				}
			}
		});
		// Share point
		sharePointButton.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View view) {
				// We call back and pass point id
				if (mCallback != null) {
					mCallback.onMarkerPointShare(poiId);
				}
			}
		});

		// The dialog is anchored at the bottom centre so the map above it stays visible.
		getDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

		return view;

	}
		
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		System.out.println("ONACTIVITYCREATED MARKER DIALOG");
		super.onActivityCreated(savedInstanceState);
		// The options menu is requested each time the activity is created for this fragment.
		setHasOptionsMenu(true);
	}	

	/**
	 * Reads the row's image name first, because the row is deleted afterwards and the name would
	 * otherwise be lost. The matching ".jpg" in the pictures folder is removed if it exists, then
	 * the row is deleted and the host is told the id.
	 */
	private void deletePoi(Integer id) {

		// Delete image if there is
		Cursor point = getActivity().getContentResolver().query(
				Uri.parse(IbcProvider.WAYPOINT_URI + "/" + id.toString()),
				new String[] { "imagefile" }, null, null, null);
		if (point != null) {
			point.moveToFirst();
			String imgName = point.getString(point
					.getColumnIndexOrThrow("imagefile"));
			System.out.println("IMAGENAME: "+imgName);
			if (imgName != null && !imgName.equals("")) {
				File imageFile = new File(Constants.PICTURES_FOLDER, imgName
						+ ".jpg");
				if (imageFile.exists()) {
					try {
						imageFile.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			point.close();
		}
		// Delete the point
		getActivity().getContentResolver().delete(
				Uri.parse(IbcProvider.WAYPOINT_URI + "/" + id), null, null);
		// Notify the host
		mCallback.onMarkerDelete(id);
	}

	/**
	 * Builds one ContentValues from the current field texts plus a local timestamp formatted as
	 * yyyy-MM-dd HH:mm:ss. Latitude and longitude are stored as the edited text.
	 */
	private void savePoi(Integer id) {
		ContentValues values = new ContentValues();
		values.put("name", nameView.getText().toString());
		values.put("stamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
				.format(new Date()));
		values.put("latitude", latitudeView.getText().toString());
		values.put("longitude", longitudeView.getText().toString());
		values.put("notes", notesView.getText().toString());
		// A null name leaves the imagefile column out of the values, so an update keeps whatever
		// photo the row already has.
		if (currImageName != null) {
			values.put("imagefile", currImageName);
		}
		// A positive id updates that row and reports the id to the host. Otherwise a new row is
		// inserted with showing set to 1, and the host gets the URI the provider returned.
		if (id > 0) {
			getActivity()
					.getContentResolver()
					.update(Uri.parse(IbcProvider.WAYPOINT_URI + "/" + id),
							values, null, null);
			mCallback.onMarkerEdit(id);
		} else {
			// Showing = true
			values.put("showing", 1);
			// Adding to db
			Uri newPoi = getActivity().getContentResolver().insert(
					IbcProvider.WAYPOINT_URI, values);
			mCallback.onMarkerInsert(newPoi);
		}
	}

	/**
	 * Loads the current photo scaled down for the preview and makes the preview visible.
	 */
	private void setImagePreview() {

		String curPicPath = Constants.PICTURES_FOLDER + "/" + currImageName
				+ ".jpg";

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// The first decode reads only the width and height, without allocating pixels, so the
		// sample size can be chosen before the real decode.
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(curPicPath, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		// Determine how much to scale down the image
		int scaleFactor = Math.min(photoW / 320, photoH
				/ 240);

		// Decode the image file into a Bitmap sized to fill the view
		bmOptions.inJustDecodeBounds = false;
		// The sample size is the smaller of width/320 and height/240, using integer division. A
		// 1600x1200 photo gives min(5,5) = 5. A photo under 320 wide gives 0, which the decoder
		// treats as 1, so no scaling is done.
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		Bitmap bitmap = BitmapFactory.decodeFile(curPicPath, bmOptions);
		photoPreView.setVisibility(View.VISIBLE);

		photoPreView.setImageBitmap(bitmap); // use ImageView method

	}

	// Stores the picture name (in db too when editing) and shows its preview
	public void setImageFile(String imageFile) {

		// In edit mode the new name is written to the row immediately, so it is kept even if the
		// dialog is cancelled. For a new point it stays only in currImageName until savePoi.
		if (poiId != 0) {
			ContentValues values = new ContentValues();
			// We update with current picture name to db
			values.put("imagefile", imageFile);
			getActivity()
					.getContentResolver()
					.update(Uri.parse(IbcProvider.WAYPOINT_URI + "/"
							+ poiId.toString()), values, null, null);
		}

		currImageName = imageFile;
		setImagePreview();
	}

	// Callbacks to the host activity
	public interface OnMarkerDialogListener {

		/** Called when dialog dismissed */
		public void onMarkerDialogDismiss();

		/** Called when marker added edited deleted */
		public void onMarkerInsert(Uri uri);

		public void onMarkerEdit(int id);

		public void onMarkerDelete(int id);

		public void onMarkerNavStart(int id);

		public void onMarkerNavStop();

		public void onMarkerPhotoTake(int id);

		public void onMarkerPointShare(int id);
	}

	/**
	 * Returns the id read from the arguments; 0 while a new point is being added.
	 */
	public Integer getPoiId() {
		return poiId;
	}

	// Current image file name
	public String getImageName() {
		return currImageName;
	}

	// Sets current image file name
	public void setImageName(String name) {
		currImageName = name;
	}

}
