/*
 * Lists QCM package files in a QcmFilesFragment, optionally narrowed to one package id passed as
 * the "package_id" extra. onCreate reuses or creates the fragment and wires its count callback,
 * promise filter, package filter and items listener. When the fragment reports items at position 1
 * and an id was given, showFoundCount fills the footer with a linked summary, may start an
 * onboarding, and schedules slideRunnable to slide the footer away after 6 seconds. The start
 * button runs the slide at once, and the static foundCounts map makes the footer flow repeat only
 * when the count for an id changes.
 */
package com.solrozo.qcm.activities;

import callbacks.PageProvider;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dialogs2.QcmDialogs;
import app.qcm.fileui.QcmFilesFragment;
import app.resources3.ColorIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;

import com.android.qmaker.core.uis.onboarding.Onboarding;
import com.android.qmaker.core.uis.onboarding.OnboardingManager;
import com.solrozo.qcm.engines.QcmMaker;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.PayLoad;

import promise.Promise;

import drawer.ObjectPredicate;

import functions.Predicate;

import utils.StringUtils;

import links.LinkDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class QcmFileActivity extends AppCompatActivity
        implements View.OnClickListener, PageProvider , QcmFilesFragment.ItemsListener{

    /**
     * Holds the last result size shown per package id. Being static, it outlives a single activity
     * instance within the process, so reopening the screen with an unchanged count skips the
     * footer.
     */
    static HashMap<String, Integer> foundCounts = new HashMap<>();

    QcmFilesFragment filePage;
    TextView summaryText;
    View footerView;
    View startButton;
    // Slides the footer out of view and lets the content grow over its space.
    private Runnable slideRunnable =new Runnable() {
        @Override
        public void run() {
            // The content is assumed to sit in a LinearLayout; any other parent makes the cast
            // below throw ClassCastException.
            final View content = findViewById(StringIds.fragmentContainer);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) content.getLayoutParams();
            // The content is grown by the footer height before both views move up by that amount,
            // so it covers the freed space. For example, a content height of 800 and a footer of
            // 120 give 920, and both views then shift up by 120.
            params.height = content.getHeight() + footerView.getHeight();
            content.setLayoutParams(params);

            content.animate().translationY(-footerView.getHeight());
            footerView.animate().translationY(-footerView.getHeight()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

        }
    };
    /**
     * Casts each tested object to Promise, so any other type throws ClassCastException, and
     * answers through acceptsPromise, which returns false.
     */
    private ObjectPredicate itemFilter = new ObjectPredicate() {
        @Override
        public boolean test(Object r) {
            Promise p = (Promise) r;
            return acceptsPromise(p);
        }

        public boolean acceptsPromise(Promise p) {

            return false;
        }
    };
    private ObjectPredicate countListener = new ObjectPredicate() {
        @Override
        public boolean test(Object l) {
            List result = (List) l;
            return onCountChanged(result);
        }

        public boolean onCountChanged(List result)
        {
            // A null result counts as zero packages.
            int n =0;
            if(result != null)
                n = result.size();
            // The count serves both as the plural selector and as the format argument. For
            // example, 3 picks the plural form for 3 and inserts "3" into it.
            getSupportActionBar().setTitle(getResources().getQuantityString(ColorIds.foundPackageCount, n, n));
            return false;
        }
    };


    /**
     * The filter captures the id. Because matching uses Objects.equals, a null id matches only
     * packages whose summary id is also null.
     */
    private Predicate createPackageFilter(final String id)
    {
        return new Predicate(){
            @Override
            public boolean apply(Object t) {
                QPackage qPackage =(QPackage) t;
                return matchesPackageId(id, qPackage);
            }
        };
    }

    private static boolean matchesPackageId(String id, QPackage qPackage) {
        return Objects.equals(qPackage.getSummary().getId(), id);
    }

    private void showFoundCount(String id, List result) {
        // put returns the previous count for this id, which is null the first time the id is seen.
        // The comparison below relies on that return value.
        Integer count = foundCounts.put(id, result.size());

        // The message is rendered as HTML. Its links open the access-info dialog through
        // LinkDialog instead of following the URL.
        String msg = getString(StringResources.foundPackagesMessage, ""+result.size());
        summaryText.setText(Html.fromHtml(msg));
        summaryText.setMovementMethod(new LinkDialog(new LinkDialog.LinkClickListener(){
            @Override
            public void onLinkClicked(String url, LinkDialog.LinkType type, String text) {
                QcmDialogs.showAccessInfoDialog(QcmFileActivity.this);
            }

            @Override
            public void onLongClick(String url) {

            }
        }, this));

          // The footer and onboarding run only for a first or changed count, which keeps repeated
          // item updates from restarting the slide.
          if(count == null || count.intValue() != result.size()) {
              footerView.setVisibility(View.VISIBLE);

              // The returned flag says whether the onboarding was shown. If it was, its finish
              // callback schedules the slide.
              boolean shown = OnboardingManager.getInstance()
                      .start(this, "qcmfile_found_list", "overview", false, null, new Onboarding.OnboardingListener() {
                  @Override
                  public void onPrepare(Onboarding onboarding) {

                  }

                  @Override
                  public void onPrepared(Onboarding onboarding) {

                  }

                  @Override
                  public void onOnboardingStarted(Onboarding onboarding) {

                  }

                  @Override
                  public void onOnboardingFinished(Onboarding onboarding, int reason, PayLoad data) {

                      QcmMaker.postToMainDelayed(slideRunnable, 6000);
                  }
              });


              if (footerView.getVisibility() != View.GONE) {
                  // When no onboarding is shown, nothing else would schedule the slide, so it is
                  // posted here with the same 6-second delay.
                  if(!shown)
                    QcmMaker.postToMainDelayed(slideRunnable, 6000);
              } else {

                  Snackbar.make(footerView, msg, 6000)
                          .show();

              }


          }
    }

    public static final void start(Context context, QPackage qPackage)
    {
        startWithId(context, qPackage.getSummary().getId());
    }
    /**
     * A null or empty id leaves the extra out. The list then shows unfiltered, and onItemsUpdated
     * never shows a count.
     */
    public static final void startWithId(Context context, String packageId)
    {
        Intent i = new Intent(context, QcmFileActivity.class);
        if(!StringUtils.isEmpty(packageId))
            i.putExtra("package_id", packageId);

        context.startActivity(i);
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position)
        {
            case 0: return filePage;
            default:
                return null;
        }
    }


    @Override
    public void onClick(View v) {
        // Any pending delayed post is removed first so the slide does not run a second time later.
        if(v.getId() == StringIds.startButton){
            QcmMaker.removeFromMain(slideRunnable);
            slideRunnable.run();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(StyleIds.activityQcmFile);



        Toolbar toolbar = (Toolbar) findViewById(StringIds.toolbar);
        summaryText =(TextView) findViewById(StringIds.summaryText);
        footerView = findViewById(StringIds.footer);
        startButton = findViewById(StringIds.startButton);
        setSupportActionBar(toolbar);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            getSupportActionBar().setTitle(StringResources.qcmFilesTitle);
        // The footer stays hidden until showFoundCount has a result to show.
        footerView.setVisibility(View.GONE);
        FragmentManager fm = getSupportFragmentManager();
            // After recreation the FragmentManager may already hold the fragment under this tag.
            // The same tag is reused in replace below so later lookups find it.
            filePage = (QcmFilesFragment) fm.findFragmentByTag("qcm_file_page");
        if(filePage == null)
            filePage = new QcmFilesFragment();
        // The callbacks are set on both a reused and a new fragment, so they always point at this
        // activity instance.
        filePage.setCountCallback(countListener);
        filePage.setPromiseFilter(itemFilter);
        Bundle arguments = getIntent().getExtras();
        if(arguments != null && arguments.containsKey("package_id")){
            String packageId = arguments.getString("package_id");
            filePage.setPackageFilter(createPackageFilter(packageId));

        }
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(StringIds.fragmentContainer, filePage, "qcm_file_page");
        transaction.commit();
        // Runs the committed transaction synchronously, so the fragment is in place before
        // onCreate returns.
        fm.executePendingTransactions();
        startButton.setOnClickListener(this);
        filePage.setItemsListener(this);
    }

    @Override
    protected void onDestroy() {
        // Cancels a pending slide so it cannot run against this activity's views after it is
        // destroyed.
        QcmMaker.removeFromMain(slideRunnable);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as back, and the item is still passed on to super.
        if (item.getItemId() == android.R.id.home)
            super.onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(filePage!=null)
            filePage.pause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(filePage!=null)
            filePage.resume();
    }

    @Override
    public void onItemsUpdated(List result, int position) {
        // Only updates for position 1 produce the found-count footer, and only when the intent
        // carried a non-empty package id.
        if(position == 1) {
            String id = getIntent().getStringExtra("package_id");
            if (!StringUtils.isEmpty(id)) {
                showFoundCount(id, result);
            }
        }
    }
}
