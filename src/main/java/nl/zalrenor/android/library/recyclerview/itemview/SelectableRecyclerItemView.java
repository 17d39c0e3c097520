package nl.zalrenor.android.library.recyclerview.itemview;

import android.support.v7.widget.RecyclerView;

/**
 * Interface to make item selectable
 */
public interface SelectableRecyclerItemView {
    /**
     * Called after every bind; implementations should set both states, since holders are reused.
     */
    void setSelected(RecyclerView.ViewHolder holder, boolean selected);
}
