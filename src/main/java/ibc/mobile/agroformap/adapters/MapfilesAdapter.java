/*
 * Shows the entries of an FTP listing in rows, each with a name and a modified date, and for files
 * also a size in megabytes and a local install status. setData swaps the adapter's items, and
 * setInstalledMaps copies the downloaded rows from the content provider into installedMaps.
 * getView then matches each entry by name against that list, and against a file of the same name
 * in the app's external Downloads folder, to choose the status. setInstalledMaps must run before
 * rows are drawn, or every file row shows status "0"; the list changes only when it is called
 * again. Row colours follow the "invert" flag in the dayNightSetting preferences, which is read
 * again for each row.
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

import ibc.mobile.agroformap.ITripActivity;
import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.database.IbcProvider;
import ibc.mobile.agroformap.utils.CustomTypefaceSpan;
import ibc.mobile.agroformap.utils.FTPFileHolder;
import it.sauronsoftware.ftp4j.FTPFile;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.mapsforge.map.android.util.AndroidPreferences;
import org.mapsforge.map.model.common.PreferencesFacade;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;

/**
 * Items are FTPFileHolder wrappers, and every row is inflated from fragment_mapfile_item.
 */
public class MapfilesAdapter extends ArrayAdapter<FTPFileHolder> {
    // interface for response to user click
    public interface OnMapfilesListListener {
        public abstract void onMapfilesListShowClick(String url, Integer downid);
    }

    /**
     * Caches a row's child views so that a recycled row skips findViewById; getView stores it as
     * the row view's tag.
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
    public OnMapfilesListListener mCallback;

    private final LayoutInflater mInflater;
    /**
     * Holds one map per downloaded row, with the keys "name" and "download_id"; it stays empty
     * until setInstalledMaps runs.
     */
    private List<HashMap<String, String>> installedMaps = new ArrayList<>();

    /**
     * Backed by the private dayNightSetting preferences; getView reads its "invert" key.
     */
    private PreferencesFacade dayNightPrefs;

    public MapfilesAdapter(Context context) {
        super(context, R.layout.fragment_mapfile_item);
        this.context = context;
        // The context must be an ITripActivity, and that type must fit this field's listener type;
        // any other context throws a ClassCastException here.
        mCallback = (ITripActivity)context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dayNightPrefs = new AndroidPreferences(context.getSharedPreferences(
                "dayNightSetting", Context.MODE_PRIVATE));
    }

    /**
     * Replaces all items; a null list leaves the adapter empty.
     */
    public void setData(List<FTPFileHolder> data) {
        clear();
        if (data != null) {
            addAll(data);
        }
    }

