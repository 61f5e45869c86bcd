/*
 * Supplies grid cells for a file picker: each cell is a TextView with an icon above the name, a
 * folder icon for directories and a file icon otherwise. setFiles stores a copy of the array and a
 * flag, and getView reads both. When the flag is set, position 0 becomes a ".." back cell.
 */
package ibc.mobile.agroformap.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ibc.mobile.agroformap.R;

import java.io.File;

public class FilePickerIconAdapter extends BaseAdapter{

    private final Context context;
    private File[] files;
    private File currentFile;
    private TextView textView;
    private boolean hasParentFolder;

    public FilePickerIconAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return files == null? 0 : files.length;
    }

    @Override
    public Object getItem(int position) {
        return files[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only if it is a TextView; otherwise a new centred, padded one
        // is created.
        if (convertView instanceof TextView) textView = (TextView)convertView;
        else {
            textView = new TextView(context);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            textView.setPadding(5, 10, 5, 10);
        }
        // With a parent folder, position 0 always shows "..", so files[0] is never displayed and
        // the caller must reserve that slot; getCount still counts it.
        if(position==0 && hasParentFolder) {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.file_picker_back, 0, 0);
            textView.setText("..");
        }else {
            currentFile = files[position];
            if (currentFile.isDirectory())
                textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.file_picker_folder, 0, 0);
            else
                textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.menu_file, 0, 0);
            textView.setText(currentFile.getName());
        }

        return textView;
    }

    public void setFiles(File[] files, boolean hasParentFolder) {
        // clone copies the array, so later changes to the caller's array don't alter this list,
        // though the File objects are shared.
        this.files = files.clone();
        this.hasParentFolder = hasParentFolder;
    }

}
