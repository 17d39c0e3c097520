package com.fennevo.app.view;

/**
 * One row of CheckboxRowAdapter: a text and its checked state.
 */
public class CheckboxRow {

    private String text;
    private boolean checked;

    public CheckboxRow(String text, boolean checked) {
        this.text = text;
        this.checked = checked;
    }

    public String getText() {
        return text;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
