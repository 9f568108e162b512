/*
 * Holds one pass code of a key registry: its value, the key it carries as raw or encrypted string,
 * its validity window and usage counts, and the device that owns it. Callers read validity through
 * isExpired and the key presence checks, record uses through incrementUsageCount, which also
 * stamps lastModified and firstUseAt, and turn the code into a map of plain values with toMap. The
 * nested OwnerInfo and Key objects are held by reference: copy shares them, and toMap flattens
 * OwnerInfo but leaves the attached Key out.
 */
package com.quasatro.qcm.keystore.core;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import crypto.Sha1Hasher;

/**
 * A code of a key registry: it unlocks a package with the key it carries (raw, or encrypted for
 * its owner), within its usage limit and before it expires.
 */
public class PassCode {
    /**
     * The code as entered; together with createdAt and generationKey it forms the signature.
     */
    String value;
    String seedKeyString;
    String rawKeyString;
    String encryptedKeyString;
    Long createdAt;
    Long expiresAt;
    Long lastModified;
    Long firstUseAt;
    Integer usageLimit;
    /**
     * Unlike the nullable usageLimit, the count is a plain int that starts at 0;
     * incrementUsageCount does not consult the limit.
     */
    int usageCount;
    OwnerInfo ownerInfo;
    boolean multipleOwnerSupported;
    String generationKey;
    /**
     * Set only outside the constructors, so copy carries it over by hand and toMap leaves it out.
     */
    Key key;

    /**
     * Leaves every field null, zero or false.
     */
    PassCode() {
    }

    public PassCode(String value, String seedKeyString, String rawKeyString, String encryptedKeyString, Long createdAt,
                    Long expiresAt, Long lastModified, Long firstUseAt, Integer usageLimit, int usageCount,
                    OwnerInfo ownerInfo, boolean multipleOwnerSupported, String generationKey) {
        this.value = value;
        this.seedKeyString = seedKeyString;
        this.rawKeyString = rawKeyString;
        this.encryptedKeyString = encryptedKeyString;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
        this.lastModified = lastModified;
        this.firstUseAt = firstUseAt;
        this.usageLimit = usageLimit;
        this.usageCount = usageCount;
        this.ownerInfo = ownerInfo;
        this.multipleOwnerSupported = multipleOwnerSupported;
        this.generationKey = generationKey;
    }

    public String getValue() {
        return value;
    }

    public String getSeedKeyString() {
        return seedKeyString;
    }

    public String getRawKeyString() {
        return rawKeyString;
    }

    public void setRawKeyString(String rawKeyString) {
        this.rawKeyString = rawKeyString;
    }

    public boolean hasRawKeyString() {
        // An empty string counts as no key, as it does for the encrypted string.
        return rawKeyString != null && !rawKeyString.isEmpty();
    }

    public String getEncryptedKeyString() {
        return encryptedKeyString;
    }

    public PassCode setEncryptedKeyString(String encryptedKeyString) {
        this.encryptedKeyString = encryptedKeyString;
        return this;
    }

    public boolean hasEncryptedKeyString() {
        return encryptedKeyString != null && !encryptedKeyString.isEmpty();
    }

    public boolean hasKeyString() {
        return hasRawKeyString() || hasEncryptedKeyString();
    }

