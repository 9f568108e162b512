/*
 * Holds a set of feature references with versions and compares it against the features that a
 * package's summary says it uses. diffAgainst sorts each used feature that this set lacks, or
 * holds at a lower version, into a required list or an optional list. Null references and
 * references passed to ignoring are skipped. Build the set with fromList or of, then call ignoring
 * if needed, before diffing.
 */
package app.io2;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FeatureSet {
    final List ignoredReferences = new ArrayList<>();
    final HashMap<String, Integer> versionsByReference = new HashMap<>();
    final HashMap<String, QSummary.Feature> featuresByReference = new HashMap<>();

    private FeatureSet() {
    }

    private void register(QSummary.Feature feature) {
        // A duplicate reference overwrites the earlier entry in both maps.
        versionsByReference.put(feature.getReference(), feature.getVersion());
        featuresByReference.put(feature.getReference(), feature);
    }

    public static FeatureSet fromList(List<String> featureReferences) {
        FeatureSet featureSet = new FeatureSet();
        for (String reference : featureReferences)
            featureSet.register(QSummary.Feature.create(reference, null));

        return featureSet;
    }

    public static FeatureSet of(String... featureReferences) {
        return fromList(Arrays.asList(featureReferences));
    }

    public FeatureDiff diffAgainst(QPackage qPackage) {
        FeatureDiff featureDiff = new FeatureDiff();
        List<QSummary.Feature> usedFeatures = qPackage.getSummary().getUsedFeatures();

        for (QSummary.Feature feature : usedFeatures) {
            String reference = feature.getReference();
            // The ignore list is a raw List and contains uses equals, so only String entries can
            // match a reference.
            if (reference == null || ignoredReferences.contains(reference))
                continue;
            Integer version = versionsByReference.get(reference);
            // A reference not in the set, or stored with a null version, counts as missing.
            // Example: if the set holds "x" at 2, a package using "x" at 3 is listed, while a
            // package using "x" at 2 is not.
            if (version == null || version < feature.getVersion()) {
                if (feature.isRequired())
                    featureDiff.requiredFeatures.add(feature);
                else
                    featureDiff.optionalFeatures.add(feature);
            }
        }
        return featureDiff;
    }

    public FeatureSet ignoring(List references) {
        // Mutates and returns this same set, so repeated calls accumulate ignored references;
        // nothing here clears them.
        ignoredReferences.addAll(references);
        return this;
    }

    /**
     * Holds the result of diffAgainst. Each list keeps the order in which the package lists its
     * used features, and the getters hand out the live lists.
     */
    public final static class FeatureDiff {

        List<QSummary.Feature> optionalFeatures = new ArrayList<>();
        List<QSummary.Feature> requiredFeatures = new ArrayList<>();

        public List<QSummary.Feature> getRequiredFeatures() {
            return requiredFeatures;
        }

        public List<QSummary.Feature> getOptionalFeatures() {
            return optionalFeatures;
        }

        public boolean hasRequired() {
            return !requiredFeatures.isEmpty();

        }

        public boolean hasOptional() {
            return !optionalFeatures.isEmpty();

        }

        public boolean isEmpty() {
            return optionalFeatures.isEmpty() && requiredFeatures.isEmpty();

        }

    }


}
