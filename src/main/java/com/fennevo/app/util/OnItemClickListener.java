/*
 * Callback for a click on a list item, receiving the clicked view.
 */
package com.fennevo.app.util;

import android.view.View;

public interface OnItemClickListener {
    public void onItemClick(View v);
}
