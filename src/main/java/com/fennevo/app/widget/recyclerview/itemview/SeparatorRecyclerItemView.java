/*
 * Supplies a fixed separator row. SeperatorRecyclerItem carries no data and only marks a list
 * position; the constructor registers that class so the adapter routes such items here, and
 * onCreateViewHolder inflates the separator layout into a holder with no fields.
 */
package com.fennevo.app.widget.recyclerview.itemview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennevo.app.R;

import nl.zalrenor.android.library.recyclerview.item.RecyclerItem;
import nl.zalrenor.android.library.recyclerview.itemview.AbstractRecyclerItemView;

public class SeparatorRecyclerItemView extends AbstractRecyclerItemView<SeparatorRecyclerItemView.SeperatorRecyclerItem> {

    public static class SeperatorRecyclerItem implements RecyclerItem {
    }

    public SeparatorRecyclerItemView() {
        super(SeperatorRecyclerItem.class);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_separator, null);
        return new VHSeparatorItem(view);
    }

    /**
     * Nothing to bind, since the item has no data and the layout is static.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, SeperatorRecyclerItem item) {
    }

    class VHSeparatorItem extends RecyclerView.ViewHolder {

        public VHSeparatorItem(View itemView) {
            super(itemView);
        }
    }
}
