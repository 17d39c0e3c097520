/*
 * Shows the intro's static welcome screen by inflating its layout without attaching it to the
 * container; it holds no state.
 */
package com.fennevo.app.intro;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennevo.app.R;

public class IntroWelcomeFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro_welcome, container, false);
    }

}
