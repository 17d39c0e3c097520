package nl.zalrenor.android.library.recyclerview.itemview;

/**
 * The class to be extended from in the application
 *
 * @param <T> Recycler pojo class
 */
public abstract class AbstractRecyclerItemView<T> implements RecyclerItemView<T> {

    private Class mItemCls; // generic to Class, for compare in canHandleItem()

    public AbstractRecyclerItemView(Class itemCls) {
        mItemCls = itemCls;
    }

    @Override
    public boolean canHandleItem(Object object) {
        // Matches by instanceof, so subclasses of the item class match too; a null item or class
        // never matches.
        return mItemCls != null && mItemCls.isInstance(object);
    }

}
