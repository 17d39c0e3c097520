/*
 * Declares a RecyclerView subclass that adds no behaviour of its own; each of its three
 * constructors only forwards its arguments to the matching RecyclerView constructor.
 */
package com.fennevo.app.widget.recyclerview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class AppointmentRecyclerView extends RecyclerView {

    public AppointmentRecyclerView(Context context) {
        super(context);
    }

    public AppointmentRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppointmentRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
