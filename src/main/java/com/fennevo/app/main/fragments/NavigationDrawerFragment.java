/*
 * Lists the drawer items in a RecyclerView, where taps reach onItemClick through
 * RecyclerItemClickListener. selectItem highlights an item, closes the drawer and reports its id
 * to the host. The host must implement NavigationDrawerCallbacks. It must call setUp after this
 * fragment's view exists, passing the drawer container's id, the DrawerLayout and the toolbar.
 */
package com.fennevo.app.main.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennevo.app.R;
import com.fennevo.app.adapter.DrawerRecyclerViewAdapter;
import com.fennevo.app.widget.recyclerview.RecyclerItemClickListener;
import com.fennevo.app.widget.recyclerview.itemview.DrawerRecyclerItemView;

import nl.zalrenor.android.library.recyclerview.item.RecyclerItem;

/**
 * Drawer list of the main screen. Items are reported by their id, never by their position.
 */
public class NavigationDrawerFragment extends Fragment implements RecyclerItemClickListener.OnItemClickListener {

    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int id);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private DrawerRecyclerViewAdapter mAdapter;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    /**
     * Read by setUp to decide whether the initial dashboard selection is reported.
     */
    private boolean mFromSavedInstanceState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFromSavedInstanceState = savedInstanceState != null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new DrawerRecyclerViewAdapter(getActivity());
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), this));
        return recyclerView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host activity does not implement
        // NavigationDrawerCallbacks.
        mCallbacks = (NavigationDrawerCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Requires an attached activity and a created view, because the dashboard selection goes
     * through markSelected, which reads mAdapter.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(drawerToggle);
        // Makes the toggle icon match the drawer's current open or closed state.
        drawerToggle.syncState();

        // After a restart the sections restore themselves, so the dashboard is reported only once.
        if (!mFromSavedInstanceState) {
            selectItem(DrawerRecyclerViewAdapter.DRAWER_ITEM_DASHBOARD);
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        RecyclerItem item = mAdapter.getItem(position);
        // The separator is no DrawerRecyclerItem and reports nothing.
        if (item instanceof DrawerRecyclerItemView.DrawerRecyclerItem) {
            selectItem(((DrawerRecyclerItemView.DrawerRecyclerItem) item).getId());
        }
    }

    private void selectItem(int id) {
        markSelected(id);
        // Before setUp there is no DrawerLayout. The item is still highlighted and reported, but
        // nothing is closed.
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(id);
        }
    }

    /**
     * Searches the items in order and highlights the first one with this id. An unknown id leaves
     * the highlight unchanged, and the host is not notified.
     */
    public void markSelected(int id) {
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            RecyclerItem item = mAdapter.getItem(i);
            if (item instanceof DrawerRecyclerItemView.DrawerRecyclerItem
                    && ((DrawerRecyclerItemView.DrawerRecyclerItem) item).getId() == id) {
                mAdapter.selectPosition(i);
                return;
            }
        }
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp, because mDrawerLayout is null until then.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }
}
