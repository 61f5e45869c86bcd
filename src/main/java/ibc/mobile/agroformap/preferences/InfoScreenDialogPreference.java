/*
 * Lets the user pick which information boxes the main screen shows, through a dialog of thirteen
 * checkboxes. When the dialog view is bound, the JSON array string stored under
 * "informacion_full_set" is read, and each checkbox is ticked if its token appears in it. The
 * layout's own OK and Cancel buttons replace the dialog's default ones. OK rebuilds the token list
 * from the checkbox states and writes it back as a JSON string, together with one boolean per
 * token stored under this preference's key plus a suffix, then commits. Cancel closes without
 * writing.
 */
package ibc.mobile.agroformap.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import ibc.mobile.agroformap.R;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Creates the infoscreen preference with various boxes to check for display of 
 * information on the main activity.
 */
public class InfoScreenDialogPreference extends DialogPreference {
	/**
	 * Assigned from the inflated layout in onBindDialogView; the click listeners read these
	 * fields, so they only hold views after binding.
	 */
	private Button infoOkBut, infoCancelBut;
	private CheckBox positionCheck, timeCheck, speedCheck, 
		distCheck, headingCheck, bearingCheck, nextCourseCheck,
		wptNextCheck, courseCheck, xtkCheck, destEteCheck,
		totalEtaCheck, rotCheck;
	
	private SharedPreferences prefs;

