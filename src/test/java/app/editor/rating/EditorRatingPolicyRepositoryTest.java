/*
 * A new repository lists six seeded policies, and the first of them is not newer than the
 * initialisation. After a 5 ms pause the test saves an all-or-nothing policy titled "Strict". A
 * second repository instance then reads seven policies with "Strict" first, which shows the save
 * outlives the instance that wrote it and that the list is ordered newest first.
 */
package app.editor.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.utils.SimpleRatingPolicy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditorRatingPolicyRepositoryTest {

    @Test
    public void theBuiltInPoliciesAreSeededOnceAndAUserPolicyIsKeptNewestFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EditorRatingPolicyRepository repository = new EditorRatingPolicyRepository(context);
        List seeded = repository.findAll();
        assertEquals(6, seeded.size());
        assertFalse(repository.isNewerThanInit((RatingPolicyDefinition) seeded.get(0)));

        // The pause puts the save's time strictly after the seeding, so isNewerThanInit can tell
        // the user's policy from the seeded ones.
        Thread.sleep(5);
        repository.save(SimpleRatingPolicy.createDefinitionAllOrNothing(2.0).buildUpon().setTitle("Strict").build());

        List policies = new EditorRatingPolicyRepository(context).findAll();
        assertEquals(7, policies.size());
        RatingPolicyDefinition strict = (RatingPolicyDefinition) policies.get(0);
        assertEquals("Strict", strict.getTitle());
        assertTrue(repository.isNewerThanInit(strict));
    }
}
