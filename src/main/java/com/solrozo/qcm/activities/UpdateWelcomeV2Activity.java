/*
 * Presents a four-slide "what's new" pager after an update, with dots, a previous/next pair of
 * buttons and logged outcomes. onPageSelected tracks the furthest page reached and the time of the
 * last selection. The first time a new page is reached under seven seconds after the previous
 * selection, it raises a dialog that needs a confirming checkbox. Pressing previous on the first
 * page raises a similar checkbox dialog to abort: confirming logs events, marks the feedback as
 * ineligible and goes home. Pressing next on the last page sets the feedback flags, marks the
 * welcome onboarding finished and opens home with a delay extra. greatestViewedPageIndex survives
 * recreation through the saved instance state, while the warning flag and the timestamp do not.
 */
package com.solrozo.qcm.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.dialog.CheckBoxDialog;

import app.feedback.FeedbackManager;

import fragments.SlideFragment;

import pager.PageNavigator;

import app.resources3.DimenIds;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.workers.MessagingService;

import callbacks.ResultCallback2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateWelcomeV2Activity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    private LinearLayout dotsLayout;
    /**
     * Highest position reached so far. Only moves forward, so going back and then forward again to
     * pages already seen never triggers the speed check.
     */
    int greatestViewedPageIndex = 0;
    private TextView[] dotViews;
    com.android.quasatro.core.uis.views.ViewPager viewPager;

    OnboardingPagerAdapter pagerAdapter;

    TextView previousButton, nextButton;

    private PageNavigator pageNavigator;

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

        if (dotViews.length > 0) {
            dotViews[dotPosition].setTextColor(getResources().getColor(DimenIds.dotActive));
        }
    }

    /**
     * Set when the activity object is created and reset at the end of every onPageSelected call,
     * including the one from onStart. It therefore measures time since the last selection, not
     * since the last new page.
     */
    long lastPageTime = System.currentTimeMillis();
    /**
     * Not saved in onSaveInstanceState, so a recreated activity can warn once more.
     */
    boolean fastSlideWarned = false;

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * For example, page 0 is selected at t=0 and the user swipes to page 1 at t=3s. Since 1 > 0,
     * greatestViewedPageIndex becomes 1, and 3000 < 7000 shows the dialog. Reaching page 2 at
     * t=20s shows nothing, because fastSlideWarned is already true.
     */
    @Override
    public void onPageSelected(int position) {
        if (position > greatestViewedPageIndex) {
            greatestViewedPageIndex = position;

            // Warn once when a new page is reached less than 7 seconds after the previous one
            if(!fastSlideWarned && System.currentTimeMillis() - lastPageTime < 7000) {
                fastSlideWarned = true;
                // The two labelled buttons are review then continue. position is captured for the
                // callback, so stepping back targets the page before the one that triggered the
                // warning, even if the pager has since moved.
                final CheckBoxDialog confirmDialog = CheckBoxDialog.showCheckDialogWithCallback(this, LayoutIds.fastSlideIcon, getString(StringResources.fastSlideTitle),
                        getString(StringResources.fastSlideMessage) + "\n\n" + getString(StringResources.updateInfoNotice), getString(StringResources.updateInfoCheckbox),
                        new String[]{getString(StringResources.review), getString(StringResources.continueAction)},
                        new ResultCallback2<Integer>() {
                            @Override
                            public void onComplete(Integer result) {
                                // With bit 1 set, the pager steps back one page (unless it is
                                // already on page 0) and the first event is logged. Any other
                                // result logs the second event.
                                if((result & 1) == 1) {
                                    if(position > 0)
                                        viewPager.setCurrentItem(position - 1, true);
                                    QcmMaker.getUserStorage().logSimpleEvent("update_info_fast_slide_1");
                                }
                                else {
                                    QcmMaker.getUserStorage().logSimpleEvent("update_info_fast_slide_2");
                                }
                            }
                        });


                // Replaces the positive button's click handling once the dialog is shown, so a
                // press cannot close the dialog until the checkbox is ticked.
                confirmDialog.setShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A TextView must be focusable for the requestFocus below to take
                                // effect and bring up the error.
                                confirmDialog.getCheckboxLabel().setFocusable(true);
                                confirmDialog.getCheckboxLabel().setFocusableInTouchMode(true);

                                // Only a ticked checkbox forwards the press to handleButtonPress,
                                // which is the path that can reach the result callback above.
                                if (confirmDialog.getCheckBox().isChecked()) {
                                    confirmDialog.handleButtonPress(DialogInterface.BUTTON_POSITIVE, true);
                                } else {
                                    confirmDialog.getCheckboxLabel().setError(getString(StringResources.checkboxRequired));
                                    confirmDialog.getCheckboxLabel().requestFocus();
                                    // Installed on each failed press. Any later toggle clears the
                                    // error, so it reappears only on the next unticked press.
                                    confirmDialog.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            confirmDialog.getCheckboxLabel().setError(null);
                                        }
                                    });
                                }
                            }
                        });
                    }
                });

                // Neither back nor an outside touch can dismiss the dialog, so the user must go
                // through one of its buttons.
                confirmDialog.setCancelable(false);
                confirmDialog.setCanceledOnTouchOutside(false);
            }

        }

        addDots(position);
        // For four pages: position 0 shows abortUpdateInfo with "begin", position 1 hides
        // previous, position 2 shows "previous" and "next", and position 3 shows "previous" and
        // "finish".
        previousButton.setText(position == 0 ? StringResources.abortUpdateInfo : StringResources.previous);
        previousButton.setVisibility(position == 1 ?  View.INVISIBLE : View.VISIBLE);
        if(position == 0)
            nextButton.setText(StringResources.begin);
        else
            nextButton.setText(position == pagerAdapter.getCount() - 1 ? StringResources.finish : StringResources.next);
        // Reset after every selection, including backward ones, so the next speed check measures
        // from here.
        lastPageTime = System.currentTimeMillis();
    }

    /**
     * On page 0 this opens the abort confirmation; on later pages it only moves back. movePrevious
     * is still called on page 0 after the dialog is opened.
     */
    public void onPreviousClicked(View view) {
        final int index = viewPager.getCurrentItem();
        if (index == 0) {
            // Buttons are abort then continue. The same checkbox gating as the speed warning is
            // installed below, so the abort path is reached only with the checkbox ticked.
            final CheckBoxDialog abortConfirmDialog = CheckBoxDialog.showCheckDialogWithCallback(this, LayoutIds.alertIcon, getString(StringResources.abortDialogTitle),
                    getString(StringResources.updateInfoNotice), getString(StringResources.updateInfoCheckbox),
                    new String[]{getString(StringResources.abortConfirm), getString(StringResources.continueAction)},
                    new ResultCallback2<Integer>() {
                        @Override
                        public void onComplete(Integer result) {
                            if ((result & 1) == 1) {
                                // Logs the abort twice: as a simple event and as a connected event
                                // keyed by this class's lower-cased simple name with the value 4.
                                QcmMaker.getUserStorage().logSimpleEvent("update_info_abortion_1");
                                QcmMaker.getUserStorage().logConnectedEvent(UpdateWelcomeV2Activity.class.getSimpleName().toLowerCase(), "update_info", 4);

                                FeedbackManager feedbackManager = FeedbackManager.getInstance();
                                // Marks update_info feedback ineligible and records feedback as
                                // shown, the opposite of what finishing the slides sets in
                                // onNextClicked.
                                feedbackManager.setEligibleFeedback("update_info", false);
                                feedbackManager.markFeedbackShown();

                                // The home welcome onboarding is marked unfinished only when no
                                // saved workspace exists; otherwise its state is left as it was.
                                if(!QcmMaker.getWorkspace().hasSavedWorkspace()) OnboardingManager.markUnfinished("home", "welcome");

                                QcmMaker.openHomeScreen(UpdateWelcomeV2Activity.this);
                                UpdateWelcomeV2Activity.this.finish();
                            }
                            else QcmMaker.getUserStorage().logSimpleEvent("update_info_abortion_2");
                        }
                    }
            );

            abortConfirmDialog.setShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    abortConfirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            abortConfirmDialog.getCheckboxLabel().setFocusable(true);
                            abortConfirmDialog.getCheckboxLabel().setFocusableInTouchMode(true);

                            if (abortConfirmDialog.getCheckBox().isChecked()) {
                                abortConfirmDialog.handleButtonPress(DialogInterface.BUTTON_POSITIVE, true);
                            } else {
                                abortConfirmDialog.getCheckboxLabel().setError(getString(StringResources.checkboxRequired));
                                abortConfirmDialog.getCheckboxLabel().requestFocus();
                                abortConfirmDialog.setCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        abortConfirmDialog.getCheckboxLabel().setError(null);
                                    }
                                });
                            }
                        }
                    });
                }
            });


            // Fires on every dismissal, so this event is logged after both the abort and the
            // continue choices.
            abortConfirmDialog.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    QcmMaker.getUserStorage().logSimpleEvent("update_info_abortion_4");
                }
            });
        }

        pageNavigator.movePrevious();
    }

    /**
     * Static entry point that needs an Activity; no extras are added to the Intent.
     */
    public static void start(Activity activity){
        Intent intent = new Intent(activity, UpdateWelcomeV2Activity.class);
        activity.startActivity(intent);
    }


    /**
     * Fixed at four pages, unlike the legacy pager, whose size depends on stored data.
     */
    public class OnboardingPagerAdapter extends FragmentStatePagerAdapter {
        Fragment[] fragments;
        FragmentManager fragmentManager;

        public OnboardingPagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
            fragments = new Fragment[4];
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Builds each slide on first request with the shared welcomeSlide layout and caches
            // it, so each position keeps a single fragment for this adapter's life.
            if (fragments[position] == null) {
                SlideFragment fragment = new SlideFragment();
                fragment.setLayout(StyleIds.welcomeSlide);
                switch (position) {
                    case 0:
                        fragment.setImage(LayoutIds.updateSlide1Image);
                        fragment.setTitle(getString(StringResources.updateSlide1Title));
                        fragment.setDescription(getString(StringResources.updateSlide1Description));
                        break;
                    case 1:
                        fragment.setImage(LayoutIds.updateSlide2Image);
                        fragment.setTitle(getString(StringResources.updateSlide2Title));
                        // Defaults to the regular description; the early variant replaces it only
                        // when the current time is before the parsed cutoff.
                        int msg = StringResources.updateSlide2Description;
                        // Before the cutoff date, the alternative description is shown
                        try {
                            // SimpleDateFormat parses in the device's default time zone, so the
                            // switch-over moment differs between zones.
                            Date openAILimitWarnDate = new SimpleDateFormat("yyyy/MM/dd").parse("2022/11/01");
                            if(System.currentTimeMillis() < openAILimitWarnDate.getTime()) {
                                msg = StringResources.updateSlide2EarlyDescription;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        fragment.setDescription(getString(msg));
                        break;
                    case 2:
                        fragment.setImage(LayoutIds.updateSlide3Image);
                        fragment.setTitle(getString(StringResources.updateSlide3Title));
                        fragment.setDescription(getString(StringResources.updateSlide3Description));
                        break;
                    case 3:
                        fragment.setImage(LayoutIds.updateSlide4Image);
                        fragment.setTitle(getString(StringResources.updateSlide4Title));
                        fragment.setDescription(getString(StringResources.updateSlide4Description));
                        break;
                }

                fragments[position] = fragment;
            }
            return fragments[position];
        }

    }

    /**
     * Only the furthest-page index is saved; the pager's own position is restored separately by
     * the framework.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("greatestViewedPageIndex", greatestViewedPageIndex);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring before any page event means the onStart call to onPageSelected cannot mistake
        // pages already seen for new ones.
        if(savedInstanceState != null)
            greatestViewedPageIndex = savedInstanceState.getInt("greatestViewedPageIndex");

        // Lets the layout extend behind the system bars while keeping its insets stable, so the
        // slides can draw full screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        setContentView(StyleIds.activityUpdateWelcome);
        viewPager = findViewById(StringIds.viewPager);
        pagerAdapter = new OnboardingPagerAdapter(getSupportFragmentManager());
        dotsLayout = findViewById(StringIds.dotsLayout);
        pageNavigator = new PageNavigator(viewPager);

        pageNavigator.configure(new PageNavigator.Params(4, 25));
        viewPager.setAdapter(pagerAdapter);
        nextButton = findViewById(StringIds.nextButton);
        previousButton = findViewById(StringIds.previousButton);
        viewPager.addOnPageChangeListener(this);

        // Placeholder label; onPageSelected, called from onStart, sets the real label for the
        // current page.
        previousButton.setText(StringResources.previous);

        Monetizer.requestRewardSuggestion("premium_feature_used", "edit_saving", "edit_cancellation", "exercise.signal");
        // Turns the messaging service off when this screen is created; nothing in this class turns
        // it back on.
        MessagingService.setEnabled(false);
    }

    /**
     * The page shown at start is never reported through the listener, so this call sets the dots,
     * the labels and lastPageTime for it. Because the position does not exceed
     * greatestViewedPageIndex, no warning can come from this call.
     */
    @Override
    protected void onStart() {
        super.onStart();
        onPageSelected(viewPager.getCurrentItem());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewPager.removeOnPageChangeListener(this);
    }

    /**
     * On the last page this completes the flow; on any other page it advances through the
     * navigator.
     */
    public void onNextClicked(View view) {
        if (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {
            // The logged suffix records whether the speed warning was ever shown: "done" if it
            // was, "ok" if not.
            QcmMaker.getUserStorage().logSimpleEvent("update_info_slide_" + (fastSlideWarned ? "done" : "ok"));

            FeedbackManager feedbackManager = FeedbackManager.getInstance();
            // Sets the feedback flags in order: no rate-app invitation, a fresh update_info
            // feedback state, a forced feedback mark, then update_info eligibility. The home
            // screen opened next therefore sees all four.
            feedbackManager.setRateAppInvitation(false);
            feedbackManager.resetFeedbackState("update_info");
            feedbackManager.markForceFeedback();

            feedbackManager.setEligibleFeedback("update_info", true);
            OnboardingManager.markFinished("home", "welcome");
            Intent intent = QcmMaker.createHomeIntent(this);
            // The home intent carries 800 under delay_for_feedback_suggestion; this activity is
            // finished right after starting it.
            intent.putExtra("delay_for_feedback_suggestion", 800);
            startActivity(intent);
            finish();
        } else {
            pageNavigator.moveNext();
        }
    }

}
