/*
 * Shows the files offered over HTTP in rows, each with a name and a modified date, and for files
 * also a size in megabytes and an install status. setData swaps the items, and getView builds each
 * row, reusing recycled views through a holder. A file row's status comes only from a file of the
 * same name in the app's external Documents/Maps folder: if it is absent the status is 0, if it is
 * older than the server copy the status is 2, and otherwise it is 1. setInstalledMaps gathers the
 * downloaded rows of both the map table and the tile-map table into installedMaps. Colours follow
 * the "invert" flag in the dayNightSetting preferences.
 */
package ibc.mobile.agroformap.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.database.IbcProvider;
import ibc.mobile.agroformap.utils.CustomTypefaceSpan;
import ibc.mobile.agroformap.utils.HttpFileHolder;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;
import org.mapsforge.map.reader.header.MapFileException;

/**
 * Items are HttpFileHolder entries, and rows use the same fragment_mapfile_item layout.
 */
public class MapfilesHttpAdapter extends ArrayAdapter<HttpFileHolder> {
    // interface for response to user click
    public interface OnMapfilesHttpListListener {
        public abstract void onMapfilesHttpListShowClick(String url, Integer downid);
    }

    /**
     * Caches each row's child views and is stored as the row view's tag.
     */
    private static class MapfileHolder {
        ImageView showView;
        ImageView fileTypeView;
        TextView nameView;
        TextView sizeLabel;
        TextView sizeView;
        TextView dateLabel;
        TextView dateView;
        TextView updateView;
        TextView updateLabelView;
    }

    Context context;
    /**
     * The constructor leaves this null.
     */
    public OnMapfilesHttpListListener mCallback;

    private final LayoutInflater mInflater;
    /**
     * Holds the name and download_id of each downloaded map and tile map; it stays empty until
     * setInstalledMaps runs.
     */
    private List<HashMap<String, String>> installedMaps = new ArrayList<>();

    private PreferencesFacade dayNightPrefs;

    public MapfilesHttpAdapter(Context context) {
        super(context, R.layout.fragment_mapfile_item);
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dayNightPrefs = new AndroidPreferences(context.getSharedPreferences(
                "dayNightSetting", Context.MODE_PRIVATE));
    }

    /**
     * Replaces all items; a null list leaves the adapter empty.
     */
    public void setData(List<HttpFileHolder> data) {
        clear();
        if (data != null) {
            addAll(data);
        }
    }

    public void setInstalledMaps() {
        // The list is rebuilt from scratch on each call, then filled by two queries in turn.
        installedMaps = new ArrayList<>();
        final String[] PROJECTION = {
                "_id",
                "name",
                "download_id",
                "showing"
        };
        Uri mMapsUri = IbcProvider.MAP_URI;
        // Both queries share this filter and projection; name and download_id are read from each
        // row, and getColumnIndexOrThrow throws if either column is absent.
        String selectionClause = "downloaded = ?";
        String[] selectionArgs = {"1"};
        // Get a cursor with the downloaded maps
        Cursor cursor = context.getContentResolver().query(mMapsUri, PROJECTION, selectionClause, selectionArgs, null );

        if ( cursor != null ) {
            // An empty cursor is already after its last row, so it adds no entries.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                HashMap<String, String> hashItem = new HashMap<>();
                hashItem.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                hashItem.put("download_id", cursor.getString(cursor.getColumnIndexOrThrow("download_id")));
                this.installedMaps.add(hashItem);
                cursor.moveToNext();
            }
            cursor.close();
        }

        // Tile-map rows are appended to the same list, so a name found in both tables appears
        // twice.
        Uri mTilesUri = IbcProvider.TILEMAP_URI;
        // Get a cursor with the downloaded tile maps
        cursor = context.getContentResolver().query(mTilesUri, PROJECTION, selectionClause, selectionArgs, null );

        if ( cursor != null ) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                HashMap<String, String> hashItem = new HashMap<>();
                hashItem.put("name", cursor.getString(cursor.getColumnIndexOrThrow("name")));
                hashItem.put("download_id", cursor.getString(cursor.getColumnIndexOrThrow("download_id")));
                this.installedMaps.add(hashItem);
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MapfileHolder holder;
        View view;

        if (convertView == null) {
            holder = new MapfileHolder();
            view = mInflater.inflate(R.layout.fragment_mapfile_item, parent, false);
            holder.showView = view.findViewById(R.id.showView);
            holder.fileTypeView = view.findViewById(R.id.fileTypeView);
            holder.nameView = view.findViewById(R.id.nameView);
            holder.sizeLabel = view.findViewById(R.id.sizeLabel);
            holder.sizeView = view.findViewById(R.id.sizeView);
            holder.dateLabel = view.findViewById(R.id.dateLabel);
            holder.dateView = view.findViewById(R.id.dateView);
            holder.updateView = view.findViewById(R.id.updateView);
            holder.updateLabelView = view.findViewById(R.id.updateLabelView);
            view.setTag(holder);
        } else {
            holder = (MapfileHolder) convertView.getTag();
            view = convertView;
        }

