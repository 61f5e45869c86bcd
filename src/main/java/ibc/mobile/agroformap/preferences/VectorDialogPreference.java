/*
 * Edits a group of vector display settings in one dialog, storing each under this preference's key
 * plus a suffix: _type, _width, _factor, _showPoint, _cogColor and _hdgColor. onBindDialogView
 * loads the stored values into the layout's radio groups, text field and check box, and wires the
 * layout's own OK and Cancel buttons. Colors are written as soon as they are picked in
 * ColorPickerDialog, independently of OK, while the other fields are written only when OK
 * succeeds. The prefs field is filled during binding, so the color helpers depend on binding
 * having run first.
 */
package ibc.mobile.agroformap.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;

import com.chiralcode.colorpicker.ColorPickerDialog;

import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.utils.Validation;

public class VectorDialogPreference extends DialogPreference {
	
	private SharedPreferences prefs;
	private RadioGroup factorRadio;
	private RadioGroup widthRadio;
	private CheckBox vectorPointCheck;
	private EditText vectorFactorView;
	private Button vectorCancelBut;
	private Button vectorOkBut;
	private ImageButton cogColorButton;
	private ImageButton hdgColorButton;
	
	public VectorDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Set layout of the dialog preference
		setDialogLayoutResource(R.layout.pref_vector_dialog);
	}
	
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
    	builder.setTitle(R.string.pref_title_vectors);
        // Null buttons drop the builder's standard positive and negative buttons, so the result
        // buttons are the layout's vectorOkBut and vectorCancelBut.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);

    }
    
    
    
    @Override
    public void onBindDialogView(View view) {
    	factorRadio = view.findViewById(R.id.factorRadio);
    	widthRadio = view.findViewById(R.id.vectoWidthRadio);

		vectorPointCheck = view.findViewById(R.id.vectorPointCheck);
		// Get preferences
        prefs = getSharedPreferences();
        // A stored type of 1 or 5 selects that radio button, and any other value selects the ten
        // button; an unset type counts as 5.
        if (prefs.getInt(this.getKey()+"_type", 5)==1) {
        	factorRadio.check(R.id.factorOneRadio);
        } else
        if (prefs.getInt(this.getKey()+"_type", 5)==5) {
        	factorRadio.check(R.id.factorFiveRadio);
        } else {
        	factorRadio.check(R.id.factorTenRadio);
        }
        // A stored width of 1 to 3 selects its own radio button, and 4 or any other value selects
        // the fourth; an unset width counts as 2.
        if (prefs.getInt(this.getKey()+"_width", 2)==1) {
        	widthRadio.check(R.id.widthOneRadio);
        } else
        if (prefs.getInt(this.getKey()+"_width", 2)==2) {
        	widthRadio.check(R.id.widthTwoRadio);
        } else
        if (prefs.getInt(this.getKey()+"_width", 2)==3) {
        	widthRadio.check(R.id.widthThreeRadio);
        } else {
        	widthRadio.check(R.id.widthFourRadio);
        }
        vectorFactorView = view.findViewById(R.id.vectorFactorView);
        // Falls back to the vector_factor_default string resource when no factor is stored.
        vectorFactorView.setText(prefs.getString(this.getKey()+"_factor", this.getContext().getResources().getString(R.string.vector_factor_default)));
        
        vectorCancelBut = view.findViewById(R.id.vectorCancelBut);
        vectorOkBut = view.findViewById(R.id.vectorOkBut);
        
        cogColorButton = view.findViewById(R.id.cogVectorColor);
        hdgColorButton = view.findViewById(R.id.hdgVectorColor);
        updateButtonColors();
        cogColorButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showColorPickerDialog(getKey()+"_cogColor");
			}
		});
        
        hdgColorButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showColorPickerDialog(getKey()+"_hdgColor");
			}
		});
        
        if (prefs.getBoolean(this.getKey()+"_showPoint", false)) {
        	vectorPointCheck.setChecked(true);
        } else {
        	vectorPointCheck.setChecked(false);
        }
        
        vectorCancelBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel only dismisses, so colors already picked stay saved, because the picker
				// commits them itself.
				getDialog().dismiss();
			}
		});
        
        vectorOkBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Editor editor = getEditor();
				try {
					// Nothing is written and the dialog stays open unless Validation.hasText
					// accepts the factor field; an exception thrown inside is printed and also
					// leaves the dialog open.
					if (Validation.hasText(vectorFactorView)) {
						editor.putString(getKey()+"_factor",vectorFactorView.getText().toString());
						// The radio buttons map back to the values they were loaded from: one
						// gives 1, five gives 5 and anything else gives 10.
						if (factorRadio.getCheckedRadioButtonId() == R.id.factorOneRadio) {
							editor.putInt(getKey()+"_type",1);
						} else
						if (factorRadio.getCheckedRadioButtonId() == R.id.factorFiveRadio) {
							editor.putInt(getKey()+"_type",5);
						} else {
							editor.putInt(getKey()+"_type",10);
						}
						if (widthRadio.getCheckedRadioButtonId() == R.id.widthOneRadio) {
							editor.putInt(getKey()+"_width",1);
						} else
						if (widthRadio.getCheckedRadioButtonId() == R.id.widthTwoRadio) {
							editor.putInt(getKey()+"_width",2);
						} else
						if (widthRadio.getCheckedRadioButtonId() == R.id.widthThreeRadio) {
							editor.putInt(getKey()+"_width",3);
						} else {
							editor.putInt(getKey()+"_width",4);
						}
						editor.putBoolean(getKey()+"_showPoint", vectorPointCheck.isChecked());
						// commit writes synchronously, before the dialog is dismissed.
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
    
    private void updateButtonColors() {
        // MULTIPLY tints each button's drawable with its stored color, or #000000 and #0000FF when
        // unset; this runs again after every pick, so the buttons show the new choice.
        cogColorButton.getDrawable().setColorFilter(prefs.getInt(this.getKey()+"_cogColor",Color.parseColor("#000000")), Mode.MULTIPLY);
        hdgColorButton.getDrawable().setColorFilter(prefs.getInt(this.getKey()+"_hdgColor",Color.parseColor("#0000FF")), Mode.MULTIPLY);
    }
	
    public void showColorPickerDialog(final String prefKey) {
    	// The picker opens at the color stored under prefKey, or #FFFFFF if none is stored; on
    	// selection it commits the new color and refreshes both buttons.
    	ColorPickerDialog colorPickerDialog = new ColorPickerDialog(getContext(),
                prefs.getInt(prefKey,Color.parseColor("#FFFFFF")),
                new ColorPickerDialog.OnColorSelectedListener() {

                    @Override
                    public void onColorSelected(int newColor) {
                        Editor editor = prefs.edit();
                        // Set color
                        editor.putInt(prefKey, newColor);
                        // Commit change
                        editor.commit();
                        // Update button color
                        updateButtonColors();
                    }
                });
        colorPickerDialog.show();
    }
}
