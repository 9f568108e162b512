/*
 * Describes a package and holds its settings. A new summary gets a generated id, and its creation
 * and update dates are set to the same formatted instant; notifyUpdated moves only the update
 * date. Authors go into a contributor list keyed by id, and media URIs live in one map keyed by
 * type. Used features are kept one per base reference, at their highest version. The nested Config
 * carries play options and protection state: hashes and algorithm names are ordinary fields, while
 * the typed passwords and granted permission bits are transient.
 */
package com.quasatro.core.entities;

import com.quasatro.core.interfaces.IDHolder;
import com.quasatro.core.interfaces.IconItem;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.ToolKits;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * What a package says about itself: title, description, subject, level, authors, icon and
 * ambiance sound, its configuration and the features it uses.
 */
public class QSummary implements IconItem, IDHolder {
    /**
     * SimpleDateFormat is not thread-safe, so the one parse call below locks on this shared
     * instance.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    /**
     * Each new summary gets a freshly generated id unless setId replaces it.
     */
    String id = ToolKits.generateID();
    String title;
    String description;
    Subject subject;
    KnowledgeLevel level;
    Author author;
    List<Author> contributors = new ArrayList<>();
    Map<String, String> uriMap = new LinkedHashMap<>();
    /**
     * Both dates start out equal, so a summary that was never updated reports its creation instant
     * as its update date.
     */
    String createdAt = formatDate(System.currentTimeMillis());
    String updatedAt = createdAt;
    /**
     * Transient, so Java serialisation skips it. It holds only what setLastComputedSignature last
     * stored.
     */
    transient String lastComputedSignature;
    List<Feature> usedFeatures = new ArrayList<>();
    Config config = new Config();
    Bundle extras = new Bundle();

    public QSummary() {
    }

    public QSummary(String title) {
        this.title = title;
    }

