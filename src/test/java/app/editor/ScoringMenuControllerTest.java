/*
 * Checks the scoring page for an unpaid user who has saved one scoring rule of their own. The test
 * resets the monetizer's licences and stores a rule titled "Strict" in the rating policy
 * repository. It then writes an empty quiz and opens it in ProjectViewerActivity. Clicking the
 * rating view shows a RatingPolicyEditDialog whose title ends with the ad-extension text, whose
 * first row carries a BadgeDrawable and whose second row has no foreground. Clicking the badged
 * row shows a "message" dialog that begins with the disable-ads text.
 */
package app.editor;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.AlertDialogFragment2;
import app.dialogs.RatingPolicyEditDialog;
import app.editor.rating.EditorRatingPolicyRepository;
import badges.BadgeDrawable;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.SimpleRatingPolicy;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.maker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;

/**
 * An unpaid user: the scoring page on the project viewer marks the user's own scoring rules with
 * a badge and answers the choice of one with the unlock options.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QcmMaker.class)
public class ScoringMenuControllerTest {

    /**
     * Runs 30 rounds of a 10 ms real sleep plus 20 ms of main-looper time. The sleep lets
     * background threads advance, and the looper idle runs what they post back. The fixed count
     * caps the wait at about 300 ms of real time.
     */
    static void idle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    @Test
    public void theScoringPageBadgesTheUsersRuleAndOffersTheUnlockOptions() throws Exception {
        // The licences of an earlier test's (paid) app: this app gets its own.
        if (QcmMaker.getInstance().getMonetizer() != null)
            QcmMaker.getInstance().getMonetizer().reset();
        // A repository is built once and the test sleeps 5 ms before the save, as the repository
        // test does. The saved rule's time then falls after the initialisation, so it is listed
        // first and counts as newer than init.
        new EditorRatingPolicyRepository(RuntimeEnvironment.getApplication());
        Thread.sleep(5);
        new EditorRatingPolicyRepository(RuntimeEnvironment.getApplication())
                .save(SimpleRatingPolicy.createDefinitionAllOrNothing(2.0).buildUpon().setTitle("Strict").build());
        QcmFile quiz = Quasatro.newQcmFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "quiz.qcm"));
        quiz.save();
        ProjectViewerActivity viewer = Robolectric.buildActivity(ProjectViewerActivity.class,
                new Intent().setData(Uri.parse(quiz.getUriString()))).setup().get();
        idle();

        // The dialog is found by type among the attached fragments. If none is shown, policies
        // stays null and the title lookup below throws.
        viewer.findViewById(R.id.rating).performClick();
        idle();
        RatingPolicyEditDialog policies = null;
        for (Fragment f : viewer.getSupportFragmentManager().getFragments())
            if (f instanceof RatingPolicyEditDialog) policies = (RatingPolicyEditDialog) f;
        String title = ((TextView) policies.getRootView().findViewById(R.id.formTitle)).getText().toString();
        assertTrue(title, title.endsWith("(" + viewer.getString(R.string.ad_extension) + ")"));
        RecyclerView rows = policies.getRootView().findViewById(R.id.recycler_view);
        // Row 0 is the newest entry, the user's "Strict" rule, so it carries the badge; row 1 is a
        // seeded rule and has no foreground.
        assertTrue(rows.getChildAt(0).getForeground() instanceof BadgeDrawable);
        assertNull(rows.getChildAt(1).getForeground());

        // With no "message" fragment before the click, the one found afterwards can only come from
        // the click.
        assertNull(viewer.getSupportFragmentManager().findFragmentByTag("message"));
        rows.getChildAt(0).performClick();
        idle();
        AlertDialogFragment2 unlock = (AlertDialogFragment2) viewer.getSupportFragmentManager().findFragmentByTag("message");
        assertTrue(unlock.getMessageView().getText().toString().startsWith(viewer.getString(R.string.disable_ads)));
    }
}
