package nl.zalrenor.android.library.recyclerview.itemview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Your should have a view into which you should inflate your object's item view
 * then bind the inflated view to your object.
 * Example:
 *  public ViewHolder onCreateViewHolder(ViewGroup viewGroup) {
 *      View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_customer, null);
 *      return new VHCustomer(view);
 *  }
 *
 * @param <T> Represents the class type of your object
 */
public interface RecyclerItemView<T> {
    /**
     * Called once per new holder; the returned holder is later passed to onBindViewHolder.
     */
    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup);
    void onBindViewHolder(RecyclerView.ViewHolder holder, T item);
    /**
     * The adapter uses the first item view returning true, then passes the item to
     * onBindViewHolder as T unchecked.
     */
    boolean canHandleItem(Object object);
}