    static String formatDate(long time) {
        return ToolKits.dateTimeFormatted(time);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Subject getSubject() {
        return subject;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    public boolean hasSubject() {
        return subject != null;
    }

    public KnowledgeLevel getLevel() {
        return level;
    }

    /**
     * The level asked for is both the least and the recommended one.
     */
    public KnowledgeLevel getMinLevel() {
        return level;
    }

    public KnowledgeLevel getRecommendedLevel() {
        return level;
    }

    public void setKnowledgeLevel(KnowledgeLevel level) {
        this.level = level;
    }

    public Author getAuthor() {
        return author;
    }

    /**
     * The author of the last edition, also kept among the contributors (replacing the one with
     * the same id).
     */
    public void setAuthor(Author author) {
        // The field is set even to null, but only a non-null author changes the contributor list.
        this.author = author;
        if (author == null)
            return;
        // Replacing in place keeps the contributor's position. Contributors [a, b] plus a new
        // author with b's id give [a, new b], while an author with an unknown id is appended.
        Author known = getContributorById(author.getId());
        if (known != null)
            contributors.set(contributors.indexOf(known), author);
        else
            contributors.add(author);
    }

    public List<Author> getContributors() {
        return contributors;
    }

    /**
     * Returns the first contributor whose id equals the given one under Objects.equals, or null.
     */
    public Author getContributorById(String id) {
        for (Author contributor : contributors) {
            if (Objects.equals(contributor.getId(), id))
                return contributor;
        }
        return null;
    }

    public int getContributorCount() {
        return contributors.size();
    }

    /**
     * Media of the package by type: "images" holds its icon, "sounds" its ambiance sound.
     */
    public Map<String, String> getUriMap() {
        return uriMap;
    }

    public String getIconUri() {
        return uriMap.get("images");
    }

    public void setIconUri(String uri) {
        putUri("images", uri);
    }

    public String getSoundUri() {
        return uriMap.get("sounds");
    }

    public void setSoundUri(String uri) {
        putUri("sounds", uri);
    }

    /**
     * A null URI removes the entry instead of storing null, so getIconUri or getSoundUri then gets
     * null from a missing key.
     */
    void putUri(String type, String uri) {
        if (uri == null)
            uriMap.remove(type);
        else
            uriMap.put(type, uri);
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * The update date in milliseconds, 0 when it can't be read.
     */
    public long getUpdatedAtTimeStamp() {
        // Any failure, such as a null or differently formatted date string, lands in the catch and
        // gives 0.
        try {
            synchronized (DATE_FORMAT) {
                return DATE_FORMAT.parse(updatedAt).getTime();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public void notifyUpdated() {
        updatedAt = formatDate(System.currentTimeMillis());
    }

    /**
     * The content signature computed when the package was last written or read.
     */
    public String getLastComputedSignature() {
        return lastComputedSignature;
    }

    public void setLastComputedSignature(String signature) {
        this.lastComputedSignature = signature;
    }

    public List<Feature> getUsedFeatures() {
        return usedFeatures;
    }

    /**
     * Records the feature, replacing an older version of the same reference.
     */
    public void useFeature(Feature feature) {
        // Compares base references, so "x:y:1" and "x:y:2" count as the same feature. Only a
        // strictly higher version replaces the stored one; an equal or older version is dropped.
        // The method returns at the first match, and the list keeps its order.
        for (int i = 0; i < usedFeatures.size(); i++) {
            if (Objects.equals(baseReference(usedFeatures.get(i).getReference()), baseReference(feature.getReference()))) {
                if (usedFeatures.get(i).getVersion() < feature.getVersion())
                    usedFeatures.set(i, feature);
                return;
            }
        }
        usedFeatures.add(feature);
    }

    /**
     * Keeps the first two colon-separated parts when there are more than two. "a:b:3:1" gives
     * "a:b", while "a:b" and "a" stay as they are, and null stays null.
     */
    private static String baseReference(String reference) {
        if (reference == null)
            return null;
        String[] parts = reference.split(":");
        return parts.length > 2 ? parts[0] + ":" + parts[1] : reference;
    }

    /**
     * Matches the full reference string exactly, version part included. A stored "a:b:3" does not
     * match a query for "a:b:2".
     */
    public boolean isFeatureUsed(String reference) {
        for (Feature feature : usedFeatures) {
            if (Objects.equals(feature.getReference(), reference))
                return true;
        }
        return false;
    }

    public Config getConfig() {
        return config;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    public String getStringExtra(String key) {
        return extras.getString(key);
    }

    /**
     * This and the next three methods delegate to config, so they reflect its current state.
     */
    public boolean isRandomEnable() {
        return config.isRandomEnable();
    }

    public boolean isEncryptionProtected() {
        return config.isEncryptionProtected();
    }

    public boolean isPermissionProtected() {
        return config.isPermissionProtected();
    }

    public boolean isUserHasPermission(int permissionCode) {
        return config.isUserHasPermission(permissionCode);
    }

    /**
     * How a package is played and who may change it.
     */
    public static class Config {
        /**
         * Every permission bit: changing the summary, the questionnaire, the resources and the
         * protection, exporting and copying the content.
         */
        public static final int PERMISSION_ALL = 63;

        /**
         * Boxed, so the field may hold null; its getter reads null as false, as
         * autoCorrectionEnable's does, and showCorrectionMode's getter reads null as 0.
         */
        Boolean randomEnable = false;
        int maxQuestionCountPerSession;
        /**
         * Starts at -1, so under the getter's rule a new config has no time limit.
         */
        long duration = -1;
        boolean smartChoiceEnable;
        Boolean autoCorrectionEnable = false;
        Integer showCorrectionMode = 0;
        String language;
        int codeVersion = 1;
        float buildToolsVersion;
        int totalQuestionCount;
        RatingPolicyDefinition ratingPolicyDefinition;

        /**
         * Stored protection state: a non-null encryptionAlgorithm marks encryption, and a non-null
         * ownerPasswordHash marks permission protection.
         */
        String encryptionAlgorithm;
        String ownerPasswordHash;
        String hashingAlgorithm;
        int publicPermissions;

        /**
         * Transient session state that Java serialisation skips: the passwords typed or set now,
         * and the permission bits granted with the owner password.
         */
        transient String userPassword;
        transient String ownerPassword;
        transient int grantedPermissions;

        public Config() {
        }

        public boolean isRandomEnable() {
            return randomEnable != null && randomEnable;
        }

        public void setRandomEnable(Boolean enable) {
            this.randomEnable = enable;
        }

        /**
         * At most this many questions in one session, all of them when 0 or less.
         */
        public int getMaxQuestionCountPerSession() {
            return maxQuestionCountPerSession;
        }

        public void setMaxQuestionCountPerSession(int max) {
            this.maxQuestionCountPerSession = max;
        }

        /**
         * The test's duration in milliseconds; 0 or less means no time limit.
         */
        public long getDuration() {
            return duration;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        /**
         * When a qcm shows fewer propositions than it has, at least one true proposition is kept.
         */
        public boolean isSmartChoiceEnable() {
            return smartChoiceEnable;
        }

        public void setSmartChoiceEnable(boolean enable) {
            this.smartChoiceEnable = enable;
        }

        public boolean isAutoCorrectionEnable() {
            return autoCorrectionEnable != null && autoCorrectionEnable;
        }

        public void setAutoCorrectionEnable(Boolean enable) {
            this.autoCorrectionEnable = enable;
        }

        /**
         * 0: no correction, 1: right after each answer, 2: at the end of the test.
         */
        public int getShowCorrectionMode() {
            return showCorrectionMode != null ? showCorrectionMode : 0;
        }

        public void setShowCorrectionMode(Integer mode) {
            this.showCorrectionMode = mode;
        }

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public Locale getLocale() {
            // Lower-cases with the root locale, so the result does not depend on the default
            // locale; "FR" gives the locale for "fr". A null or empty language gives null.
            return language == null || language.isEmpty() ? null : new Locale(language.toLowerCase(Locale.ROOT));
        }

        public int getCodeVersion() {
            return codeVersion;
        }

        public void setCodeVersion(int codeVersion) {
            this.codeVersion = codeVersion;
        }

        public float getBuildToolsVersion() {
            return buildToolsVersion;
        }

        public void setBuildToolsVersion(float version) {
            this.buildToolsVersion = version;
        }

        public int getTotalQuestionCount() {
            return totalQuestionCount;
        }

        public void setTotalQuestionCount(int count) {
            this.totalQuestionCount = count;
        }

        public RatingPolicyDefinition getRatingPolicyDefinition() {
            return ratingPolicyDefinition;
        }

        public void setRatingPolicyDefinition(RatingPolicyDefinition definition) {
            this.ratingPolicyDefinition = definition;
        }

        public boolean isEncryptionProtected() {
            return encryptionAlgorithm != null;
        }

        public String getEncryptionAlgorithm() {
            return encryptionAlgorithm;
        }

        public void setEncryptionAlgorithm(String algorithm) {
            this.encryptionAlgorithm = algorithm;
        }

        /**
         * The reading password, known only once the encryption protection was opened or set.
         */
        public String getUserPassword() {
            return userPassword;
        }

        public void setUserPassword(String password) {
            this.userPassword = password;
        }

        public boolean isPermissionProtected() {
            return ownerPasswordHash != null;
        }

        /**
         * The owner password, known only once a permission was granted with it or it was set.
         */
        public String getOwnerPassword() {
            return ownerPassword;
        }

        /**
         * Protects the package with an owner password; users without it keep publicPermissions.
         * A null or empty password removes the protection.
         */
        public void setOwnerPassword(String password, int publicPermissions) {
            // Clearing resets the hash, algorithm, public and granted bits and the remembered
            // password together. After that, isPermissionProtected is false and every permission
            // check passes.
            if (password == null || password.isEmpty()) {
                ownerPasswordHash = null;
                hashingAlgorithm = null;
                this.publicPermissions = 0;
                ownerPassword = null;
                grantedPermissions = 0;
                return;
            }
            // The hash bytes are stored as a UTF-8 string next to the algorithm name, which
            // isMatchOwnerPassword later passes to SecurityManager.match.
            hashingAlgorithm = SecurityManager.HASHING_ALGORITHM_SHA1;
            ownerPasswordHash = new String(SecurityManager.hash(hashingAlgorithm, password), java.nio.charset.StandardCharsets.UTF_8);
            this.publicPermissions = publicPermissions;
            ownerPassword = password;
            // Whoever sets the password holds every permission bit for this session.
            grantedPermissions = PERMISSION_ALL;
        }

        public boolean isMatchOwnerPassword(String password) {
            // False without protection or for a null password, so a null never reaches the hash
            // comparison.
            return isPermissionProtected() && password != null && SecurityManager.match(password, ownerPasswordHash, hashingAlgorithm);
        }

        /**
         * Grants permissionCode when password is the owner password.
         */
        public boolean requestPermission(int permissionCode, String password) {
            // Without protection everything is allowed and nothing is recorded. On a match the
            // password is remembered and the bits are OR-ed in, so grants add up across calls.
            if (!isPermissionProtected())
                return true;
            if (!isMatchOwnerPassword(password))
                return false;
            ownerPassword = password;
            grantedPermissions |= permissionCode;
            return true;
        }

        /**
         * Every bit of permissionCode is either public or granted; always true without a
         * permission protection.
         */
        public boolean isUserHasPermission(int permissionCode) {
            if (!isPermissionProtected())
                return true;
            // Every requested bit must be in the union. With public 3 and granted 4, asking for 6
            // gives (3|4)&6 = 6, so it is allowed; asking for 8 gives 0, which is not 8, so it is
            // refused.
            return ((publicPermissions | grantedPermissions) & permissionCode) == permissionCode;
        }
    }

    /**
     * A feature of the app a package relies on. A reference "id:name:version:required" carries
     * its version and whether it is required.
     */
    public static class Feature {
        String reference;
        String name;
        int version = 1;
        boolean required;
        String description;

        Feature() {
        }

        public static Feature create(String reference, String description) {
            Feature feature = new Feature();
            feature.reference = reference;
            feature.description = description;
            // A null reference gives no parts, so the name stays null, the version 1 and required
            // false.
            String[] parts = reference != null ? reference.split(":") : new String[0];
            // Parts are read by position: index 1 is the name, index 2 the version, index 3 the
            // required flag. "id:quiz:2:1" gives name quiz, version 2, required; a version that is
            // not a number falls back to 1.
            if (parts.length > 1)
                feature.name = parts[1];
            if (parts.length > 2) {
                try {
                    feature.version = Integer.parseInt(parts[2]);
                } catch (NumberFormatException e) {
                    feature.version = 1;
                }
            }
            // Only the exact text "1" marks the feature required; "true" or a missing fourth part
            // leaves it optional.
            feature.required = parts.length > 3 && "1".equals(parts[3]);
            return feature;
        }

        /**
         * Takes the fields as given without parsing the reference, so they can differ from what
         * the reference says.
         */
        public static Feature create(String reference, String name, int version, boolean required, String description) {
            Feature feature = new Feature();
            feature.reference = reference;
            feature.name = name;
            feature.version = version;
            feature.required = required;
            feature.description = description;
            return feature;
        }

        public String getReference() {
            return reference;
        }

        public int getVersion() {
            return version;
        }

        public boolean isRequired() {
            return required;
        }
    }
}
