package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the Google Maps Android SDK's SupportMapFragment, a renderer that is not rebuilt
 * here: a support Fragment with a plain view, whose getMapAsync hands over one GoogleMap on the
 * main thread.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap mGoogleMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mGoogleMap);
            }
        });
    }
}
