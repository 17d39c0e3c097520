/*
 * Callback for a long press on an item view, returning a boolean.
 */
package com.fennevo.app.util;

import android.view.View;

public interface OnItemLongClickListener {
    boolean onItemLongClick(View v);
}
