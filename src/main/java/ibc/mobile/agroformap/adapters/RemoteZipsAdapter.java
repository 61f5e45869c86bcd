/*
 * Lists remote zip files in a RecyclerView, one row per RemoteFile, from a caller-owned list that
 * the adapter can clear or extend. Each row shows the name, modification time, size in megabytes
 * and a radio button. The radio button is checked for any non-zero local state and tinted orange
 * or dark green by that state. Touches on the radio button are swallowed so it stays a display of
 * the state, while clicks on the whole row are passed to the OnItemClickListener with the row's
 * position.
 */
package ibc.mobile.agroformap.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.pojo.RemoteFile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RemoteZipsAdapter extends RecyclerView.Adapter<RemoteZipsAdapter.ViewHolder> {
    /**
     * Held by reference, not copied; getZipFileList, clear and addAll all work on this one list.
     */
    private List<RemoteFile> fileList;
    private Context context;
    private ColorStateList colorStateOutdated;
    private ColorStateList colorStateUpdated;
    /**
     * May be null, in which case row clicks are ignored.
     */
    private OnItemClickListener listener;

    public List<RemoteFile> getZipFileList() { return fileList; }

    public RemoteZipsAdapter(Context context, List<RemoteFile> fileList, OnItemClickListener listener) {
        this.fileList = fileList;
        this.context = context;
        this.listener = listener;
        initColorStates();
    }

    /**
     * Two tint lists with two states each; the checked spec is listed before the unchecked one
     * because the first matching spec wins. An unchecked button is gray in both, and a checked one
     * is orange (outdated) or dark green (updated).
     */
    private void initColorStates() {
        colorStateOutdated = new ColorStateList(
            new int[][]{
                    new int[]{ android.R.attr.state_checked },
                    new int[]{ -android.R.attr.state_checked }
            },
            new int[]{
                    Color.rgb(255, 128,0), // Outdated: The color when state_checked
                    Color.GRAY             // The color when !state_checked (unchecked)
            }
        );
        colorStateUpdated = new ColorStateList(
                new int[][]{
                        new int[]{ android.R.attr.state_checked },
                        new int[]{ -android.R.attr.state_checked }
                },
                new int[]{
                        Color.rgb(32, 98, 30), // Updated: The color when state_checked
                        Color.GRAY             // The color when !state_checked (unchecked)
                }
        );
    }


    /**
     * Called with the row view and the position recorded at its last bind.
     */
    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }


    @NonNull
    @Override
    public RemoteZipsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Inflated without attaching, since the RecyclerView adds the row to itself.
        View view = inflater.inflate(R.layout.remote_zip_item, parent, false);

        RemoteZipsAdapter.ViewHolder viewHolder = new RemoteZipsAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RemoteZipsAdapter.ViewHolder viewHolder, int position) {
        viewHolder.onBind(position);
    }

    @Override
    public int getItemCount() { return fileList.size(); }

    /**
     * Changes only the data; the RecyclerView shows the change after the caller notifies the
     * adapter, and addAll behaves the same.
     */
    public void clear() { fileList.clear(); }

    public void addAll(List<RemoteFile> remoteFileList) { fileList.addAll(remoteFileList); }

    /**
     * Caches the row's child views, found once when the row layout is inflated.
     */
    public class ViewHolder extends BaseViewHolder {

        public RadioButton radioButton;
        public TextView titleView;
        public TextView descView;
        public TextView stampView;
        public TextView sizeView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            radioButton = itemView.findViewById(R.id.radioButton);
            titleView = itemView.findViewById(R.id.titleView);
            descView = itemView.findViewById(R.id.descView);
            stampView = itemView.findViewById(R.id.stampView);
            sizeView = itemView.findViewById(R.id.sizeView);
        }

        @Override
        protected void clear() {
            radioButton.setChecked(false);
            titleView.setText("");
            descView.setText("");
            stampView.setText("");
            sizeView.setText("");
        }

        @Override
        public void onBind(int position) {

            super.onBind(position);

            // A non-zero state checks the button, so only missing files (state 0) appear
            // unchecked.
            RemoteFile downloadBlock = fileList.get(position);

            // Let's update UI

            radioButton.setChecked(downloadBlock.getState() != 0);

            titleView.setText(downloadBlock.getName());
            descView.setText(downloadBlock.getName());

            // The modified value is taken as epoch milliseconds and printed as day/month/year and
            // 24-hour time in the default time zone.
            Date date = new Date(downloadBlock.getModified());
            DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            String dateFormatted = formatter.format(date);

            stampView.setText(dateFormatted);
            // Bytes are divided by 1024 twice and rounded half-up to one decimal: 2,621,440 bytes
            // gives "2.5MB" and 10,485,760 bytes gives "10.0MB".
            sizeView.setText(new BigDecimal(downloadBlock.getSize().intValue() / 1024.0 / 1024.0).setScale(1, RoundingMode.HALF_UP).toString() + "MB");

            // States 0 and 2 share the outdated tint, but state 0 is unchecked and so shows gray,
            // while state 2 shows orange.
            switch (downloadBlock.getState()) {
                case 0:
                    // Local File is missing
                    radioButton.setButtonTintList(colorStateOutdated);
                    break;
                case 1:
                    // Local File is Updated
                    radioButton.setButtonTintList(colorStateUpdated);
                    break;
                case 2:
                    // Local File is Outdated
                    radioButton.setButtonTintList(colorStateOutdated);
                    break;
            }

            // Consume touches so the radio button only reflects the file state
            radioButton.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });
            // Writes a line to standard output and changes nothing else.
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    System.out.println("MAPFILE CHECK CHANGED");
                }
            });

            // position is fixed when the row is bound, so the listener reports the position from
            // the row's last onBind.
            itemView.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onItemClick(view, position);
                }
            });
        }

        @Override
        public String toString() {
            // Adds the row's title to the default description, so logged holders identify their
            // file.
            return super.toString() + " '" + titleView.getText() + "'";
        }

    }
}
