/*
 * Lets the user choose the base map source and the tile image format, and shows the total size of
 * the tile store folder. onCreateView restores both radio groups from the private "baseMapSetting"
 * preferences, then attaches listeners that write and save each change. Adding tiles is handed to
 * the host activity, and clearing goes through a confirmation dialog. The size label is computed
 * by a background task when the view is built, and again whenever the receiver on the activity
 * gets a tile broadcast.
 */
package ibc.mobile.agroformap.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ibc.mobile.agroformap.ITripActivity;
import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.dialogs.ConfirmClearCacheDialogFragment;
import ibc.mobile.agroformap.utils.Constants;

import java.io.File;
import java.math.BigDecimal;

import org.apache.commons.io.FileUtils;
import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;

public class TileMapsFragment extends Fragment {

    /**
     * Mapsforge wrapper over the "baseMapSetting" SharedPreferences; both radio groups read and
     * write their flags through it.
     */
    private PreferencesFacade baseMapPrefs;
    private RadioGroup baseMapRadio, baseTypeRadio;
    private TextView tileCountView;
    private Button clearButton, addButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tilemaps, container, false);

        baseMapRadio = view.findViewById(R.id.baseMapRadio);
        baseTypeRadio = view.findViewById(R.id.baseTypeRadio);
        tileCountView = view.findViewById(R.id.tileCountView);
        clearButton = view.findViewById(R.id.clearButton);
        addButton = view.findViewById(R.id.addButton);

        SharedPreferences baseMapPrefsSharedPreferences = getActivity().getSharedPreferences(
                "baseMapSetting", Context.MODE_PRIVATE);
        baseMapPrefs = new AndroidPreferences(baseMapPrefsSharedPreferences);

        // A missing key reads as false, so a first start shows the world map and JPG tiles. The
        // radios are checked before the listeners are attached, so restoring the state does not
        // write it back.
        if (!baseMapPrefs.getBoolean("baseMapTile", false)) {
            baseMapRadio.check(R.id.worldMapRadio);
        } else {
            baseMapRadio.check(R.id.tileMapRadio);
        }
        if (!baseMapPrefs.getBoolean("baseMapType", false)) {
            baseTypeRadio.check(R.id.jpgTypeRadio);
        } else {
            baseTypeRadio.check(R.id.pngTypeRadio);
        }

        // Stored as a flag: false means world map, true means tile map. An unexpected id leaves
        // the flag unchanged but still saves.
        baseMapRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.worldMapRadio) {
                    baseMapPrefs.putBoolean("baseMapTile", false);
                } else if (checkedId == R.id.tileMapRadio) {
                    baseMapPrefs.putBoolean("baseMapTile", true);
                }

                // Each change is saved at once rather than when the fragment closes.
                baseMapPrefs.save();
            }
        });

        // Same scheme for the format: false is JPG, true is PNG.
        baseTypeRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.jpgTypeRadio) {
                    baseMapPrefs.putBoolean("baseMapType", false);
                } else if (checkedId == R.id.pngTypeRadio) {
                    baseMapPrefs.putBoolean("baseMapType", true);
                }

                baseMapPrefs.save();
            }
        });

        // The host activity must implement ITripActivity, or this cast throws on the click.
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ((ITripActivity)getActivity()).startMapPackagePicker();
            }
        });

        // Nothing is deleted here. The button only shows the confirmation dialog under a fixed
        // tag, and the label changes only when a cleared_tiles broadcast arrives.
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ConfirmClearCacheDialogFragment clearCacheDialogFragment = new ConfirmClearCacheDialogFragment();
                clearCacheDialogFragment.show(getActivity().getSupportFragmentManager(), "fragment_confirm_clear_cache_dialog");
            }
        });

        // sizeOf walks the whole folder, so the first measurement runs in doInBackground rather
        // than on the main thread.
        SetCacheSizeLabelTask setCacheSizeLabelTask = new SetCacheSizeLabelTask();
        setCacheSizeLabelTask.execute();

        // refresh the cache size label whenever tiles are added or cleared
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("added_tiles");
        intentFilter.addAction("cleared_tiles");
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app (and the system),
        // not from other apps.
        getActivity().registerReceiver(tReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();   
        getActivity().unregisterReceiver(tReceiver);
    }

    /**
     * Each broadcast starts a new task, because an AsyncTask instance can be executed only once.
     */
    private final BroadcastReceiver tReceiver = new BroadcastReceiver() {   
        @Override
        public void onReceive(Context context, Intent intent) {  
            SetCacheSizeLabelTask setCacheSizeLabelTask = new SetCacheSizeLabelTask();
            setCacheSizeLabelTask.execute();
        }    
    };

    /**
     * Sums the bytes under the tile store folder in the background, then writes a readable size to
     * the label on the main thread.
     */
    private class SetCacheSizeLabelTask extends AsyncTask<Void, Void, Double> {
        @Override
        protected Double doInBackground(Void... params) {
            // If sizeOf throws, for example because the folder does not exist yet, the result
            // stays 0 and the label reads "0.0 B".
            double size = 0;
            try {
                File dir = new File(Constants.TILESTORES_FOLDER);
                size = FileUtils.sizeOf(dir);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return size;
        }

        @Override
        protected void onPostExecute(Double result) {
            // Starts in bytes, then picks the largest 1024-based unit the value reaches and rounds
            // half up to one decimal. For example, 1,572,864 is at least 1024*1024 and below
            // 1024^3, so it becomes 1572864/1048576 = "1.5 MB", while 500 stays "500.0 B".
            String sizeLabel = new BigDecimal(result).setScale(1, BigDecimal.ROUND_HALF_UP).toString()+" B";
            if (result >= 1024 && result < 1024*1024)
                sizeLabel = new BigDecimal(result/(1024)).setScale(1, BigDecimal.ROUND_HALF_UP).toString()+" KB";
            else if (result >= 1024*1024 && result < 1024*1024*1024)
                sizeLabel = new BigDecimal(result/(1024*1024)).setScale(1, BigDecimal.ROUND_HALF_UP).toString()+" MB";
            else if (result >= 1024*1024*1024)
                sizeLabel = new BigDecimal(result/(1024*1024*1024)).setScale(1, BigDecimal.ROUND_HALF_UP).toString()+" GB";

            if (tileCountView != null) {
                tileCountView.setText(sizeLabel);
            }
        }
    }
}