	public InfoScreenDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The layout supplies every checkbox and both buttons looked up in onBindDialogView.
		setDialogLayoutResource(R.layout.pref_infoscreen_dialog);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle(R.string.pref_title_infoscreen_boxes);
		// Null button texts leave the dialog without its built-in buttons, so saving and
		// cancelling go only through the layout's buttons.
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}

	@Override
	public void onBindDialogView(View view) {
				
		positionCheck = view.findViewById(R.id.entPositionCheckBox);
		timeCheck = view.findViewById(R.id.entTimeCheckBox);
		speedCheck = view.findViewById(R.id.entSpeedCheckBox);
		courseCheck = view.findViewById(R.id.entCourseCheckBox);
		headingCheck = view.findViewById(R.id.entHeadingCheckBox);
		bearingCheck = view.findViewById(R.id.entBearingCheckBox);
		distCheck = view.findViewById(R.id.entDistanciaCheckBox);
		wptNextCheck = view.findViewById(R.id.entWptNextCheckBox);
		destEteCheck = view.findViewById(R.id.entDestEteCheckBox);
		xtkCheck = view.findViewById(R.id.entXtkCheckBox);
		rotCheck = view.findViewById(R.id.entRotCheckBox);
		totalEtaCheck = view.findViewById(R.id.entTotalEtaCheckBox);
		nextCourseCheck = view.findViewById(R.id.entNextCourseCheckBox);
		
		prefs = getSharedPreferences();
		
		// With nothing stored, the default array ticks only position, speed and course.
		final String boxes = prefs.getString("informacion_full_set", "[\"position\", \"speed\", \"course\"]");
		try {
			final JSONArray array = new JSONArray(boxes);
			
			// Membership is a substring test on the serialized array with the quotes included, so
			// "\"rot\"" matches an entry equal to rot and not one such as "rotation".
			if (array.toString().contains("\"position\"")) {
				positionCheck.setChecked(true);
			} else {
				positionCheck.setChecked(false);
			}
			
			if (array.toString().contains("\"time\"")) {
				timeCheck.setChecked(true);
			} else {
				timeCheck.setChecked(false);
			}
			
			if (array.toString().contains("\"speed\"")) {
				speedCheck.setChecked(true);
			} else {
				speedCheck.setChecked(false);
			}
			
			if (array.toString().contains("\"course\"")) {
				courseCheck.setChecked(true);
			} else {
				courseCheck.setChecked(false);
			}
			
			if (array.toString().contains("\"heading\"")) {
				headingCheck.setChecked(true);
			} else {
				headingCheck.setChecked(false);
			}
			
			if (array.toString().contains("\"bearing\"")) {
				bearingCheck.setChecked(true);
			} else {
				bearingCheck.setChecked(false);
			}
			
			if (array.toString().contains("\"nextcourse\"")) {
				nextCourseCheck.setChecked(true);
			} else {
				nextCourseCheck.setChecked(false);
			}
			
			if (array.toString().contains("\"dist\"")) {
				distCheck.setChecked(true);
			} else {
				distCheck.setChecked(false);
			}
			
			if (array.toString().contains("\"wptnext\"")) {
				wptNextCheck.setChecked(true);
			} else {
				wptNextCheck.setChecked(false);
			}
			
			if (array.toString().contains("\"destete\"")) {
				destEteCheck.setChecked(true);
			} else {
				destEteCheck.setChecked(false);
			}
			
			if (array.toString().contains("\"totaleta\"")) {
				totalEtaCheck.setChecked(true);
			} else {
				totalEtaCheck.setChecked(false);
			}
			
			if (array.toString().contains("\"xtk\"")) {
				xtkCheck.setChecked(true);
			} else {
				xtkCheck.setChecked(false);
			}
			
			if (array.toString().contains("\"rot\"")) {
				rotCheck.setChecked(true);
			} else {
				rotCheck.setChecked(false);
			}
			
		}
		catch (Exception e) {
			// If the stored string is not valid JSON, the trace is printed and the checkboxes keep
			// the state the layout gave them; the buttons below are still wired.
			e.printStackTrace();
		}

		infoCancelBut = view.findViewById(R.id.infoSettCancelBut);
		infoOkBut = view.findViewById(R.id.infoSettOkBut);

		infoCancelBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing is written, so the next bind shows the stored set again.
				getDialog().dismiss();	
			}		
		});

		infoOkBut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// The editor writes to the same preferences that onBindDialogView read.
				SharedPreferences.Editor editor = getEditor();
				
				try {
					
					final ArrayList<String> list = new ArrayList<String>();

					// This re-parses the string captured at bind time, not the value currently
					// stored, and copies it so that existing entries keep their order.
					final JSONArray array = new JSONArray(boxes);

					for (int i=0; i < array.length(); i++) {
						list.add(array.get(i).toString());
					}

					// Checked tokens that are missing are appended and unchecked ones are removed.
					// For example, stored ["position","speed","course"] with speed unticked and
					// time ticked becomes [position,speed,course,time] after the time step, then
					// [position,course,time] after the speed step.
					if (positionCheck.isChecked()) {
						if (! array.toString().contains("\"position\"")) {
							list.add("position");
						}
						// Besides the list, each token gets a boolean under getKey() + "_" +
						// token, written whether it changed or not.
						editor.putBoolean(getKey() + "_position", true);
					} else {
						if (array.toString().contains("\"position\"")) {
							// remove(Object) drops only the first equal entry.
							list.remove("position");
						}
						editor.putBoolean(getKey() + "_position", false);
					}
					
					if (timeCheck.isChecked()) {
						if (! array.toString().contains("\"time\"")) {
							list.add("time");
						}
						editor.putBoolean(getKey() + "_time", true);
					} else {
						if (array.toString().contains("\"time\"")) {
							list.remove("time");
						}
						editor.putBoolean(getKey() + "_time", false);
					}

					if (speedCheck.isChecked()) {
						if (! array.toString().contains("\"speed\"")) {
							list.add("speed");
						}
						editor.putBoolean(getKey() + "_speed", true);
					} else {
						if (array.toString().contains("\"speed\"")) {
							list.remove("speed");
						}
						editor.putBoolean(getKey() + "_speed", false);
					}
					
					if (courseCheck.isChecked()) {
						if (! array.toString().contains("\"course\"")) {
							list.add("course");
						}
						editor.putBoolean(getKey() + "_course", true);
					} else {
						if (array.toString().contains("\"course\"")) {
							list.remove("course");
						}
						editor.putBoolean(getKey() + "_course", false);
					}
					
					if (headingCheck.isChecked()) {
						if (! array.toString().contains("\"heading\"")) {
							list.add("heading");
						}
						editor.putBoolean(getKey() + "_heading", true);
					} else {
						if (array.toString().contains("\"heading\"")) {
							list.remove("heading");
						}
						editor.putBoolean(getKey() + "_heading", false);
					}
					
					if (bearingCheck.isChecked()) {
						if (! array.toString().contains("\"bearing\"")) {
							list.add("bearing");
						}
						editor.putBoolean(getKey() + "_bearing", true);
					} else {
						if (array.toString().contains("\"bearing\"")) {
							list.remove("bearing");
						}
						editor.putBoolean(getKey() + "_bearing", false);
					}
					
					if (nextCourseCheck.isChecked()) {
						if (! array.toString().contains("\"nextcourse\"")) {
							list.add("nextcourse");
						}
						editor.putBoolean(getKey() + "_nextcourse", true);
					} else {
						if (array.toString().contains("\"nextcourse\"")) {
							list.remove("nextcourse");
						}
						editor.putBoolean(getKey() + "_nextcourse", false);
					}
					
					if (distCheck.isChecked()) {
						if (! array.toString().contains("\"dist\"")) {
							list.add("dist");
						}
						editor.putBoolean(getKey() + "_dist", true);
					} else {
						if (array.toString().contains("\"dist\"")) {
							list.remove("dist");
						}
						editor.putBoolean(getKey() + "_dist", false);
					}
					
					if (wptNextCheck.isChecked()) {
						if (! array.toString().contains("\"wptnext\"")) {
							list.add("wptnext");
						}
						editor.putBoolean(getKey() + "_wptnext", true);
					} else {
						if (array.toString().contains("\"wptnext\"")) {
							list.remove("wptnext");
						}
						editor.putBoolean(getKey() + "_wptnext", false);
					}
					
					if (destEteCheck.isChecked()) {
						if (! array.toString().contains("\"destete\"")) {
							list.add("destete");
						}
						editor.putBoolean(getKey() + "_destete", true);
					} else {
						if (array.toString().contains("\"destete\"")) {
							list.remove("destete");
						}
						editor.putBoolean(getKey() + "_destete", false);
					}
					
					if (totalEtaCheck.isChecked()) {
						if (! array.toString().contains("\"totaleta\"")) {
							list.add("totaleta");
						}
						editor.putBoolean(getKey() + "_totaleta", true);
					} else {
						if (array.toString().contains("\"totaleta\"")) {
							list.remove("totaleta");
						}
						editor.putBoolean(getKey() + "_totaleta", false);
					}
					
					if (xtkCheck.isChecked()) {
						if (! array.toString().contains("\"xtk\"")) {
							list.add("xtk");
						}
						editor.putBoolean(getKey() + "_xtk", true);
					} else {
						if (array.toString().contains("\"xtk\"")) {
							list.remove("xtk");
						}
						editor.putBoolean(getKey() + "_xtk", false);
					}
					
					if (rotCheck.isChecked()) {
						if (! array.toString().contains("\"rot\"")) {
							list.add("rot");
						}
						editor.putBoolean(getKey() + "_rot", true);
					} else {
						if (array.toString().contains("\"rot\"")) {
							list.remove("rot");
						}
						editor.putBoolean(getKey() + "_rot", false);
					}

					// The list is written, committed synchronously, and only then is the dialog
					// closed; an exception before this point leaves the dialog open with nothing
					// committed.
					editor.putString("informacion_full_set", new JSONArray(list).toString());
					editor.commit();
					getDialog().dismiss();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Called last, so the views above are already set up when the base class handles the view.
		super.onBindDialogView(view);
	}
}
