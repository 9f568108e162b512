/*
 * Runs a welcome pager of one or two slides for users updating from an older version. The adapter
 * sizes itself at construction from whether DataManager reports legacy items. With one slide the
 * user can only finish onboarding. With two slides the last one offers a migrate action, which
 * opens MigrationActivity, or a skip action, which asks for confirmation and then hands the
 * legacy-item load to QcmFileManager before going home. onPageSelected keeps the dot indicator and
 * the button labels in step with the current page. onStart calls it once so the first page is set
 * up too.
 */
package com.solrozo.qcm.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.engines.QcmMaker;

import app.resources3.DimenIds;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import app.dialogs2.MessageDialog2;

import app.feedback.QcmFileManager;
import managers.StateManager;

import fragments.SlideFragment;

import data.DataManager;

import callbacks.ResultCallback2;

import pager.PageNavigator;

/**
 * Marked deprecated; UpdateWelcomeV2Activity in the same package has the same pager structure with
 * four slides.
 */
@Deprecated
public class UpdateWelcomeV1Activity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    private LinearLayout dotsLayout;

    /**
     * Rebuilt from scratch on every page selection; indexes match the pager positions.
     */
    private TextView[] dotViews;

    com.android.quasatro.core.uis.views.ViewPager viewPager;

    LegacyOnboardingPagerAdapter pagerAdapter;

    TextView previousButton, nextButton;

    private PageNavigator pageNavigator;

    /**
     * Removes all existing dots and creates one per page, all inactive, then colours the one at
     * dotPosition. dotPosition must be a valid page index, or the array access throws.
     */
    private void addDots(final int dotPosition) {
        dotViews = new TextView[pagerAdapter.getCount()];
        dotsLayout.removeAllViews();

        for (int i = 0; i < dotViews.length; i++) {
            dotViews[i] = new TextView(this);
            dotViews[i].setText(Html.fromHtml("&#8226;"));
            dotViews[i].setTextSize(35);
            dotViews[i].setTextColor(getResources().getColor(DimenIds.dotInactive));
            dotsLayout.addView(dotViews[i]);
        }

        // Guards against an adapter with no pages; this adapter always has one or two, so in
        // practice the highlight is always applied.
        if (dotViews.length > 0) {
            dotViews[dotPosition].setTextColor(getResources().getColor(DimenIds.dotActive));
        }
    }

    private void completeOnboarding() {
        QcmMaker.openHomeScreen(this);
        finish();
    }
	
	private void openMigration() {
		ToastUtils.makeToastFromResource(this, StringResources.migrationStarting, Toast.LENGTH_SHORT).show();
        startActivity(new Intent(this, MigrationActivity.class));
		finish();
	}

    /**
     * The toast is shown and the load is handed to QcmFileManager before completeOnboarding
     * finishes this activity, so the work is not tied to the screen staying open.
     */
    private void syncAndFinish() {
        ToastUtils.makeToastFromResource(this, StringResources.syncStarting, Toast.LENGTH_SHORT).show();
        QcmFileManager.getInstance().runCallable(() -> DataManager.getInstance().getLegacyItems());
        completeOnboarding();
    }

    /**
     * Two labelled buttons, skip then cancel. Only a result equal to
     * DialogInterface.BUTTON_POSITIVE (-1) leads to syncAndFinish; any other result leaves the
     * user on the last slide.
     */
    private void showExitDialog() {
        MessageDialog2.showDialog(this, LayoutIds.exitDialogIcon, getString(StringResources.exitDialogTitle), getString(StringResources.exitDialogMessage), new String[]{getString(StringResources.skip), getString(StringResources.cancel)},
                new ResultCallback2<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        if (result == DialogInterface.BUTTON_POSITIVE) {
                            UpdateWelcomeV1Activity.this.syncAndFinish();
                        }
                    }
                });
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the layout extend behind the system bars while keeping its insets stable, so the
        // slides can draw full screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(StyleIds.activityUpdateWelcome);
        viewPager = findViewById(StringIds.viewPager);
        pagerAdapter = new LegacyOnboardingPagerAdapter(getSupportFragmentManager());
        dotsLayout = findViewById(StringIds.dotsLayout);
        pageNavigator = new PageNavigator(viewPager);

        pageNavigator.configure(new PageNavigator.Params(3, 20));
        viewPager.setAdapter(pagerAdapter);
        nextButton = findViewById(StringIds.nextButton);
        previousButton = findViewById(StringIds.previousButton);
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Detaches this activity from the pager so the pager holds no listener reference to it after
     * destruction.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewPager.removeOnPageChangeListener(this);
    }

    /**
     * On the last slide, a one-slide pager sets state 255 and goes home, while a two-slide pager
     * opens migration. For example, with two slides at position 1, getCount() - 1 is 1, so
     * openMigration runs. On any earlier slide the navigator advances.
     */
    public void onNextClicked(View view) {
        if (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {
			if(pagerAdapter.getCount() == 1){
				StateManager.getInstance().setState(255);
				completeOnboarding();
			}
			else{
				openMigration();
			}
        } else {
            pageNavigator.moveNext();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * With two slides, position 1 is last: previous shows "skip" and next shows "migrate".
     * Position 0, or the only slide of a one-slide pager, hides previous and labels next "next".
     */
    @Override
    public void onPageSelected(int position) {
        addDots(position);
        if (position == pagerAdapter.getCount() - 1 && pagerAdapter.getCount() > 1) {
            // last slide
            previousButton.setText(StringResources.skip);
            nextButton.setText(StringResources.migrate);
            previousButton.setVisibility(View.VISIBLE);
        } else {
            previousButton.setVisibility(View.INVISIBLE);
            nextButton.setText(StringResources.next);
        }
    }

    /**
     * Previous only appears on the last slide of a two-slide pager. There it opens the exit
     * confirmation rather than moving back.
     */
    public void onPreviousClicked(View view) {
        if (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {
            showExitDialog();
        } else {
            pageNavigator.movePrevious();
        }
    }

    /**
     * The page shown at start is never reported through the listener, so this call sets the dots
     * and button labels for it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        onPageSelected(viewPager.getCurrentItem());
    }

    /**
     * Inner class, so each instance holds a reference to the enclosing activity.
     */
    public class LegacyOnboardingPagerAdapter extends FragmentStatePagerAdapter {
        Fragment[] fragments;
        FragmentManager fragmentManager;

        /**
         * getLegacyItems is called here on the main thread during onCreate. Its emptiness fixes
         * the page count for the life of this adapter.
         */
        public LegacyOnboardingPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
            // A second slide is only needed when there is legacy content to migrate
            fragments = new Fragment[DataManager.getInstance().getLegacyItems().isEmpty() ? 1 : 2];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        /**
         * Builds each slide on first request and caches it in the array, so repeated requests for
         * a position return the same fragment. Any position other than 0 or 1 would index past the
         * array before reaching the switch.
         */
        @Override
        public Fragment getItem(int position) {
            if (fragments[position] == null) {
                SlideFragment fragment = new SlideFragment();
                switch (position) {
                    case 0:
                        fragment.setImage(LayoutIds.welcomeSlideImage);
                        fragment.setTitle(QcmMaker.getInstance().getString(StringResources.welcomeSlideTitle));
                        fragment.setDescription(QcmMaker.getInstance().getString(StringResources.welcomeSlideDescription));
                        break;
                    case 1:
                        fragment.setImage(LayoutIds.migrationSlideImage);
                        fragment.setTitle(QcmMaker.getInstance().getString(StringResources.migrationSlideTitle));
                        fragment.setDescription(QcmMaker.getInstance().getString(StringResources.migrationSlideDescription));
                        break;
                }
                fragments[position] = fragment;
            }
            return fragments[position];
        }
    }

}