    /**
     * Drops the key strings; gives this code.
     */
    public PassCode eraseKey() {
        // The attached Key and every other field are left as they were.
        rawKeyString = null;
        encryptedKeyString = null;
        return this;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    public Date getExpirationDate() {
        return expiresAt != null ? new Date(expiresAt) : null;
    }

    public boolean isExpired() {
        // A null expiry never expires; the code is expired only once the current time is strictly
        // past expiresAt.
        return expiresAt != null && expiresAt < System.currentTimeMillis();
    }

    public Long getLastModified() {
        return lastModified;
    }

    public Long getFirstUseAt() {
        return firstUseAt;
    }

    public Integer getUsageLimit() {
        return usageLimit;
    }

    public int getUsageCount() {
        return usageCount;
    }

    /**
     * Counts one more use (the first one dates the first use).
     */
    public void incrementUsageCount() {
        // The first call sets firstUseAt to the same instant as lastModified; later calls leave
        // firstUseAt as it is.
        usageCount++;
        lastModified = System.currentTimeMillis();
        if (firstUseAt == null)
            firstUseAt = lastModified;
    }

    public OwnerInfo getOwnerInfo() {
        return ownerInfo;
    }

    public void setOwnerInfo(OwnerInfo ownerInfo) {
        this.ownerInfo = ownerInfo;
    }

    public boolean hasOwner() {
        return ownerInfo != null;
    }

    public boolean isMultipleOwnerSupported() {
        return multipleOwnerSupported;
    }

    public String getGenerationKey() {
        return generationKey;
    }

    /**
     * The key this code hands out once activated, if the registry attached one.
     */
    public Key getAttachedKey() {
        return key;
    }

    /**
     * Identifies the code by its value, creation time and generation key.
     */
    public String getSignature() {
        // Nulls enter as the text "null", so value "A1", createdAt 5 and no generation key hash
        // "A1|5|null"; usage, expiry and owner changes leave the signature unchanged.
        return Sha1Hasher.hash((value + "|" + createdAt + "|" + generationKey).getBytes(StandardCharsets.UTF_8));
    }

    public PassCode copy() {
        // ownerInfo and key are shared with the original, not copied, so changing one OwnerInfo
        // shows in both codes.
        PassCode copy = new PassCode(value, seedKeyString, rawKeyString, encryptedKeyString, createdAt, expiresAt,
                lastModified, firstUseAt, usageLimit, usageCount, ownerInfo, multipleOwnerSupported, generationKey);
        copy.key = key;
        return copy;
    }

    public Map<String, Object> toMap() {
        return toMap(false);
    }

    /**
     * The fields by name; skipNulls leaves out those without value.
     */
    public Map<String, Object> toMap(boolean skipNulls) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("value", value);
        map.put("seedKeyString", seedKeyString);
        map.put("rawKeyString", rawKeyString);
        map.put("encryptedKeyString", encryptedKeyString);
        map.put("createdAt", createdAt);
        map.put("expiresAt", expiresAt);
        map.put("lastModified", lastModified);
        map.put("firstUseAt", firstUseAt);
        map.put("usageLimit", usageLimit);
        // usageCount and multipleOwnerSupported are primitives, so they stay even when skipNulls
        // is set.
        map.put("usageCount", usageCount);
        // The owner is flattened into its own map; the attached key is never written.
        map.put("ownerInfo", ownerInfo != null ? ownerInfo.toMap() : null);
        map.put("multipleOwnerSupported", multipleOwnerSupported);
        map.put("generationKey", generationKey);
        if (skipNulls)
            map.values().removeIf(v -> v == null);
        return map;
    }

    /**
     * The device that owns a code.
     */
    public static class OwnerInfo {
        String deviceIdHash;
        String deviceName;
        String brand;
        String model;
        String manufacturer;
        String appPackageName;
        /**
         * Set at construction, so the owner is stamped with the instant its OwnerInfo was made,
         * not the moment it is attached to a PassCode.
         */
        long ownedAt = System.currentTimeMillis();

        OwnerInfo() {
        }

        public OwnerInfo(String deviceIdHash, String deviceName, String brand, String model, String manufacturer, String appPackageName) {
            this.deviceIdHash = deviceIdHash;
            this.deviceName = deviceName;
            this.brand = brand;
            this.model = model;
            this.manufacturer = manufacturer;
            this.appPackageName = appPackageName;
        }

        public String getDeviceIdHash() {
            return deviceIdHash;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public long getOwnedAt() {
            return ownedAt;
        }

        /**
         * LinkedHashMap keeps the field order; ownedAt is always present, and null fields stay in.
         */
        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("deviceIdHash", deviceIdHash);
            map.put("deviceName", deviceName);
            map.put("brand", brand);
            map.put("model", model);
            map.put("manufacturer", manufacturer);
            map.put("appPackageName", appPackageName);
            map.put("ownedAt", ownedAt);
            return map;
        }
    }

    /**
     * A package password handed out by a code, to remember for persistenceTtl milliseconds (for
     * ever when null).
     */
    public static class Key {
        public String password;
        /**
         * Null means the password is kept with no time limit.
         */
        Long persistenceTtl;

        public Long getPersistenceTtl() {
            return persistenceTtl;
        }
    }
}
