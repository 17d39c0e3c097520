/*
 * Runs the onboarding wizard: a ViewPager of seven fragment pages, stepped through with Next and
 * Back. Next on the last page records that the first run is over and opens MainActivity. Each page
 * change updates the header image and the navigation row. The pages report when they show and hide
 * through IntroFragment.OnFragmentInteractionListener, so the activity can show their title,
 * description and optional extra button, and forward that button's clicks to the visible page.
 * mVisibleSettingFragment holds the current page between those two calls, so
 * invalidateAdditionalButton can refresh the button label later.
 */
package com.fennevo.app.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennevo.app.R;
import com.fennevo.app.main.MainActivity;
import com.fennevo.app.util.PreferenceEditor;

public class IntroActivity extends AppCompatActivity implements FlowControlListener,
        ViewPager.OnPageChangeListener, IntroFragment.OnFragmentInteractionListener {

    private ViewPager mViewPager;
    private Button btnNext;
    private Button btnAdditional;
    private ImageView ivIntroProgress;
    private LinearLayout llIntroNavigation;
    private TextView tvIntroTitle;
    private TextView tvIntroDescription;
    private View rlHeaderContainer;
    /**
     * Null while no page has reported itself visible. Only invalidateAdditionalButton reads it.
     */
    private SettingFragmentInterface mVisibleSettingFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        btnNext = (Button) findViewById(R.id.btnNext);
        btnAdditional = (Button) findViewById(R.id.btnAdditional);
        ivIntroProgress = (ImageView) findViewById(R.id.ivIntroProgress);
        llIntroNavigation = (LinearLayout) findViewById(R.id.llIntroNavigation);
        tvIntroTitle = (TextView) findViewById(R.id.tvIntroTitle);
        tvIntroDescription = (TextView) findViewById(R.id.tvIntroDescription);

        rlHeaderContainer = findViewById(R.id.rlHeaderContainer);

        mViewPager = (ViewPager) findViewById(R.id.pager_intro);
        mViewPager.setAdapter(new IntroPagerAdapter(getSupportFragmentManager()));
        mViewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onBackPressed() {
        // On the first page, Back leaves the activity. On any other page it moves one page back
        // instead.
        if (mViewPager.getCurrentItem() == 0)
            super.onBackPressed();
        else
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
    }

    public void onPagerButtonClicked(View view) {
        // Moves focus to the pressed button before acting.
        view.requestFocusFromTouch();

        switch (view.getId()) {
            case R.id.btnNext:
                // next button clicked
                if (mViewPager.getCurrentItem() + 1 == IntroPagerAdapter.INTRO_PAGE_COUNT) {
                    // start main activity
                    PreferenceEditor preferenceEditor = new PreferenceEditor(this);
                    // The flag is saved before MainActivity starts.
                    preferenceEditor.saveFirstTime(false);
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    // Finishing removes the intro from the back stack, so Back from MainActivity
                    // does not return here.
                    finish();
                } else {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }
                break;

        }
    }

    @Override
    public void enableButtonControl() {
        btnNext.setEnabled(true);
    }

    @Override
    public void disableButtonControl() {
        btnNext.setEnabled(false);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        setTopImage(position);
        toggleNavigation(position);
    }

    private void setTopImage(final int position) {
        // top progress image, the first step does not have a corresponding
        // image, so the image is only set from step 2 and further
        if (position > 0) {
            // The drawable name is built from the position. For example, position 3 looks up
            // intro_step_3 in this package's drawables.
            String resourceName = "intro_step_" + position;
            String packageName = getPackageName();

            int drawableResourceId = getResources()
                    .getIdentifier(resourceName, "drawable", packageName);

            ivIntroProgress.setImageDrawable(ContextCompat.getDrawable(this, drawableResourceId));

            // The header is shown only from position 1 onward and hidden on the welcome page.
            rlHeaderContainer.setVisibility(View.VISIBLE);
        } else {
            rlHeaderContainer.setVisibility(View.GONE);
        }
    }

    private void toggleNavigation(int position) {
        // The navigation row is hidden on the welcome page (0) and the final page (6). INVISIBLE
        // keeps its space in the layout, so the layout does not jump.
        if (position != 0 && position != 6)
            llIntroNavigation.setVisibility(View.VISIBLE);
        else {
            llIntroNavigation.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onIntroFragmentViewCreated(SettingFragmentInterface introFragment) {

    }

    @Override
    public void onIntroFragmentBecameVisible(final SettingFragmentInterface introFragment) {
        mVisibleSettingFragment = introFragment;
        // Resource ids of 0 or less mean the page has no text, so the view is cleared and old text
        // from the previous page does not remain.
        if (introFragment.getIntroTitle() > 0) {
            tvIntroTitle.setText(introFragment.getIntroTitle());
        } else {
            tvIntroTitle.setText("");
        }

        if (introFragment.getContentDescription() > 0) {
            tvIntroDescription.setText(introFragment.getContentDescription());
        } else {
            tvIntroDescription.setText("");
        }

        // The listener is replaced every time a page shows, so the extra button always acts on the
        // page now in view.
        btnAdditional.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                introFragment.onAdditionalButtonPressed();
            }
        });

        updateAdditionalButton(introFragment);
    }

    @Override
    public void onIntroFragmentBecameInvisible(SettingFragmentInterface introFragment) {
        // The reference is cleared before the page is told. Only IntroFragment instances get the
        // callback, which pages such as the rates and contact groups pages use to save their
        // input.
        mVisibleSettingFragment = null;
        if (introFragment instanceof IntroFragment) {
            ((IntroFragment) introFragment).onIntroFragmentBecameInvisible();
        }
    }

    @Override
    public void invalidateAdditionalButton() {
        // Requests that arrive while no page is visible are ignored.
        if (mVisibleSettingFragment != null)
            updateAdditionalButton(mVisibleSettingFragment);
    }

    private void updateAdditionalButton(SettingFragmentInterface settingFragmentInterface) {
        // GONE removes the button from the layout entirely when the page has no extra action.
        int additionalButtonVisibility = settingFragmentInterface.isAdditionalButtonVisible() ?
                View.VISIBLE : View.GONE;
        btnAdditional.setText(settingFragmentInterface.getAdditionalButtonText());
        btnAdditional.setVisibility(additionalButtonVisibility);
    }

    /**
     * Creates a new fragment for each position when the pager needs it. FragmentStatePagerAdapter
     * may destroy off-screen pages and keep only their saved state.
     */
    public static class IntroPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Must match the cases 0 to 6 below, the Next check, and the last-page check in
         * toggleNavigation.
         */
        public static final int INTRO_PAGE_COUNT = 7;

        public IntroPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case 0:
                    fragment = new IntroWelcomeFragment();
                    break;
                case 1:
                    fragment = new IntroSelectCalendarFragment();
                    break;
                case 2:
                    fragment = new IntroContactGroupsSelectionFragment();
                    break;
                case 3:
                    fragment = new IntroSelectBlueToothDeviceFragment();
                    break;
                case 4:
                    fragment = new IntroStartLocationFragment();
                    break;
                case 5:
                    fragment = new IntroRatesFragment();
                    break;
                case 6:
                    fragment = new IntroFinalFragment();
                    break;
                // Positions outside 0 to 6 fall back to the welcome page.
                default:
                    fragment = new IntroWelcomeFragment();
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return INTRO_PAGE_COUNT;
        }
    }
}
