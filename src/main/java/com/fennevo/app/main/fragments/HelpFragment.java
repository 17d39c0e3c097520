/*
 * Builds a WebView in code as the fragment's whole view, loads the help URL into it and sets the
 * activity title.
 */
package com.fennevo.app.main.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennevo.app.Constants;
import com.fennevo.app.R;

/**
 * Shows the help web page.
 */
public class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // Links open inside this view rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The page is loaded each time the view is created, for example again after a
        // configuration change.
        webView.loadUrl(Constants.HELP_WEBPAGE_URL);
        if (getActivity() != null) {
            getActivity().setTitle(R.string.title_help);
        }
        return webView;
    }
}
