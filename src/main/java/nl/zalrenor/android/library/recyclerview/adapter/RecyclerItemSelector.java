/*
 * Keeps the selected list positions as an ordered list without duplicates and tells one optional
 * listener after every change. clear, setSelected and toggleSelection each change the list and
 * then call notifySelectionChange.
 */
package nl.zalrenor.android.library.recyclerview.adapter;

import java.util.ArrayList;
import java.util.List;

public class RecyclerItemSelector {

    public interface OnSelectionChangeListener {
        void onSelectionChange(List<Integer> selectedPositions);
    }

    private List<Integer> selectedPositions = new ArrayList<>();

    private OnSelectionChangeListener mOnSelectionChangeListener;

    public boolean isItemSelected(int position){
        return selectedPositions.contains(position);
    }

    public void clear() {
        selectedPositions.clear();
        notifySelectionChange();
    }

    public void setSelected(int position) {
        setSelected(position, false);
    }

    /**
     * Without extend, the new position replaces the whole selection; with extend, it is added to
     * the existing selection, giving multi-select.
     */
    public void setSelected(int position, boolean extend) {
        if (!extend) {
            selectedPositions.clear();
        }
        // A position is kept once, however often it is selected.
        if (!selectedPositions.contains(position)) {
            selectedPositions.add(position);
        }
        notifySelectionChange();
    }

    public void toggleSelection(int position) {
        if (selectedPositions.contains(position)) {
            // indexOf turns the value into an index, since remove(int) would otherwise drop the
            // entry at index position rather than the value.
            selectedPositions.remove(selectedPositions.indexOf(position));
        } else {
            selectedPositions.add(position);
        }
        notifySelectionChange();
    }

    public int getSelectedItemsCount() {
        return selectedPositions.size();
    }

    public List<Integer> getSelectedPositions() {
        // Returns the live list, so callers that modify it change the selection without a listener
        // callback.
        return selectedPositions;
    }

    public OnSelectionChangeListener getOnSelectionChangeListener() {
        return mOnSelectionChangeListener;
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener onSelectionChangeListener) {
        mOnSelectionChangeListener = onSelectionChangeListener;
    }

    private void notifySelectionChange() {
        if (mOnSelectionChangeListener != null) {
            mOnSelectionChangeListener.onSelectionChange(selectedPositions);
        }
    }
}
