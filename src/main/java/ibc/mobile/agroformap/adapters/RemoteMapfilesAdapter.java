/*
 * Shows remote map files in a RecyclerView, one row per RemoteFile, from a list the caller
 * supplies and can clear or refill through the adapter. Each row shows the file name, modification
 * time and size in megabytes. A checkbox tint and an optional download icon reflect the file's
 * local state (0 missing, 1 updated, 2 outdated). The checkbox only displays state, because every
 * touch on it is consumed. Clicks on the row go to the OnItemClickListener with the bound
 * position, and both tint lists are built once in the constructor and shared by all rows.
 */
package ibc.mobile.agroformap.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.pojo.RemoteFile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RemoteMapfilesAdapter extends RecyclerView.Adapter<RemoteMapfilesAdapter.ViewHolder> {
    /**
     * The list passed to the constructor, kept by reference; getMapfileList returns this same
     * object, and clear and addAll change it in place.
     */
    private List<RemoteFile> fileList;
    private Context context;
    private ColorStateList colorStateOutdated;
    private ColorStateList colorStateUpdated;
    /**
     * May be null, in which case row clicks do nothing.
     */
    private OnItemClickListener listener;

    public List<RemoteFile> getMapfileList() { return fileList; }

    public RemoteMapfilesAdapter(Context context, List<RemoteFile> fileList, OnItemClickListener listener) {
        this.fileList = fileList;
        this.context = context;
        this.listener = listener;
        initColorStates();
    }

    /**
     * Builds two tint lists with two states each. The state_checked spec comes first because a
     * ColorStateList uses the first spec that matches. The negated spec catches every unchecked
     * box, so an unchecked box is gray in both lists and only a checked box differs: orange for
     * outdated, dark green for updated.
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
     * Receives the clicked row view and the adapter position captured when that row was last
     * bound.
     */
    public interface OnItemClickListener {
        void onItemClick(View itemView, int position);
    }


    @NonNull
    @Override
    public RemoteMapfilesAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.remote_file_item, parent, false);

        RemoteMapfilesAdapter.ViewHolder viewHolder = new RemoteMapfilesAdapter.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RemoteMapfilesAdapter.ViewHolder viewHolder, int position) {
        viewHolder.onBind(position);
    }

    @Override
    public int getItemCount() { return fileList.size(); }

    /**
     * Only changes the backing list; the caller must call notifyDataSetChanged or a finer notify
     * method before the RecyclerView redraws. The same holds for addAll.
     */
    public void clear() { fileList.clear(); }

    public void addAll(List<RemoteFile> remoteFileList) { fileList.addAll(remoteFileList); }

    /**
     * Looks up the row's child views once per inflated layout, so each later bind reuses them
     * without a search.
     */
    public class ViewHolder extends BaseViewHolder {

        public CheckBox checkBox;
        public TextView titleView;
        public TextView descView;
        public TextView stampView;
        public TextView sizeView;
        public ImageView stateView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.checkBox);
            titleView = itemView.findViewById(R.id.titleView);
            descView = itemView.findViewById(R.id.descView);
            stampView = itemView.findViewById(R.id.stampView);
            sizeView = itemView.findViewById(R.id.sizeView);
            stateView = itemView.findViewById(R.id.stateView);
        }

        @Override
        protected void clear() {
            checkBox.setChecked(false);
            titleView.setText("");
            descView.setText("");
            stampView.setText("");
            sizeView.setText("");
            stateView.setImageDrawable(null);
        }

        @Override
        public void onBind(int position) {

            super.onBind(position);

            // Any non-zero state checks the box. Missing files (0) therefore show unchecked, and
            // updated or outdated files (1, 2) show checked; the tint set below then picks the
            // color.
            RemoteFile downloadBlock = fileList.get(position);

            // Let's update UI

            checkBox.setChecked(downloadBlock.getState() != 0);

            titleView.setText(downloadBlock.getName());
            descView.setText(downloadBlock.getName());

            // Date reads getModified as milliseconds since the epoch, and the pattern prints
            // day/month/year with 24-hour time in the device's default time zone.
            Date date = new Date(downloadBlock.getModified());
            DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            String dateFormatted = formatter.format(date);

            stampView.setText(dateFormatted);
            // Converts bytes to megabytes (divided by 1024 twice) and rounds half-up to one
            // decimal. For example, 1,572,864 bytes is exactly 1.5 and shows as "1.5MB", while
            // 1,100,000 bytes is 1.049… and shows as "1.0MB".
            sizeView.setText(new BigDecimal(downloadBlock.getSize().intValue() / 1024.0 / 1024.0).setScale(1, RoundingMode.HALF_UP).toString() + "MB");

            // State 0 uses the outdated tint but the box is unchecked, so it renders gray. Only
            // state 2 adds the download icon, tinted holo orange with SRC_IN so the icon keeps its
            // shape and takes that single color.
            switch (downloadBlock.getState()) {
                case 0:
                    // Local File is missing
                    checkBox.setButtonTintList(colorStateOutdated);
                    stateView.setImageDrawable(null);
                    break;
                case 1:
                    // Local File is Updated
                    checkBox.setButtonTintList(colorStateUpdated);
                    stateView.setImageDrawable(null);
                    break;
                case 2:
                    // Local File is Outdated
                    checkBox.setButtonTintList(colorStateOutdated);

                    Drawable downloadIcon = context.getResources().getDrawable(R.drawable.baseline_download_24);
                    downloadIcon.setColorFilter(
                            new PorterDuffColorFilter(
                                    ContextCompat.getColor(context, android.R.color.holo_orange_dark),
                                    PorterDuff.Mode.SRC_IN
                            )
                    );
                    stateView.setImageDrawable(downloadIcon);
                    break;
            }

            // Consume touches so the checkbox only reflects the file state
            checkBox.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });
            // Only writes a line to standard output; no state is stored when the checked flag
            // changes.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    System.out.println("MAPFILE CHECK CHANGED");
                }
            });

            // position is captured at bind time, so the listener reports the row's position as of
            // its last onBind.
            itemView.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onItemClick(view, position);
                }
            });
        }

        @Override
        public String toString() {
            // Appends the title text to the default holder description, so a logged holder shows
            // which file it displays.
            return super.toString() + " '" + titleView.getText() + "'";
        }

    }
}
