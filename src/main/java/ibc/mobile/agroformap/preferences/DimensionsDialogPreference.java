/*
 * Shows a settings dialog for a vessel's dimensions and display colour. Values are loaded from
 * shared preferences when the dialog view is bound, and they are written back only from the
 * layout's own OK button. Every value is stored under the preference key plus a suffix (_type,
 * _toBow, _toPort, _toStarboard, _toStern, _shipColor). The radio group chooses between
 * self-entered dimensions, which enables the four fields, and the other option, which disables
 * them. The colour is saved as soon as it is picked, apart from OK or Cancel.
 */
package ibc.mobile.agroformap.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.chiralcode.colorpicker.ColorPickerDialog;

import ibc.mobile.agroformap.R;

public class DimensionsDialogPreference extends DialogPreference {
	
	private SharedPreferences prefs;
	
	private RadioGroup dimenRadio;
	
	private EditText toBow;
	private EditText toStern;
	private EditText toStarboard;
	private EditText toPort;
	
	private Button dimCancelBut;
	private Button dimOkBut;
	
	private ImageButton shipColorButton;
	
	public DimensionsDialogPreference(Context context, AttributeSet attrs) { 
        super(context, attrs);  
        // The layout supplies the radio group, the four fields, the colour button and its own
        // OK/Cancel buttons, which onBindDialogView wires up.
        setDialogLayoutResource(R.layout.pref_dim_dialog);
    } 
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle(R.string.pref_title_dim_color);
		// Null buttons drop the standard dialog buttons, so the layout's OK and Cancel are the
		// only ones shown and saving happens only in their handlers.
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}
	
	/**
	 * Only toggles editability; disabled fields keep their text, which the OK handler still
	 * validates and stores.
	 */
	private void changeEnabledState(boolean enabled){
		if(enabled){
			toBow.setEnabled(true);
			toStern.setEnabled(true);
			toStarboard.setEnabled(true);
			toPort.setEnabled(true);
		}else{
			toBow.setEnabled(false);
			toStern.setEnabled(false);
			toStarboard.setEnabled(false);
			toPort.setEnabled(false);
		}
	}
	
	@Override
	public void onBindDialogView(View view){
		dimenRadio = view.findViewById(R.id.dimenRadio);
		
		toBow = view.findViewById(R.id.toBow);
		toStern = view.findViewById(R.id.toStern);
		toStarboard = view.findViewById(R.id.toStarboard);
		toPort = view.findViewById(R.id.toPort);
		
		prefs = getSharedPreferences();
		
		// A missing _type counts as true, so with no stored value the dialog opens on the
		// self-entered option with the fields enabled.
		if(!prefs.getBoolean(getKey()+"_type", true)){
			dimenRadio.check(R.id.dimenAisRadio);
			changeEnabledState(false);
		}else{
			dimenRadio.check(R.id.dimenSelfRadio);
			changeEnabledState(true);
		}
		
		// Defaults apply only when a key is absent: bow 35, port 5, starboard 5, stern 15.
		toBow.setText(prefs.getString(getKey()+"_toBow", "35"));
		toPort.setText(prefs.getString(getKey()+"_toPort", "5"));
		toStarboard.setText(prefs.getString(getKey()+"_toStarboard", "5"));
		toStern.setText(prefs.getString(getKey()+"_toStern", "15"));
		
		dimCancelBut = view.findViewById(R.id.dimCancelBut);
		dimOkBut = view.findViewById(R.id.dimOkBut);
		
		shipColorButton = view.findViewById(R.id.shipColor);
		updateButtonColor();
		
		shipColorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showColorPickerDialog(getKey()+"_shipColor");
			}
		});
		
		dimenRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId==R.id.dimenSelfRadio){
					changeEnabledState(true);
				}else{
					changeEnabledState(false);
				}
			}
		});
		
		dimCancelBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without writing; any colour picked in this session was already committed.
				getDialog().dismiss();
			}
		});
		
		dimOkBut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor prefsE = getEditor();
				try {
					// Parsing only validates and the results are discarded; the raw text is what
					// gets stored. All four fields must parse to an integer > 0 even while they
					// are disabled, and one bad field aborts before anything is written.
					if(Integer.parseInt(toBow.getText().toString()) <= 0
							|| Integer.parseInt(toStarboard.getText().toString()) <= 0
							|| Integer.parseInt(toPort.getText().toString()) <= 0
							|| Integer.parseInt(toStern.getText().toString()) <= 0){
						// Thrown so that a value such as "0" takes the same alert path as
						// unparseable text such as "abc"; in both cases nothing is committed and
						// the dialog stays open.
						throw new NumberFormatException();
					}
					
					if(dimenRadio.getCheckedRadioButtonId() == R.id.dimenSelfRadio){
						prefsE.putBoolean(getKey()+"_type", true);
					}else{
						prefsE.putBoolean(getKey()+"_type", false);
					}
					
					prefsE.putString(getKey()+"_toBow", toBow.getText().toString());
					prefsE.putString(getKey()+"_toPort", toPort.getText().toString());
					prefsE.putString(getKey()+"_toStarboard", toStarboard.getText().toString());
					prefsE.putString(getKey()+"_toStern", toStern.getText().toString());
					
					prefsE.commit();
					
					getDialog().dismiss();
					
				} catch (NumberFormatException e) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), AlertDialog.THEME_HOLO_DARK);
					// Asociar mensaje
					alertDialogBuilder
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setTitle("Formato Incorrecto")
					.setIcon(R.drawable.ic_dialog_alert_holo_light)
					.setMessage("Debe ingresar un n\u00famero entero > 0")
					.setCancelable(false)
					.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int id) {
							// Quitar Alerta
							dialog.cancel();
						}
					});
					// Show Dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			}
		});
		
		super.onBindDialogView(view);
	}
	
	private void updateButtonColor(){
		// MULTIPLY tints the button's drawable with the stored colour, or with blue when none is
		// stored yet; it runs after binding and after each pick, so the button shows the saved
		// value.
		shipColorButton.getDrawable().setColorFilter(prefs.getInt(getKey()+"_shipColor", Color.parseColor("#0000FF")), PorterDuff.Mode.MULTIPLY);
	}
	
	/**
	 * The picker starts from the colour stored under prefKey; on selection it commits the new
	 * colour straight to prefs, then refreshes the button tint.
	 */
	public void showColorPickerDialog(final String prefKey) {
		ColorPickerDialog colorPicker = new ColorPickerDialog(getContext(), prefs.getInt(prefKey, Color.parseColor("#0000FF")), new ColorPickerDialog.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int newColor) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt(prefKey, newColor);
				editor.commit();
				updateButtonColor();
			}
		});
		colorPicker.show();
	}

}
