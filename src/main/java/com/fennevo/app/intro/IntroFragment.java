package com.fennevo.app.intro;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the setting pages shown in IntroActivity and SettingsActivity. Tells the host when its
 * view exists and when the pager shows or hides it; a page is only reported hidden after it was
 * reported shown, so it saves only after it was seen.
 */
public abstract class IntroFragment extends Fragment implements SettingFragmentInterface {

    protected OnFragmentInteractionListener mListener;
    private boolean mReportedVisible;

    public interface OnFragmentInteractionListener {
        void onIntroFragmentViewCreated(SettingFragmentInterface introFragment);

        void onIntroFragmentBecameVisible(SettingFragmentInterface introFragment);

        void onIntroFragmentBecameInvisible(SettingFragmentInterface introFragment);

        void invalidateAdditionalButton();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mListener != null) {
            mListener.onIntroFragmentViewCreated(this);
            // The pager may have made this page current before it was attached.
            if (getUserVisibleHint() && !mReportedVisible) {
                mReportedVisible = true;
                mListener.onIntroFragmentBecameVisible(this);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (mListener == null) {
            return;
        }
        if (isVisibleToUser) {
            mReportedVisible = true;
            mListener.onIntroFragmentBecameVisible(this);
        } else if (mReportedVisible) {
            mReportedVisible = false;
            mListener.onIntroFragmentBecameInvisible(this);
        }
    }

    /**
     * Called back by IntroActivity when this page left view. Pages override it to save.
     */
    public void onIntroFragmentBecameInvisible() {
    }

    @Override
    public int getIntroTitle() {
        return 0;
    }

    @Override
    public int getContentDescription() {
        return 0;
    }

    @Override
    public boolean isAdditionalButtonVisible() {
        return false;
    }

    @Override
    public String getAdditionalButtonText() {
        return "";
    }

    @Override
    public void onAdditionalButtonPressed() {
    }

    @Override
    public Fragment getFragment() {
        return this;
    }
}
