/*
 * Stores a distance interval as an int under the preference key, chosen from 1 to 100 with a
 * NumberPicker inside a dialog. Set commits the picked value and closes the dialog; Close only
 * closes it.
 */
package ibc.mobile.agroformap.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import ibc.mobile.agroformap.R;

public class TrackingMeterPreference extends DialogPreference {

	private Button closeButton, setButton;
	private NumberPicker meterPicker;

	private SharedPreferences prefs;

	public TrackingMeterPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.pref_tracking_meter_interval);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle(R.string.pref_title_tracking_meters);
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	public void onBindDialogView(View view) {
		prefs = getSharedPreferences();
		closeButton = view.findViewById(R.id.closeButton);
		setButton = view.findViewById(R.id.setButton);

		// displayedValues[i] labels picker value i + 1, so the 100 labels cover exactly the range
		// from min 1 to max 100; value 20, for example, shows label "20".
		final String[] displayedValues = new String[100];

		for (int i = 0; i < 100; i++) {
			displayedValues[i] = Integer.toString(i + 1);
		}

		meterPicker = view.findViewById(R.id.meterPicker);

		meterPicker.setMaxValue(100);
		meterPicker.setMinValue(1);
		meterPicker.setDisplayedValues(displayedValues);

		// Defaults to 20 when nothing is stored.
		int meter = prefs.getInt(getKey(), 20);
		meterPicker.setValue(meter);

		setButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = getEditor();
				// commit writes synchronously before the dialog closes.
				editor.putInt(getKey(), meterPicker.getValue());
				editor.commit();

				getDialog().dismiss();
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});

		super.onBindDialogView(view);
	}
}
