/*
 * Edits three ring settings in a dialog: count and distance as text, and a colour as an int. Count
 * and distance are loaded into text fields and saved together under the preference key plus
 * "_number" and "_distance" when Save is pressed and both fields pass the text check. The colour
 * button opens a picker that commits the chosen colour straight away under key plus "_color",
 * independent of Save or Cancel, and then re-tints the button.
 */
package ibc.mobile.agroformap.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.chiralcode.colorpicker.ColorPickerDialog;

import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.utils.Validation;

public class RingsDialogPreference extends DialogPreference {
	
	private Button ringCancelButton, ringSaveButton;
	private ImageButton ringColorButton;
	private EditText ringCountView, ringDistanceView;
		
	private SharedPreferences prefs;

	public RingsDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setDialogLayoutResource(R.layout.pref_rings_dialog);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle(R.string.pref_title_rings);
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	public void onBindDialogView(View view) {
				
		prefs = getSharedPreferences();
		
		ringCountView = view.findViewById(R.id.ringCountView);
		ringDistanceView = view.findViewById(R.id.ringDistanceView);
		
		// Values are kept as strings, with defaults taken from string resources when nothing is
		// stored.
		ringCountView.setText(prefs.getString(getKey() + "_number", 
				getContext().getResources().getString(R.string.ring_count_default)));
		
		ringDistanceView.setText(prefs.getString(getKey() + "_distance", 
				getContext().getResources().getString(R.string.ring_distance_default)));

		ringCancelButton = view.findViewById(R.id.ringCancelBut);
		ringSaveButton = view.findViewById(R.id.ringSaveBut);
		ringColorButton = view.findViewById(R.id.ringColorView);
		
		// Tints the colour button with the stored colour before any picking takes place.
		updateButtonColors();
		
		ringColorButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				showColorPickerDialog(getKey() + "_color");
			}
			
		});
		
		ringCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getDialog().dismiss();	
			}		
		});

		ringSaveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				SharedPreferences.Editor editor = getEditor();
				
				try {								
					// If either field fails the check, nothing is saved and the dialog stays open.
					if (Validation.hasText(ringCountView) && Validation.hasText(ringDistanceView)) {
						editor.putString((getKey() + "_number"), ringCountView.getText().toString());
						editor.putString((getKey() + "_distance"), ringDistanceView.getText().toString());
						
						editor.commit();
						
						getDialog().dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		super.onBindDialogView(view);
	}
	
	private void updateButtonColors(){
		// MULTIPLY combines the stored colour with the drawable's own pixels, so the icon shape
		// stays visible. With no colour stored, the ring_default_color resource is used.
		ringColorButton.getDrawable().setColorFilter(prefs.getInt(getKey() + "_color", 
				getContext().getResources().getColor(R.color.ring_default_color)), PorterDuff.Mode.MULTIPLY);
	}
	
	public void showColorPickerDialog(final String prefKey){
		
		// The picker opens at white when no colour has been stored for the key.
		new ColorPickerDialog(getContext(), prefs.getInt(prefKey, Color.parseColor("#FFFFFF")), 
				new ColorPickerDialog.OnColorSelectedListener(){

					@Override
					public void onColorSelected(int color) {
						// Commits immediately, so pressing Cancel afterwards keeps the new colour.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt(prefKey, color);
						editor.commit();
						updateButtonColors();
					}
			
		}).show();
	}
}
