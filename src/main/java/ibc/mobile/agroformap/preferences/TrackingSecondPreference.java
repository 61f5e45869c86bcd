/*
 * Stores a time interval as an int under the preference key, picked from 1 to 60 with a
 * NumberPicker inside a dialog. The stored value, or 5 when nothing is stored, preselects the
 * picker. Set writes the picked value and closes the dialog; Close discards it.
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

public class TrackingSecondPreference extends DialogPreference {
	private Button closeButton, setButton;
	private NumberPicker secondPicker;

	private SharedPreferences prefs;

	public TrackingSecondPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.pref_tracking_second_interval);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle(R.string.pref_title_tracking_seconds);
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	public void onBindDialogView(View view) {
		prefs = getSharedPreferences();
		closeButton = view.findViewById(R.id.closeButton);
		setButton = view.findViewById(R.id.setButton);

		// The label array must hold max − min + 1 = 60 entries; index i labels value i + 1, so
		// value 5 shows "5".
		final String[] displayedValues = new String[60];

		for (int i = 0; i < 60; i++) {
			displayedValues[i] = Integer.toString(i + 1);
		}

		secondPicker = view.findViewById(R.id.secondPicker);

		secondPicker.setMaxValue(60);
		secondPicker.setMinValue(1);
		secondPicker.setDisplayedValues(displayedValues);

		// Read with getInt, so the value must have been stored as an int, as Set below does.
		int second = prefs.getInt(getKey(), 5);
		secondPicker.setValue(second);

		secondPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			}
		});

		setButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SharedPreferences.Editor editor = getEditor();
				// Stores the picker's numeric value, not its label; both match here because each
				// label is its own value.
				editor.putInt(getKey(), secondPicker.getValue());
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

		// Runs after the picker and buttons are set up.
		super.onBindDialogView(view);
	}
}
