/*
 * Supplies the row view for navigation drawer entries. DrawerRecyclerItem holds an id, an icon
 * resource and a title; onCreateViewHolder inflates a row and wraps it in VHDrawerItem,
 * onBindViewHolder puts the title and icon into it, and setSelected then tints both. Because this
 * class extends AbstractSelectableRecyclerItemView, the adapter calls setSelected after every
 * bind, so selection colours are reapplied whenever a recycled holder is rebound.
 */
package com.fennevo.app.widget.recyclerview.itemview;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennevo.app.R;

import nl.zalrenor.android.library.recyclerview.item.RecyclerItem;
import nl.zalrenor.android.library.recyclerview.itemview.AbstractSelectableRecyclerItemView;

public class DrawerRecyclerItemView extends AbstractSelectableRecyclerItemView<DrawerRecyclerItemView.DrawerRecyclerItem> {

    /**
     * Plain data holder; the adapter routes items to this view by class, so every
     * DrawerRecyclerItem, whatever its id, gets this row layout.
     */
    public static class DrawerRecyclerItem implements RecyclerItem {

        private int mId;
        /**
         * Drawable resource id, passed straight to setImageResource when binding.
         */
        private int mIcon;
        private String mTitle;

        public DrawerRecyclerItem(int id, int icon, String title) {
            mId = id;
            mIcon = icon;
            mTitle = title;
        }

        public int getId() {
            return mId;
        }

        public void setId(int id) {
            mId = id;
        }

        public int getIcon() {
            return mIcon;
        }

        public void setIcon(int icon) {
            mIcon = icon;
        }

        public String getTitle() {
            return mTitle;
        }

        public void setTitle(String title) {
            mTitle = title;
        }

    }

    /**
     * Kept only to resolve colour resources in setSelected.
     */
    private Context mContext;

    public DrawerRecyclerItemView(Context context) {
        super(DrawerRecyclerItem.class);
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
        // Inflating with a null parent drops the root layout parameters from the XML, so full
        // width and content height are set explicitly below.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_drawer_item, null);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);

        return new VHDrawerItem(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, DrawerRecyclerItem item) {
        VHDrawerItem itemHolder = (VHDrawerItem)holder;
        itemHolder.tvTitle.setText(item.getTitle());
        itemHolder.ivIcon.setImageResource(item.getIcon());
    }

    @Override
    public void setSelected(RecyclerView.ViewHolder holder, boolean selected) {
        VHDrawerItem itemHolder = (VHDrawerItem)holder;

        // Selected rows use one colour for both icon and title; unselected rows use separate icon
        // and title colours.
        if (selected) {
            itemHolder.ivIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.drawer_item_selected));
            itemHolder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.drawer_item_selected));
        } else {
            itemHolder.ivIcon.setColorFilter(ContextCompat.getColor(mContext, R.color.drawer_item_icon_normal));
            itemHolder.tvTitle.setTextColor(ContextCompat.getColor(mContext, R.color.drawer_item_title_normal));
        }
    }

    class VHDrawerItem extends RecyclerView.ViewHolder {

        ImageView ivIcon;
        TextView tvTitle;

        public VHDrawerItem(View itemView) {
            super(itemView);

            ivIcon = (ImageView) itemView.findViewById(R.id.image_icon);
            tvTitle = (TextView) itemView.findViewById(R.id.text_title);
        }
    }

}
