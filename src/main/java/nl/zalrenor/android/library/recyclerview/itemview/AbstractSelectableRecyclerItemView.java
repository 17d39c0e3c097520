package nl.zalrenor.android.library.recyclerview.itemview;

/**
 * The class to be extended from in the application
 * @param <T> Recycler pojo class
 */
public abstract class AbstractSelectableRecyclerItemView<T> extends AbstractRecyclerItemView<T>
        implements SelectableRecyclerItemView {

    /**
     * Only adds the marker interface, so the adapter also calls setSelected.
     */
    public AbstractSelectableRecyclerItemView(Class itemCls) {
        super(itemCls);
    }
}
