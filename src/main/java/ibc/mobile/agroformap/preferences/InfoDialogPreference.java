/*
 * Lets the user pick which information boxes are shown and their size, through a dialog whose
 * checkbox and radio state is loaded from shared preferences when the view is bound and saved only
 * from its own OK button. Selected boxes are stored two ways: a boolean per box under the
 * preference key plus _name, and a JSON array of names under the key plus _set. The size is stored
 * as 24, 32 or 48 under the key plus _size. The OK handler merges the checkbox state into the list
 * read at bind time and keeps that list's existing order.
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
import android.widget.RadioGroup;

import ibc.mobile.agroformap.R;

import java.util.ArrayList;

import org.json.JSONArray;

public class InfoDialogPreference extends DialogPreference{
	
	private SharedPreferences prefs;
	
	private RadioGroup boxSizeRadio;
	
	private CheckBox positionCheck;
	private CheckBox timeCheck;
	private CheckBox speedCheck;
	private CheckBox courseCheck;
	private CheckBox headingCheck;
	private CheckBox bearingCheck;
	private CheckBox nextCourseCheck;
	private CheckBox distCheck;
	private CheckBox wptNextCheck;
	private CheckBox destEteCheck;
	private CheckBox totalEtaCheck;
	private CheckBox xtkCheck;
	private CheckBox rotCheck;
	
	private Button infoCancelBut;
	private Button infoOkBut;
	
	public InfoDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);  
        // The layout provides the size radio group, thirteen checkboxes and its own OK/Cancel
        // buttons.
        setDialogLayoutResource(R.layout.pref_info_dialog);
    }
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		builder.setTitle(R.string.pref_title_info_boxes);
		// Removing the standard buttons leaves the layout's buttons as the only way to close, so
		// values are saved only in their handlers.
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
		super.onPrepareDialogBuilder(builder);
	}
	
	@Override
	public void onBindDialogView(View view){
		boxSizeRadio = view.findViewById(R.id.boxSizeRadio);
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
		
		// Only 24 and 32 map to their own radio buttons; any other stored size, e.g. 40, selects
		// the big option, and a later OK then writes 48.
		if(prefs.getInt(getKey()+"_size", 32) == 24){
			boxSizeRadio.check(R.id.boxSmallRadio);
		}else if(prefs.getInt(getKey()+"_size", 32) == 32){
			boxSizeRadio.check(R.id.boxMediumRadio);
		}else{
			boxSizeRadio.check(R.id.boxBigRadio);
		}
		
		// Read once here and captured for the OK handler, which rebuilds the list from this same
		// snapshot; with nothing stored it holds three boxes.
		final String boxes = prefs.getString("informacion_set", "[\"position\", \"speed\", \"course\"]");
		
		try {
			JSONArray array = new JSONArray(boxes);
			
			// Matching the name with its quotes tests for a whole element, so "dist" is not found
			// inside a longer name; each box is set explicitly, so no layout default survives a
			// successful parse.
			if(array.toString().contains("\"position\"")){
				positionCheck.setChecked(true);
			}else{
				positionCheck.setChecked(false);
			}
			
			if(array.toString().contains("\"time\"")){
				timeCheck.setChecked(true);
			}else{
				timeCheck.setChecked(false);
			}
			
			if(array.toString().contains("\"speed\"")){
				speedCheck.setChecked(true);
			}else{
				speedCheck.setChecked(false);
			}
			
			if(array.toString().contains("\"course\"")){
				courseCheck.setChecked(true);
			}else{
				courseCheck.setChecked(false);
			}
			
			if(array.toString().contains("\"heading\"")){
				headingCheck.setChecked(true);
			}else{
				headingCheck.setChecked(false);
			}
			
			if(array.toString().contains("\"bearing\"")){
				bearingCheck.setChecked(true);
			}else{
				bearingCheck.setChecked(false);
			}
			
			if(array.toString().contains("\"nextcourse\"")){
				nextCourseCheck.setChecked(true);
			}else{
				nextCourseCheck.setChecked(false);
			}
			
			if(array.toString().contains("\"dist\"")){
				distCheck.setChecked(true);
			}else{
				distCheck.setChecked(false);
			}
			
			if(array.toString().contains("\"wptnext\"")){
				wptNextCheck.setChecked(true);
			}else{
				wptNextCheck.setChecked(false);
			}
			
			if(array.toString().contains("\"destete\"")){
				destEteCheck.setChecked(true);
			}else{
				destEteCheck.setChecked(false);
			}
			
			if(array.toString().contains("\"totaleta\"")){
				totalEtaCheck.setChecked(true);
			}else{
				totalEtaCheck.setChecked(false);
			}
			
			if(array.toString().contains("\"xtk\"")){
				xtkCheck.setChecked(true);
			}else{
				xtkCheck.setChecked(false);
			}
			
			if(array.toString().contains("\"rot\"")){
				rotCheck.setChecked(true);
			}else{
				rotCheck.setChecked(false);
			}
			
		} catch (Exception e) {
			// If the stored text is not a JSON array, the checkboxes keep their layout state and
			// the dialog still opens.
			e.printStackTrace();
		}
		
		infoCancelBut = view.findViewById(R.id.infoSettCancelBut);
		infoOkBut = view.findViewById(R.id.infoSettOkBut);
		
		infoCancelBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes without writing anything.
				getDialog().dismiss();
			}
		});
		
		infoOkBut.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences.Editor prefsE = getEditor();
				
				// The size is put in the editor first but is committed only if the list below is
				// built without an exception.
				if(boxSizeRadio.getCheckedRadioButtonId() == R.id.boxSmallRadio){
					prefsE.putInt(getKey()+"_size", 24);
				}else if(boxSizeRadio.getCheckedRadioButtonId() == R.id.boxMediumRadio){
					prefsE.putInt(getKey()+"_size", 32);
				}else{
					prefsE.putInt(getKey()+"_size", 48);
				}
				
				try {
					ArrayList<String> arr = new ArrayList<String>();
					JSONArray jsonArr = new JSONArray(boxes);
					
					// Copies the names as strings so that remove below can find them by equals.
					for (int i=0; i<jsonArr.length(); i++)
						arr.add(jsonArr.get(i).toString());
					
					// For each box, a checked box missing from the list is appended, an unchecked
					// one present is removed, and its boolean is written either way.
					if(positionCheck.isChecked()){
						// The presence test runs on the snapshot, not on arr, so adding never
						// duplicates a name that was already loaded.
						if(!jsonArr.toString().contains("\"position\""))
							arr.add("position");
						prefsE.putBoolean(getKey()+"_position", true);
					}else{
						// Removal is skipped when the snapshot lacks the name, leaving arr
						// unchanged.
						if(jsonArr.toString().contains("\"position\""))
							arr.remove("position");
						prefsE.putBoolean(getKey()+"_position", false);
					}
					
					if(timeCheck.isChecked()){
						if(!jsonArr.toString().contains("\"time\""))
							arr.add("time");
						prefsE.putBoolean(getKey()+"_time", true);
					}else{
						if(jsonArr.toString().contains("\"time\""))
							arr.remove("time");
						prefsE.putBoolean(getKey()+"_time", false);
					}
					
					if(speedCheck.isChecked()){
						if(!jsonArr.toString().contains("\"speed\""))
							arr.add("speed");
						prefsE.putBoolean(getKey()+"_speed", true);
					}else{
						if(jsonArr.toString().contains("\"speed\""))
							arr.remove("speed");
						prefsE.putBoolean(getKey()+"_speed", false);
					}
					
					if(courseCheck.isChecked()){
						if(!jsonArr.toString().contains("\"course\""))
							arr.add("course");
						prefsE.putBoolean(getKey()+"_course", true);
					}else{
						if(jsonArr.toString().contains("\"course\""))
							arr.remove("course");
						prefsE.putBoolean(getKey()+"_course", false);
					}
					
					if(headingCheck.isChecked()){
						if(!jsonArr.toString().contains("\"heading\""))
							arr.add("heading");
						prefsE.putBoolean(getKey()+"_heading", true);
					}else{
						if(jsonArr.toString().contains("\"heading\""))
							arr.remove("heading");
						prefsE.putBoolean(getKey()+"_heading", false);
					}
					
					if(bearingCheck.isChecked()){
						if(!jsonArr.toString().contains("\"bearing\""))
							arr.add("bearing");
						prefsE.putBoolean(getKey()+"_bearing", true);
					}else{
						if(jsonArr.toString().contains("\"bearing\""))
							arr.remove("bearing");
						prefsE.putBoolean(getKey()+"_bearing", false);
					}
					
					if(nextCourseCheck.isChecked()){
						if(!jsonArr.toString().contains("\"nextcourse\""))
							arr.add("nextcourse");
						prefsE.putBoolean(getKey()+"_nextcourse", true);
					}else{
						if(jsonArr.toString().contains("\"nextcourse\""))
							arr.remove("nextcourse");
						prefsE.putBoolean(getKey()+"_nextcourse", false);
					}
					
					if(distCheck.isChecked()){
						if(!jsonArr.toString().contains("\"dist\""))
							arr.add("dist");
						prefsE.putBoolean(getKey()+"_dist", true);
					}else{
						if(jsonArr.toString().contains("\"dist\""))
							arr.remove("dist");
						prefsE.putBoolean(getKey()+"_dist", false);
					}
					
					if(wptNextCheck.isChecked()){
						if(!jsonArr.toString().contains("\"wptnext\""))
							arr.add("wptnext");
						prefsE.putBoolean(getKey()+"_wptnext", true);
					}else{
						if(jsonArr.toString().contains("\"wptnext\""))
							arr.remove("wptnext");
						prefsE.putBoolean(getKey()+"_wptnext", false);
					}
					
					if(destEteCheck.isChecked()){
						if(!jsonArr.toString().contains("\"destete\""))
							arr.add("destete");
						prefsE.putBoolean(getKey()+"_destete", true);
					}else{
						if(jsonArr.toString().contains("\"destete\""))
							arr.remove("destete");
						prefsE.putBoolean(getKey()+"_destete", false);
					}
					
					if(totalEtaCheck.isChecked()){
						if(!jsonArr.toString().contains("\"totaleta\""))
							arr.add("totaleta");
						prefsE.putBoolean(getKey()+"_totaleta", true);
					}else{
						if(jsonArr.toString().contains("\"totaleta\""))
							arr.remove("totaleta");
						prefsE.putBoolean(getKey()+"_totaleta", false);
					}
					
					if(xtkCheck.isChecked()){
						if(!jsonArr.toString().contains("\"xtk\""))
							arr.add("xtk");
						prefsE.putBoolean(getKey()+"_xtk", true);
					}else{
						if(jsonArr.toString().contains("\"xtk\""))
							arr.remove("xtk");
						prefsE.putBoolean(getKey()+"_xtk", false);
					}
					
					if(rotCheck.isChecked()){
						if(!jsonArr.toString().contains("\"rot\""))
							arr.add("rot");
						prefsE.putBoolean(getKey()+"_rot", true);
					}else{
						if(jsonArr.toString().contains("\"rot\""))
							arr.remove("rot");
						prefsE.putBoolean(getKey()+"_rot", false);
					}
					
					// Existing names keep their order and new ones follow in checkbox order; e.g.
					// snapshot ["position","speed","course"] with speed unchecked and rot checked
					// yields ["position","course","rot"].
					JSONArray result = new JSONArray(arr);
					prefsE.putString(getKey()+"_set", result.toString());
					
					// Commit writes the size, all thirteen booleans and the list together before
					// the dialog closes.
					prefsE.commit();
					
					getDialog().dismiss();
				} catch (Exception e) {
					// On failure nothing is committed and the dialog stays open with no message
					// shown.
					e.printStackTrace();
				}
			}
		});
		
		super.onBindDialogView(view);
	}

}
