/*
 * Binds photo rows from a cursor into image tiles, each showing the thumbnail named by the row's
 * filename, taken from the thumbnails folder. The row's _id is kept on the image view's tag, and
 * the click handlers pass it to the OnPhotoClickListener: a tap or long press on a photo, or a tap
 * on the id-0 row used to take a new photo. newView inflates the layout and attaches a ViewHolder,
 * which bindView then reuses.
 */
package ibc.mobile.agroformap.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import ibc.mobile.agroformap.R;
import ibc.mobile.agroformap.utils.Constants;

import java.io.File;

public class PhotoCursorAdapter extends SimpleCursorAdapter { 
	
    public interface OnPhotoClickListener {
    	public abstract void onPhotoClick(Long id );
        public abstract void onPhotoTake(Long id );
        public abstract void onPhotoLongClick(Long id );
    }
    
	private Context context;
	private int layout;
	private final Integer gridwidth;
	
	/**
	 * Package-visible and not set by the constructor, so it must be assigned before any tile is
	 * tapped.
	 */
	OnPhotoClickListener onPhotoClickListener;
	
	private LayoutInflater layoutInflater;
	
	public PhotoCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, Integer gridwidth) {
		super(context, layout, c, from, to, flags);

		this.context = context;
		this.layout = layout;
		layoutInflater =  LayoutInflater.from(context);
		this.gridwidth = gridwidth;
		
		// The thumbnails folder is created up front; mkdirs does nothing if the folder already
		// exists.
		File dirthumbs = new File(Constants.THUMBS_FOLDER);
		dirthumbs.mkdirs();
	}
	

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = layoutInflater.inflate(layout, parent, false);

		ViewHolder holder = new ViewHolder(view);
		
		view.setTag(holder);
		
		return view;
	}

	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		final ViewHolder holder = (ViewHolder) view.getTag();

		String thumbname = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
		
		Long photoId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		
		// Rows with a null or empty filename are not bound at all.
		if (!TextUtils.isEmpty(thumbname)) {
			
			if (photoId != 0) {
				// The thumbnail path is the filename plus ".jpg"; decodeFile returns null for a
				// missing or undecodable file.
				Bitmap bmp = BitmapFactory.decodeFile(Constants.THUMBS_FOLDER + "/" + thumbname + ".jpg");
		    	if (bmp != null) {
		    		holder.imagenView.setImageBitmap(bmp);
		    		// The id is stored on the view and read back at click time, so a recycled tile
		    		// reports the row it currently shows.
		    		holder.imagenView.setTag(photoId);
		    		holder.imagenView.setOnClickListener(new View.OnClickListener() {
		    			public void onClick(View v) {
		    				Long mId = (Long)v.getTag();
		    				onPhotoClickListener.onPhotoClick(mId);
		    			}
					});
		    		holder.imagenView.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							Long mId = (Long)v.getTag();
		    				onPhotoClickListener.onPhotoLongClick(mId);
							// Returning true consumes the long press, so it is not also taken as a
							// tap.
							return true;
						}
					});
		    	} else {
		    		// A missing or unreadable thumbnail leaves an empty tile that answers no tap,
		    		// rather than a recycled tile's photo and id.
		    		holder.imagenView.setImageDrawable(null);
		    		holder.imagenView.setTag(null);
		    		holder.imagenView.setOnClickListener(null);
		    		holder.imagenView.setOnLongClickListener(null);
		    	}
			} else {
				// an id of 0 marks the placeholder for taking a new photo
				holder.imagenView.setImageResource(R.drawable.makephoto);
				holder.imagenView.setTag(photoId);
				// Clearing the long-click listener stops a recycled photo tile from reporting long
				// presses on the placeholder.
				holder.imagenView.setOnLongClickListener(null);
		    	holder.imagenView.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View v) {
	    				Long mId = (Long)v.getTag();
	    				onPhotoClickListener.onPhotoTake(mId);
	    			}
				});
			}
		}
	}
	
	
	/**
	 * Holds the tile's image view, which is found once for each inflated view.
	 */
	private class ViewHolder {
		ImageView imagenView;
		
		ViewHolder(View view) {
			imagenView = view.findViewById(R.id.image);
		}
	}
	
}