    public void setInstalledMaps() {
        // A new list replaces the old one, so maps that are no longer marked downloaded drop out
        // on each refresh.
        installedMaps = new ArrayList<>();
        final String[] PROJECTION = {
                "_id",
                "name",
                "download_id",
                "showing"
        };
        Uri mMapsUri = IbcProvider.MAP_URI;
        // Only rows whose downloaded column is 1 are read, and of the projected columns only name
        // and download_id are kept.
        String selectionClause = "downloaded = ?";
        String[] selectionArgs = {"1"};
        // Get a cursor with the downloaded maps
        Cursor cursor = context.getContentResolver().query(mMapsUri, PROJECTION, selectionClause, selectionArgs, null );

        if ( cursor != null ) {
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
            // runs.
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

        // Read on every getView so that a changed setting applies as rows are redrawn; true gives
        // a dark background with light text.
        boolean invertDaynight = dayNightPrefs.getBoolean("invert", false);

        view.setBackgroundColor(getContext().getResources().getColor(
                invertDaynight ? R.color.ui_dark : R.color.ui_light));

        FTPFileHolder fileholder = getItem(position);
        holder.nameView.setTextColor(getContext().getResources().getColor(
                invertDaynight ? R.color.ui_light : R.color.ui_dark));
        holder.nameView.setText(fileholder.getFTPFile().getName());
        holder.dateLabel.setTextColor(getContext().getResources().getColor(
                invertDaynight ? R.color.ui_light : R.color.ui_dark));
        holder.dateView.setTextColor(getContext().getResources().getColor(
                invertDaynight ? R.color.ui_light : R.color.ui_dark));
        // Shows the date only, formatted in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateStr = sdf.format(fileholder.getFTPFile().getModifiedDate());
        holder.dateView.setText(dateStr);
        holder.sizeLabel.setTextColor(getContext().getResources().getColor(
                invertDaynight ? R.color.ui_light : R.color.ui_dark));
        holder.sizeView.setTextColor(getContext().getResources().getColor(
                invertDaynight ? R.color.ui_light : R.color.ui_dark));
        Drawable drawable = null;

        // The local copy is looked up by the server file's exact name in the app's external
        // Downloads folder.
        File path = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        String mapFilePath = path.getAbsolutePath() + "/" + fileholder.getFTPFile().getName();
        File mapFile = new File(mapFilePath);

        boolean isDownloading = false;
        String downloading = "";
        int downid = 0;
        // Every entry is checked, so when several share a name the last one's download_id wins;
        // any match sets isDownloading, even when its id is 0.
        Iterator<HashMap<String, String>> it = this.installedMaps.iterator();
        while(it.hasNext()) {
            HashMap<String, String> hash = it.next();
            if (hash.get("name").equals(fileholder.getFTPFile().getName())) {
                downid = Integer.parseInt(hash.get("download_id"));
                isDownloading = true;
            }
        }

        // type 1: directory, type 0: file
        if (fileholder.getFTPFile().getType() == FTPFile.TYPE_DIRECTORY) {
            // Directories get no size and no status text, a dark grey blank label, and the archive
            // icon.
            holder.sizeView.setText("");
            holder.updateView.setText("");
            drawable = view.getResources().getDrawable(R.drawable.ic_menu_archive);
            holder.updateLabelView.setTextColor(Color.DKGRAY);
            holder.updateLabelView.setText("");
        } else if (fileholder.getFTPFile().getType() == FTPFile.TYPE_FILE) {
            // The byte count is divided by 1048576 and rounded half-up to one decimal: 3,200,000
            // bytes gives 3.0518, shown as "3.1mb".
            holder.sizeView.setText(Double.toString((new BigDecimal((fileholder.getFTPFile().getSize() / (1024.0 * 1024))).setScale(1, BigDecimal.ROUND_HALF_UP)).doubleValue()) + "mb");
            drawable = view.getResources().getDrawable(android.R.drawable.ic_menu_mapmode);

            // updateView receives a status code: 0 not downloaded, 1 installed, 2 update
            // available, 3 not a readable map file, 4 downloading.
            if (isDownloading) {
                // A download id of 0 on a downloaded row is read as a finished download, so the
                // local file decides the status.
                if (downid == 0) {
                    if (mapFile.exists()) {
                        Date fileDate = new Date(mapFile.lastModified());
                        // If the server's modified date is later than the local file's
                        // last-modified time, a newer version is available; this shows as status 2
                        // with a green label.
                        if (fileholder.getFTPFile().getModifiedDate().compareTo(fileDate) > 0) {
                            holder.nameView.setText(holder.nameView.getText().toString());
                            holder.updateView.setText("2");
                            holder.updateLabelView.setTextColor(Color.parseColor("#00A400"));
                            downloading = getContext().getResources().getString(R.string.label_update);
                            SpannableString s2 = new SpannableString(downloading);
                            String fontPath = "fonts/source-sans-pro.regular.ttf";
                            Typeface tf = Typeface.createFromAsset(context.getAssets(), fontPath);
                            // The label text is wrapped in a span that carries the Source Sans Pro
                            // typeface, loaded from the assets on each bind.
                            s2.setSpan(new CustomTypefaceSpan("SourceSansProRegular", tf), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            holder.updateLabelView.setText(s2);
                        } else {
                            try {
                                // opening the file checks that it is a valid map file
                                MapFile currentMapFile = new MapFile(mapFile);
                                // The file is closed at once, since only the constructor's check
                                // matters here.
                                currentMapFile.close();
                                holder.nameView.setText(holder.nameView.getText().toString());
                                holder.updateView.setText("1");
                                holder.updateLabelView.setTextColor(Color.BLUE);
                                downloading = getContext().getResources().getString(R.string.label_installed);
                                SpannableString s2 = new SpannableString(downloading);
                                String fontPath = "fonts/source-sans-pro.regular.ttf";
                                Typeface tf = Typeface.createFromAsset(context.getAssets(), fontPath);
                                s2.setSpan(new CustomTypefaceSpan("SourceSansProRegular", tf), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                holder.updateLabelView.setText(s2);
                            } catch (MapFileException e) {
                                // A file that fails to open as a map gets status 3 and a blank
                                // label in the row's text colour.
                                holder.updateView.setText("3");
                                int color = !invertDaynight ? getContext().getResources().getColor(R.color.ui_dark) : getContext().getResources().getColor(R.color.ui_light);
                                holder.updateLabelView.setTextColor(color);
                                holder.updateLabelView.setText("");
                            }
                        }
                    } else {
                        // A finished download whose file is gone counts as not downloaded.
                        holder.updateView.setText("0");
                        holder.updateLabelView.setText("");
                    }
                } else if (downid > 0) {
                    // A positive download id means the download is still running; this shows as
                    // status 4 with an orange label.
                    holder.updateView.setText("4");
                    holder.updateLabelView.setTextColor(Color.parseColor("#FF8000"));
                    downloading = getContext().getResources().getString(R.string.label_downloading);
                    SpannableString s2 = new SpannableString(downloading);
                    String fontPath = "fonts/source-sans-pro.regular.ttf";
                    Typeface tf = Typeface.createFromAsset(context.getAssets(), fontPath);
                    s2.setSpan(new CustomTypefaceSpan("SourceSansProRegular", tf), 0, s2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.updateLabelView.setText(s2);
                }
            } else {
                // With no matching downloaded row the status is 0 and the label is blank, whatever
                // is on disk.
                holder.updateView.setText("0");
                holder.updateLabelView.setText("");
            }
        }

        // For an entry that is neither a directory nor a file, drawable is still null, so no icon
        // is shown.
        holder.fileTypeView.setImageDrawable(drawable);
        // The show icon is always cleared and hidden, so a recycled row never keeps one.
        holder.showView.setImageDrawable(null);
        holder.showView.setVisibility(View.GONE);

        return (view);
    }

}
