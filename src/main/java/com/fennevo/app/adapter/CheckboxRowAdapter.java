/*
 * Array adapter that shows CheckboxRow items as a label plus checkbox and reports which labels are
 * checked. It keeps its own backing list, filled through add and emptied through clear, and the
 * count, item lookup and view building all read that list. The list given to the constructor is
 * not used by them. getCheckedRows turns the checked rows into a set of their texts.
 */
package com.fennevo.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fennevo.app.R;
import com.fennevo.app.view.CheckboxRow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class CheckboxRowAdapter extends ArrayAdapter<CheckboxRow> {

    /**
     * Only source of rows for this adapter; the list passed to the constructor goes to
     * ArrayAdapter and is never read by these overrides.
     */
    private ArrayList<CheckboxRow> bluetoothList = new ArrayList<>();

    public CheckboxRowAdapter(Context context, int textViewResourceId, ArrayList<CheckboxRow> notes) {
        super(context, textViewResourceId, notes);
    }

    @Override
    public int getCount() {
        return this.bluetoothList.size();
    }

    /**
     * Neither add nor clear calls notifyDataSetChanged, so callers must call it afterwards for the
     * list view to refresh.
     */
    @Override
    public void add(CheckboxRow object) {
        bluetoothList.add(object);
    }

    @Override
    public CheckboxRow getItem(int index) {
        return this.bluetoothList.get(index);
    }

    @Override
    public void clear() {
        this.bluetoothList.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder viewHolder;

        // A new row view is inflated once and its child views cached in a ViewHolder tag; recycled
        // rows reuse that holder instead of looking the views up again.
        if (row == null) {
            LayoutInflater viewInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = viewInflater.inflate(R.layout.row_checkbox, null);

            viewHolder = new ViewHolder();
            viewHolder.row_text = (TextView) row.findViewById(R.id.textView);
            viewHolder.row_checkbox = (CheckBox) row.findViewById(R.id.checkbox);
            row.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) row.getTag();
        }

        CheckboxRow bluetoothDevice = bluetoothList.get(position);
        viewHolder.row_text.setText(bluetoothDevice.getText());
        viewHolder.row_checkbox.setChecked(bluetoothDevice.isChecked());
        // The row object rides on the checkbox tag, so a listener on the checkbox can tell which
        // item it belongs to.
        viewHolder.row_checkbox.setTag(bluetoothDevice);

        return row;
    }

    /**
     * Rows with the same text collapse into one entry, and an empty set is returned when nothing
     * is checked.
     */
    public Set<String> getCheckedRows() {
        Set<String> checkedDevices = new HashSet<>();
        //Iterate through bluetoothList and collect the text of every checked row
        for (CheckboxRow row : bluetoothList) {
            if (row.isChecked()) {
                checkedDevices.add(row.getText());
            }
        }
        return checkedDevices;
    }

    private class ViewHolder {
        TextView row_text;
        CheckBox row_checkbox;
    }
}
