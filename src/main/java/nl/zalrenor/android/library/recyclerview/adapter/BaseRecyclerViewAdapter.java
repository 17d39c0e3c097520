/*
 * Drives a RecyclerView from a list of RecyclerItem objects and a map from view type numbers to
 * RecyclerItemView handlers. getItemViewType picks the first handler whose canHandleItem accepts
 * the item, onCreateViewHolder asks that handler for a holder, and onBindViewHolder looks the
 * handler up again to bind the item and, for selectable handlers, apply the selection state. A
 * RecyclerItemSelector keeps the selected positions and calls back into onSelectionChange, which
 * rebinds every row.
 */
package nl.zalrenor.android.library.recyclerview.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.zalrenor.android.library.recyclerview.item.RecyclerItem;
import nl.zalrenor.android.library.recyclerview.itemview.RecyclerItemView;
import nl.zalrenor.android.library.recyclerview.itemview.SelectableRecyclerItemView;

public class BaseRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements RecyclerItemSelector.OnSelectionChangeListener  {

    /**
     * May be null, in which case the adapter reports zero items; add and remove need a non-null
     * list.
     */
    private List<? super RecyclerItem> recyclerViewItems;

    /**
     * Keys are the view type numbers handed to RecyclerView; each value renders one class of item.
     */
    private Map<Integer, RecyclerItemView> viewTypeToItemView;

    private RecyclerItemSelector mRecyclerItemSelector;

    public BaseRecyclerViewAdapter() {
        this(null);
    }

    public BaseRecyclerViewAdapter(Map<Integer, RecyclerItemView> viewTypeToItemView) {
        this(viewTypeToItemView, null);
    }

    public BaseRecyclerViewAdapter(Map<Integer, RecyclerItemView> viewTypeToItemView,
                                   List<? super RecyclerItem> recyclerViewItems) {
        this.viewTypeToItemView = viewTypeToItemView;
        this.recyclerViewItems = recyclerViewItems;
        // The adapter listens to its own selector, so every selection change triggers a full
        // rebind.
        mRecyclerItemSelector = new RecyclerItemSelector();
        mRecyclerItemSelector.setOnSelectionChangeListener(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerItemView recyclerItemView = viewTypeToItemView.get(viewType);
        if (recyclerItemView == null) {
            throw new RuntimeException("There is no type that matches the type "
                    + viewType + " + make sure you're using types correctly");
        }

        return recyclerItemView.onCreateViewHolder(viewGroup);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RecyclerItemView recyclerItemView = viewTypeToItemView.get(getItemViewType(position));
        if (recyclerItemView == null) {
            throw new RuntimeException("There is no type that matches the type "
                    + getItemViewType(position) + " + make sure you're using types correctly");
        }

        //noinspection unchecked
        recyclerItemView.onBindViewHolder(holder, getItem(position));

        // Selection is applied after binding so a recycled holder never keeps the highlight of the
        // row it showed before.
        if (recyclerItemView instanceof SelectableRecyclerItemView) {
            ((SelectableRecyclerItemView)recyclerItemView).setSelected(holder, mRecyclerItemSelector.isItemSelected(position));
        }
    }

    @Override
    public int getItemCount() {
        return recyclerViewItems == null ? 0 : recyclerViewItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        RecyclerItem item = getItem(position);
        // Map iteration order decides the winner if several handlers accept the same item. For
        // example, with {0: drawer handler, 1: separator handler}, a SeperatorRecyclerItem fails
        // the drawer handler's class check and gets type 1.
        for (Map.Entry<Integer, RecyclerItemView> entry : viewTypeToItemView.entrySet()) {
            if (entry.getValue().canHandleItem(item)) {
                return entry.getKey();
            }
        }

        throw new RuntimeException("Can't determine item view type for object " + item.getClass());
    }

    /* [BEGIN] Custom methods */

    public List<? super RecyclerItem> getItems() {
        return recyclerViewItems;
    }

    public void setItems(List<? super RecyclerItem> items) {
        this.recyclerViewItems = items;
    }

    public Map<Integer, RecyclerItemView> getViewTypeToItemView() {
        return viewTypeToItemView;
    }

    public void setViewTypeToItemView(Map<Integer, RecyclerItemView> viewTypeToItemView) {
        this.viewTypeToItemView = viewTypeToItemView;
    }

    public void setViewTypeToItemView(List<RecyclerItemView> recyclerItemViews) {
        Map<Integer, RecyclerItemView> viewTypeToItemView = new HashMap<>();
        // The list index becomes the view type, so the first handler is type 0, the second type 1,
        // and so on.
        for (int i = 0; i < recyclerItemViews.size(); i++) {
            viewTypeToItemView.put(i, recyclerItemViews.get(i));
        }
        this.viewTypeToItemView = viewTypeToItemView;
    }

    public void remove(int position) {
        if (position < recyclerViewItems.size()) {
            recyclerViewItems.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void add(List<? extends RecyclerItem> items) {
        if (items != null && items.size() > 0) {
            // Taken before addAll so the inserted range starts at the old end: with 5 items and 3
            // added, rows 5 to 7 are announced.
            int lastPosition = recyclerViewItems.size();
            recyclerViewItems.addAll(items);
            notifyItemRangeInserted(lastPosition, items.size());
        }
    }

    public void clearSelection() {
        mRecyclerItemSelector.clear();
    }

    public void selectPosition(int position) {
        selectPosition(position, false);
    }

    public void selectPosition(int position, boolean extend) {
        mRecyclerItemSelector.setSelected(position, extend);
    }

    public RecyclerItem getItem(int position) {
        // Returns null for NO_POSITION or any index outside the list instead of throwing.
        return position != RecyclerView.NO_POSITION && position >= 0 && position < recyclerViewItems.size() ? (RecyclerItem)recyclerViewItems.get(position) : null;
    }

    /* [END] */

    @Override
    public void onSelectionChange(List<Integer> selectedPositions) {
        notifyDataSetChanged();
    }
}
