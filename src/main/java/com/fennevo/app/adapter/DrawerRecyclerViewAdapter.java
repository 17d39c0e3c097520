/*
 * Recycler adapter for the navigation drawer that registers two item views, an icon-and-title row
 * and a separator, and fills itself with a fixed menu during construction. Each menu row carries
 * one of the DRAWER_ITEM_ ids, an icon and a localized title. The separator sits between the
 * contacts and settings entries.
 */
package com.fennevo.app.adapter;

import android.content.Context;

import com.fennevo.app.R;
import com.fennevo.app.widget.recyclerview.itemview.DrawerRecyclerItemView;
import com.fennevo.app.widget.recyclerview.itemview.SeparatorRecyclerItemView;

import java.util.ArrayList;
import java.util.List;

import nl.zalrenor.android.library.recyclerview.adapter.BaseRecyclerViewAdapter;
import nl.zalrenor.android.library.recyclerview.item.RecyclerItem;
import nl.zalrenor.android.library.recyclerview.itemview.RecyclerItemView;

public class DrawerRecyclerViewAdapter extends BaseRecyclerViewAdapter {

    public static final int DRAWER_ITEM_DASHBOARD = 0;
    public static final int DRAWER_ITEM_APPOINTMENTS = 1;
    public static final int DRAWER_ITEM_CONTACTS = 2;
    public static final int DRAWER_ITEM_REPORTS = 3;
    public static final int DRAWER_ITEM_SETTINGS = 4;
    public static final int DRAWER_ITEM_HELP = 5;

    private Context mContext;

    public DrawerRecyclerViewAdapter(Context context) {
        this.mContext = context;

        List<RecyclerItemView> viewTypeToRecyclerItemView = new ArrayList<>();
        viewTypeToRecyclerItemView.add(new DrawerRecyclerItemView(context));
        viewTypeToRecyclerItemView.add(new SeparatorRecyclerItemView());

        // The item views are registered before buildDrawerItems runs, so both item kinds it adds
        // already have a view to bind them.
        setViewTypeToItemView(viewTypeToRecyclerItemView);
        buildDrawerItems();
    }

    private void buildDrawerItems() {
        List<RecyclerItem> items = new ArrayList<>();

        // Ids here happen to equal adapter positions: dashboard 0, appointments 1, contacts 2,
        // separator at 3, settings 4, help 5. Adding or removing an entry breaks that match, so
        // code that handles clicks must compare ids, not positions.
        items.add(new DrawerRecyclerItemView.DrawerRecyclerItem(DRAWER_ITEM_DASHBOARD, R.drawable.ic_home_black_24dp, mContext.getString(R.string.drawer_item_dashboard)));
        items.add(new DrawerRecyclerItemView.DrawerRecyclerItem(DRAWER_ITEM_APPOINTMENTS, R.drawable.ic_today_black_24dp, mContext.getString(R.string.drawer_item_appointments)));
        items.add(new DrawerRecyclerItemView.DrawerRecyclerItem(DRAWER_ITEM_CONTACTS, R.drawable.ic_account_circle_black_24dp, mContext.getString(R.string.drawer_item_contacts)));
        items.add(new SeparatorRecyclerItemView.SeperatorRecyclerItem());
        items.add(new DrawerRecyclerItemView.DrawerRecyclerItem(DRAWER_ITEM_SETTINGS, R.drawable.ic_settings_black_24dp, mContext.getString(R.string.drawer_item_settings)));
        items.add(new DrawerRecyclerItemView.DrawerRecyclerItem(DRAWER_ITEM_HELP, R.drawable.ic_help_black_24dp, mContext.getString(R.string.drawer_item_help)));

        setItems(items);
        // The menu is built only once, in the constructor, so its titles stay in the language the
        // context had at that time.
        notifyDataSetChanged();
    }
}
