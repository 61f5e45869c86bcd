package ibc.mobile.agroformap.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 *
 *		BaseViewHolder is an abstract class implemented for the generic
 *		adapter viewholder.
 *		{@link #onBind(int)} is specified to ensure that clear()
 *		gets called within the context of inherited classes. Also
 *		stores and gets the position variable.
 *
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {

    private int mCurrentPosition;
    protected abstract void clear();

    /**
     * Constructor
     * @param itemView: RecyclerView item view to be linked
     */
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    /**
     *  Stores the position of the bound item and calls {@link #clear()}.
     *
     *  @param position: the position of the item that this viewHolder holds info for
     */
    public void onBind(int position) {
        // The position is stored before clear() runs. Subclasses that override onBind call
        // super.onBind first, so a recycled view is reset before they fill it.
        mCurrentPosition = position;
        clear();
    }

    /**
     * Returns the position from the latest onBind, or 0 if the holder has not been bound yet.
     */
    public int getCurrentPosition() {
        return mCurrentPosition;
    }

}
