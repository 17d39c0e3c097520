/*
 * Builds a horizontal row in code: a title that takes all the width left over, and a check box
 * that only reflects setChecked.
 */
package com.fennevo.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row with a title and a check box. The box only shows the state; the row's owner toggles it.
 */
public class CheckItemView extends LinearLayout {

    private TextView mTitle;
    private CheckBox mCheckBox;

    public CheckItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        mTitle = new TextView(context);
        // Width 0 with weight 1 lets the title fill the space the box does not use.
        addView(mTitle, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mCheckBox = new CheckBox(context);
        // The box is neither clickable nor focusable, so touches and focus go to the row and the
        // box never changes by itself.
        mCheckBox.setClickable(false);
        mCheckBox.setFocusable(false);
        addView(mCheckBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setChecked(boolean checked) {
        mCheckBox.setChecked(checked);
    }
}
