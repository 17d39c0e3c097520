/*
 * Last intro page. Each time it resumes and READ_CONTACTS has been granted, it runs
 * SyncContactList.SyncContacts with the application object on a background AsyncTask.
 */
package com.fennevo.app.intro;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennevo.app.R;
import com.fennevo.app.SamApplication;

public class IntroFinalFragment extends IntroFragment {

    public IntroFinalFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro_final, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The permission is only checked here and never requested. If the user denied it on an
        // earlier page, no sync runs.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            new SyncAsyncTask().execute();
        }
    }

    private class SyncAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // By the time the background work runs, the fragment may no longer have an activity,
            // and then the sync is skipped.
            if (getActivity() != null)
                SyncContactList.SyncContacts((SamApplication) getActivity().getApplication());
            return null;
        }
    }
}
