/*
 * Drives RecyclerItemSelector with toggle, set and clear calls and stores each list that the
 * listener receives as a string. The last assertion therefore checks both that positions stay in
 * the order they were selected and that each call, clear included, gives exactly one report.
 */
package nl.zalrenor.android.library.recyclerview.adapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class RecyclerItemSelectorTest {

    @Test
    public void togglingSelectsAndDeselectsPositionsAndReportsEachChange() {
        RecyclerItemSelector selector = new RecyclerItemSelector();
        final List<String> reports = new ArrayList<>();
        selector.setOnSelectionChangeListener(new RecyclerItemSelector.OnSelectionChangeListener() {
            @Override
            public void onSelectionChange(List<Integer> selectedPositions) {
                reports.add(selectedPositions.toString());
            }
        });
        selector.toggleSelection(3);
        selector.toggleSelection(0);
        selector.toggleSelection(5);
        // Position 0 is taken off by value, not the entry at index 0.
        selector.toggleSelection(0);
        assertTrue(selector.isItemSelected(3));
        assertFalse(selector.isItemSelected(0));
        assertEquals(2, selector.getSelectedItemsCount());
        // The one-argument setSelected replaces the whole selection: [3, 5] becomes [7].
        selector.setSelected(7);
        // Selecting a selected position again keeps it once, so one toggle takes it off.
        selector.setSelected(7, true);
        assertEquals(1, selector.getSelectedItemsCount());
        selector.toggleSelection(7);
        assertFalse(selector.isItemSelected(7));
        // Clearing an empty selection still reports the empty list once more.
        selector.clear();
        assertEquals(0, selector.getSelectedItemsCount());
        // Removing 0 from [3, 0, 5] leaves [3, 5] in the same order.
        assertEquals("[[3], [3, 0], [3, 0, 5], [3, 5], [7], [7], [], []]", reports.toString());
    }
}
