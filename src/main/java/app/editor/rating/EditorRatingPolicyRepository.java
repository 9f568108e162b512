/*
 * Stores rating policy definitions through the base repository, seeds six default policies when
 * the store is empty, and keeps a user-chosen display order in a separate properties file. findAll
 * reloads the shared cachedPolicies list and sorts it by stored order index, then by creation
 * time. swapPositions reads indices from that same list, so it relies on findAll having filled it
 * first. The listener, matcher and key interfaces all route into keyFor, isNewerThanInit and
 * swapPositions.
 */
package app.editor.rating;

import res.StringRes;

import app.dialog.AlertDialogFragment2;

import android.content.Context;

import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.utils.SimpleRatingPolicy;

import callbacks.Matcher2;
import callbacks.PairListener;
import callbacks.Repository;

import store.FlagStore;
import storage.PropertiesStore;

import repository.BaseRepository;

import utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EditorRatingPolicyRepository extends BaseRepository implements PairListener, Repository, Matcher2, callbacks.KeyedStore<RatingPolicyDefinition> {
    /**
     * Holds the initialization timestamp plus one integer per reordered definition under "order_"
     * followed by its key.
     */
    PropertiesStore settings;
    /**
     * Last sorted list produced by findAll; swapPositions indexes into it, so the indices it
     * receives refer to this ordering.
     */
    List cachedPolicies = new ArrayList();

    public EditorRatingPolicyRepository(Context context) {
        this(context, processing.MemoryStore.getInstance("EditorRatingPolicyRepository"));
    }

    public EditorRatingPolicyRepository(Context context, FlagStore flags) {
        super(context, "EditorRatingPolicyRepository", RatingPolicyDefinition.class, flags);
        settings = new PropertiesStore(context).load("EditorRatingPolicyRepository.properties");

        // Seeding runs only on an empty store, so existing data is not re-seeded on later
        // constructions. Each default is built with parameter 1, and its title and description
        // resources are formatted with "1" to match.
        if (count() <= 0) {
            addDefinition(SimpleRatingPolicy.createDefinitionAllOrMinus(1.0, 1.0).buildUpon().
                    setDescription(context.getString(StringRes.all_or_minus_description, "1", "1")).
                    setTitle(context.getString(StringRes.all_or_minus_title, "1", "1")).build());
            addDefinition((SimpleRatingPolicy.createDefinitionAllOrNothing(1.0).buildUpon().setDescription(context.getString(StringRes.all_or_nothing_description, "1")).setTitle(context.getString(StringRes.all_or_nothing_title, "1")).build()));
            addDefinition((SimpleRatingPolicy.createDefinitionAddPerSuccessAnnulOnFailure(1.0).buildUpon().setDescription(context.getString(StringRes.add_per_success_annul_on_failure_description, "1")).setTitle(context.getString(StringRes.add_per_success_annul_on_failure_title, "1")).build()));
            addDefinition(SimpleRatingPolicy.createDefinitionAddPerSuccessAnnulAndDeduceOnFailure(1.0, 1.0).buildUpon().setDescription(context.getString(StringRes.add_per_success_annul_and_deduce_on_failure_description, "1", "1")).setTitle(context.getString(StringRes.add_per_success_annul_and_deduce_on_failure_title, "1", "1")).build());
            addDefinition(SimpleRatingPolicy.createDefinitionAddPerSuccessMinusPerFailure(1.0, 1.0).buildUpon().setDescription(context.getString(StringRes.add_per_success_minus_per_failure_description, "1", "1")).setTitle(context.getString(StringRes.add_per_success_minus_per_failure_title, "1", "1")).build());
            addDefinition(SimpleRatingPolicy.createDefinitionAddMarksPerSuccess(1.0).buildUpon().setDescription(context.getString(StringRes.add_marks_per_success_description, "1")).setTitle(context.getString(StringRes.add_marks_per_success_title, "1")).build());

            // Written after the defaults are saved; isNewerThanInit compares creation times
            // against this value.
            settings.putLong("initialization_time", System.currentTimeMillis());
        }
    }

    /**
     * Because keyFor falls back to creation time, untitled definitions get distinct order keys
     * unless they share a creation time. Definitions with equal titles share one order entry.
     */
    private String orderKey(RatingPolicyDefinition definition) {
        return "order_" + keyFor(definition);
    }

    @Override
    public void save(Object value) {
        // Routes generic saves through addDefinition, so the first save also fills the cache.
        addDefinition((RatingPolicyDefinition) value);
    }

    @Override
    public boolean matches(Object o) {
        // A null argument passes the cast and yields false. Any other type throws
        // ClassCastException.
        return this.isNewerThanInit((RatingPolicyDefinition) o);
    }

    @Override
    public Object keyOf(Object value) {
        return keyFor((RatingPolicyDefinition) value);
    }

    @Override
    public void onPair(Object leftItem, Object rightItem) {
        // Both arguments must be Integer indices into the cached list. A null value throws
        // NullPointerException on unboxing.
        this.swapPositions((Integer)leftItem, (Integer)rightItem);
    }

    @Override
    public String idOf(Object key) {
        return keyFor((RatingPolicyDefinition) key);
    }

    @Override
    public List findAll() {
        // Replaces the cache on every call, so swapPositions sees the most recent sorted list.
        cachedPolicies = super.findAll();
        if (cachedPolicies != null && cachedPolicies.isEmpty() == false) {
            Collections.sort(cachedPolicies, new Comparator<RatingPolicyDefinition>() {
                @Override
                public int compare(RatingPolicyDefinition a, RatingPolicyDefinition b) {
                    String aOrderKey = orderKey(a);
                    String bOrderKey = orderKey(b);

                    // When both have a stored order, the lower index sorts first. Ties fall
                    // through to creation time.
                    if (settings.contains(aOrderKey) && settings.contains(bOrderKey)) {
                        // The 0 defaults are never used, because both keys were checked with
                        // contains just above.
                        int aOrder = settings.getInt(aOrderKey, 0), bOrder = settings.getInt(bOrderKey, 0);
                        if (aOrder != bOrder) return aOrder > bOrder ? 1 : -1;
                    }

                    // Newer definitions sort first: if a was created at 2000 and b at 1000, the
                    // result is -1 and a precedes b. This also decides the order whenever only one
                    // of the two, or neither, has a stored index.
                    return a.getCreationTime() > b.getCreationTime() ? -1 : (a.getCreationTime() < b.getCreationTime() ? 1 : 0);
                }
            });
        }
        return cachedPolicies;
    }

    public String keyFor(RatingPolicyDefinition definition) {
        // An empty or null title falls back to the creation time, so an untitled definition
        // created at 42 gets the key "42".
        return StringUtils.isEmpty(definition.getTitle()) ? String.valueOf(definition.getCreationTime()) : definition.getTitle();
    }

    public boolean isNewerThanInit(RatingPolicyDefinition definition) {
        // A missing timestamp defaults to 0, so any definition with a positive creation time
        // counts as newer.
        return definition != null && definition.getCreationTime() > settings.getLong("initialization_time", 0L);
    }

    public void addDefinition(RatingPolicyDefinition definition) {
        super.save(definition);

        // The list is reloaded only when the cache is null or empty. A non-empty cache keeps its
        // previous contents until findAll is called again.
        if (cachedPolicies == null || cachedPolicies.isEmpty()) findAll();
    }

    public void swapPositions(Integer left, Integer right) {
        // left and right index into cachedPolicies. An index outside the list throws
        // IndexOutOfBoundsException from get.
        if (cachedPolicies == null || cachedPolicies.isEmpty()) findAll();
        RatingPolicyDefinition rpd1 = (RatingPolicyDefinition) cachedPolicies.get(left),
                rpd2 = (RatingPolicyDefinition) cachedPolicies.get(right);
        // Each entry stores the index it currently occupies in the cached list. For example, left
        // 0 and right 3 write 0 and 3 for the entries now at those positions, so the next findAll
        // puts them back there when both have stored orders.
        settings.putInt(orderKey(rpd1), left);
        settings.putInt(orderKey(rpd2), right);
    }
}
