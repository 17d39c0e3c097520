package nl.zalrenor.android.library.recyclerview.item;

/**
 * Item in recycler view: may be item, header, footer, etc, need to link View and item type(current pojo class)
 */

public interface RecyclerItem {
}
