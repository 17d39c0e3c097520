package com.fennevo.app.main.fragments;

import android.app.Fragment;

/**
 * Section of drawer id 3, which the drawer does not offer; it shows nothing.
 */
public class ReportFragment extends Fragment {
}