        // Read for each row so that a changed setting shows as rows are redrawn; true gives a dark
        // background with light text.
        boolean invertDaynight = dayNightPrefs.getBoolean("invert", false);

        view.setBackgroundColor(getContext().getResources().getColor(
                invertDaynight ? R.color.ui_dark : R.color.ui_light));

        HttpFileHolder fileholder = getItem(position);
        holder.nameView.setTextColor(getContext().getResources().getColor(
                invertDaynight ? R.color.ui_light : R.color.ui_dark));
        holder.nameView.setText(fileholder.getName());
        holder.dateLabel.setTextColor(getContext().getResources().getColor(
                invertDaynight ? R.color.ui_light : R.color.ui_dark));
        holder.dateView.setTextColor(getContext().getResources().getColor(
                invertDaynight ? R.color.ui_light : R.color.ui_dark));
        // Shows the date only, formatted in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = sdf.format(fileholder.getModifiedDate());
        holder.dateView.setText(dateStr);
        holder.sizeLabel.setTextColor(getContext().getResources().getColor(
                invertDaynight ? R.color.ui_light : R.color.ui_dark));
        holder.sizeView.setTextColor(getContext().getResources().getColor(
                invertDaynight ? R.color.ui_light : R.color.ui_dark));
        Drawable drawable = null;

        // Local copies live under Documents/Maps in the app's external files folder and are
        // matched by the exact server name.
        File path = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS + "/Maps");
        String mapFilePath = path.getAbsolutePath() + "/" + fileholder.getName();
        File mapFile = new File(mapFilePath);

        // Whether that file exists is all that decides between status 0 and the installed cases.
        boolean isInstalled = mapFile.exists();
        String downloading = "";

        // type 1: directory, type 0: file
        if (fileholder.getType() == 1) {
            // Directories show no size, the archive icon, and a dark grey blank label.
            holder.sizeView.setText("");
            drawable = view.getResources().getDrawable(R.drawable.ic_menu_archive);
            holder.updateLabelView.setTextColor(Color.DKGRAY);
            holder.updateLabelView.setText("");
        } else if (fileholder.getType() == 0) {
            // The byte count is divided by 1048576 and rounded half-up to one decimal: 1,572,864
            // bytes is 1.5, shown as "1.5mb".
            holder.sizeView.setText(Double.toString((new BigDecimal((fileholder.getSize() / (1024.0 * 1024))).setScale(1, BigDecimal.ROUND_HALF_UP)).doubleValue()) + "mb");
            drawable = view.getResources().getDrawable(android.R.drawable.ic_menu_mapmode);

            if (isInstalled) {
                if (mapFile.exists()) {
                    Date fileDate = new Date(mapFile.lastModified());
                    // If the server date is later than the local last-modified time, an update is
                    // available; this shows as status 2 with a green label.
                    if (fileholder.getModifiedDate().compareTo(fileDate) > 0) {
                        holder.nameView.setText(holder.nameView.getText().toString());
                        holder.updateView.setText("2");
                        holder.updateLabelView.setTextColor(Color.parseColor("#00A400"));
                        downloading = getContext().getResources().getString(R.string.label_update);
                        SpannableString s2 = new SpannableString(downloading);
                        String fontPath = "fonts/source-sans-pro.regular.ttf";
                        Typeface tf = Typeface.createFromAsset(context.getAssets(), fontPath);
                        // The label is styled with Source Sans Pro, loaded from the assets on each
                        // bind.
                        s2.setSpan(new CustomTypefaceSpan("SourceSansProRegular", tf), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        holder.updateLabelView.setText(s2);
                    } else {
                        try {
                            holder.nameView.setText(holder.nameView.getText().toString());
                            // A local file that is not older than the server copy counts as
                            // installed, shown as status 1 with a blue label; the file's contents
                            // are not checked.
                            holder.updateView.setText("1");
                            holder.updateLabelView.setTextColor(Color.BLUE);
                            downloading = getContext().getResources().getString(R.string.label_installed);
                            SpannableString s2 = new SpannableString(downloading);
                            String fontPath = "fonts/source-sans-pro.regular.ttf";
                            Typeface tf = Typeface.createFromAsset(context.getAssets(), fontPath);
                            s2.setSpan(new CustomTypefaceSpan("SourceSansProRegular", tf), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.updateLabelView.setText(s2);
                        } catch (MapFileException e) {
                            holder.updateView.setText("3");
                            int color = !invertDaynight ? getContext().getResources().getColor(R.color.ui_dark) : getContext().getResources().getColor(R.color.ui_light);
                            holder.updateLabelView.setTextColor(color);
                            holder.updateLabelView.setText("");
                        }
                    }
                }
            } else {
                // With no local file the status is 0 and the label is blank.
                holder.updateView.setText("0");
                holder.updateLabelView.setText("");
            }
        }

        holder.fileTypeView.setImageDrawable(drawable);
        // The show icon is always cleared and hidden, so a recycled row never keeps one.
        holder.showView.setImageDrawable(null);
        holder.showView.setVisibility(View.GONE);

        return (view);
    }
}
