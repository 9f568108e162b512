/*
 * Holds one licence grant (trial, activation or store purchase) in final fields with an
 * unmodifiable extras map, and answers time questions about it: remaining, elapsed, duration,
 * grace, period code and premium state. Instances come from the constructor, from JSON through
 * JsonConverter, from a PurchaseInfo, or from a TrialInfo, whose anonymous subclass defers expiry
 * to the trial. EntitlementBuilder copies an instance into mutable fields and builds a new one.
 * Time checks compare expiresAt with System.currentTimeMillis, and expiresAt equal to
 * Long.MAX_VALUE marks a lifetime licence.
 */
package com.solrozo.qcm.monetizations.core;

import json.JsonConverter;

import com.quasatro.core.utils.Bundle;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Immutable entitlement model.
 */

public class Entitlement implements Licence {

  public static String TYPE_ACTIVATION="activation";

  public static String TYPE_TRIAL="trial";

  public final String sku;
  public final String type;
  public final String target;
  public final String signature;
  public final long createdAt;
  public final long expiresAt;
  public final boolean autoRenewal;
  public final boolean inGrace;
  public final Map<String, Object> extras;

  public Entitlement(String target, String type, String sku, String signature, boolean autoRenew, long createdAt, long expiresAt, boolean grace, HashMap<String,Object> extras) {
    this.sku = sku;
    this.type = type;
    this.signature = signature;
    this.target = target;
    this.autoRenewal = autoRenew;
    this.createdAt = createdAt;
    this.expiresAt = expiresAt;
    this.inGrace = grace;
    // A null extras becomes an empty map; Collections.unmodifiableMap returns a read-only view, so
    // changes a caller makes later to the passed HashMap still show through.
    this.extras = Collections.unmodifiableMap(extras != null ? extras : new HashMap<String, Object>());
  }

  /**
   * Copy constructor used by the trial subclass's toString to serialise a plain Entitlement; the
   * extras view wraps the source's map rather than copying it.
   */
  public Entitlement(Entitlement from) {
    this.sku = from.sku;
    this.type = from.type;
    this.target = from.target;
    this.signature = from.signature;
    this.createdAt = from.createdAt;
    this.expiresAt = from.expiresAt;
    this.autoRenewal = from.autoRenewal;
    this.inGrace = from.inGrace;
    this.extras = Collections.unmodifiableMap(from.extras != null ? from.extras : new HashMap<String, Object>());
  }

  public static Entitlement fromJson(String json) {
    final Entitlement entitlement = (Entitlement) new JsonConverter().fromJson(json,Entitlement.class);
      return entitlement;
  }

  public static Entitlement fromPurchase(final PurchaseInfo purchaseInfo, String target, long expiresAt) {
    // The entitlement type is the purchase's own product type string.
    return fromPurchaseWithType(purchaseInfo, target, expiresAt, purchaseInfo.getType());
  }

  public static Entitlement fromPurchaseWithType(final PurchaseInfo purchaseInfo, String target, long expiresAt, String type) {
    final HashMap<String, Object> extras = new HashMap<>();

    // The order id in extras is what getPurchaseTime, isPaid and
    // SubscriptionLabels.isPurchasedEntitlement use to recognise a store purchase.
    extras.put("orderId", purchaseInfo.getOrderId());
    extras.put("payload", purchaseInfo.getPayload());

    // inGrace is set when expiresAt has already passed at creation time.
    return new Entitlement(
      target,
      type,
      purchaseInfo.getSku(),
      purchaseInfo.getSignature(),
      purchaseInfo.isAutoRenewing(),
      purchaseInfo.getPurchaseTime(),
      expiresAt,
      isPast(expiresAt),
      extras);
  }

  public static Entitlement fromTrialInfo(final TrialInfo ti) {
    if(ti==null)
      return null;
    final TrialInfo trialInfo = ti;
    final int duration = trialInfo.getTrialDurationDays();
    HashMap<String, Object> extras = new HashMap<>();

    if(trialInfo.source!=null)
      extras.put("source", trialInfo.source.name());

    if (trialInfo.sourceFlags != 0)
      extras.put("sourceFlags", trialInfo.sourceFlags);

      // Target is the activation slot and the sku is built from the trial length, so a 7-day trial
      // gets "P7D". The signature is the trial's instanceId, and the trial never auto-renews or
      // starts in grace.
      return new Entitlement(TYPE_ACTIVATION, TYPE_TRIAL, "P" + duration + "D", trialInfo.instanceId, false, trialInfo.getCreatedTime(), trialInfo.getTrialEndMillis(), false, extras) {
      @Override
      public long getRemainingTime(TimeUnit unit) {
        final long time = expiresAt - trialInfo.getRemainingMillis();
        return time<=0?0:unit.convert(time, TimeUnit.MILLISECONDS);
      }

      @Override
      public boolean isExpired() {
        // Expiry follows the TrialInfo's stale flag rather than comparing expiresAt with the
        // clock.
        return trialInfo.isStale();
      }

      @Override
      public String toString() {
        // Copying into a plain Entitlement makes JsonConverter serialise the base class and not
        // the anonymous subclass.
        return new Entitlement(this).toString();
      }
    };
  }

  static boolean isPast(long timeMillis) {
    // Strictly greater: at exactly expiresAt the time is not yet past.
    return System.currentTimeMillis() > timeMillis;
  }

  public EntitlementBuilder toBuilder() {
    return new EntitlementBuilder(this);
  }

  public Date getCreatedDate() {
    // A created time of 0 or below means unknown and yields null.
    return createdAt > 0?new Date(createdAt):null;
  }

  public Date getExpiryDate() {
    return expiresAt > 0 ? new Date(expiresAt) : null;
  }

  public Object getExtra(String key) {
    return extras != null ? extras.get(key) : null;
  }

  public Object getExtra(String key, Class clazz) {
    return getExtra(key, clazz, null);
  }

  public Object getExtra(String key, Class clazz, Object defValue) {
    // Typed lookups build a fresh Bundle over the extras on each call.
    return getBundle().get(key, clazz, defValue);
  }

  public Bundle getBundle() {
    return extras != null ? new Bundle(extras) : new Bundle();
  }

  public long getDuration(TimeUnit timeUnit) {
    if(timeUnit==null)
      throw  new IllegalArgumentException("The given time unit can't be Null");
    // Example: createdAt 1000 and expiresAt 5000 give 4000 ms; a zero or negative difference
    // returns 0.
    long duration = Math.abs(expiresAt) - Math.abs(createdAt);

    return duration > 0?timeUnit.convert(duration, TimeUnit.MILLISECONDS):0;
  }

  public long getDurationMillis() {
    return getDuration(TimeUnit.MILLISECONDS);
  }

  /**
   * Example: a 100-day span fails the 364 and 168 checks and meets 84, giving "P3M"; under 7 days
   * gives "NONE".
   */
  public String getPeriodCode() {
    if(isLifetime())
      return "limitless";

    // Longest period first so that each threshold can be reached
    if(getDuration(TimeUnit.DAYS)>=364)
      return "P1Y";
    if(getDuration(TimeUnit.DAYS)>=168)
      return "P6M";
    if(getDuration(TimeUnit.DAYS)>=84)
      return "P3M";
    if(getDuration(TimeUnit.DAYS)>=28)
      return "P1M";
    if(getDuration(TimeUnit.DAYS)>=7)
      return "P1W";

    return "NONE";
  }

  public long getRemainingTime(TimeUnit timeUnit) {
    long now = System.currentTimeMillis();
    final long time = expiresAt - now;
    // TimeUnit.convert truncates, so 90 minutes left reads as 1 in HOURS; a passed expiry reads 0.
    return time<=0?0:timeUnit.convert(time, TimeUnit.MILLISECONDS);
  }

  public long getRemainingMillis() {
    long now = System.currentTimeMillis();
    final long time = expiresAt - now;
    return time<=0?0:time;
  }

  public long getGraceTime(TimeUnit timeUnit) {
    if(timeUnit==null)
      throw  new IllegalArgumentException("The given time unit can't be Null");

    // Returns the time elapsed since expiry only for an expired licence flagged in grace;
    // otherwise -1.
    return isExpired() && inGrace ? timeUnit.convert(System.currentTimeMillis() - getExpiryDate().getTime(), TimeUnit.MILLISECONDS) : -1;
  }

  public boolean isExpired() {
    return isPast(expiresAt);
  }

  public boolean isInGrace() {
    return inGrace;
  }

  /**
   * Check if entitlement use lifetime expiration
   * @return true if expiration time is lifetime
   */
  /**
   * The licence was revoked: a revoked copy carries the extra state "revoked".
   */
  public boolean isRevoked() {
    return extras != null && "revoked".equals(extras.get("state"));
  }

  /**
   * The target licences are kept under when none is named (the activation slot).
   */
  public static String DEFAULT_TARGET = TYPE_ACTIVATION;

  public boolean isTrial() {
    return TYPE_TRIAL.equals(type);
  }

  public boolean isSubscription() {
    return "subs".equals(type);
  }

  /**
   * When the licence was bought from the store (a purchase carries its order id); 0 for a licence
   * that was not bought (trial, reward, activation).
   */
  public long getPurchaseTime() {
    return extras != null && extras.get("orderId") != null ? createdAt : 0;
  }

  /**
   * The licence was bought from the store.
   */
  public boolean isPaid() {
    return getPurchaseTime() > 0;
  }

  /**
   * The licence opens premium: in force (unexpired or in grace) and not revoked.
   */
  public boolean isPremium() {
    return (!isExpired() || isInGrace()) && !isRevoked();
  }

  /**
   * The time since the licence started, never negative.
   */
  public long getElapsed(TimeUnit unit) {
    long elapsed = System.currentTimeMillis() - createdAt;
    return elapsed <= 0 ? 0 : unit.convert(elapsed, TimeUnit.MILLISECONDS);
  }

  /**
   * The time before an auto-renewing licence renews (its expiry); 0 once past or when it does not
   * renew.
   */
  public long getTimeBeforeRenewal(TimeUnit unit) {
    return autoRenewal ? getRemainingTime(unit) : 0;
  }

  /**
   * Only the exact value Long.MAX_VALUE counts as lifetime; setDuration saturates to it on
   * overflow.
   */
  public boolean isLifetime() {
    long trialMax = Long.MAX_VALUE;
    return expiresAt == trialMax;
  }

  @Override
  public String toString() {
    // Serialised with JsonConverter, the same converter fromJson reads back.
    return new JsonConverter().toJson(this);
  }

  public boolean hasPeriod(String period) {
    // getPeriodCode never returns null, so a null period never matches.
    return Objects.equals(period, getPeriodCode());
  }

  /**
   * Mutable copy of an Entitlement: edit the public fields or use the with* methods, then call
   * build.
   */
  public static class EntitlementBuilder {
    public String sku;
    public String type;
    public String target;
    public String signature;
    /**
     * Set only by withGrace and read only in build.
     */
    private long graceMillis = 0;
    public long createdAt;
    public long expiresAt;
    public boolean autoRenewal;
    public boolean inGrace;
    public HashMap<String, Object> extras = new HashMap<>();

    public EntitlementBuilder(Entitlement original) {
      sku = original.sku;
      type = original.type;
      target = original.target;
      signature = original.signature;
      createdAt = original.createdAt;
      expiresAt = original.expiresAt;
      autoRenewal = original.autoRenewal;
      inGrace = original.inGrace;
      // Extras are copied into a new HashMap, so builder edits never reach the original
      // entitlement.
      extras = new HashMap<>(original.extras);
    }

    public Entitlement build() {
      // Resolves withGrace's -1 marker: createdAt 1000 with grace 500 gives expiresAt 1500. When
      // createdAt is 0 or below, expiresAt stays negative.
      if (expiresAt < 0 && createdAt > 0) {
        expiresAt = createdAt + graceMillis;
      }
      // The built instance wraps this builder's extras map, so extras added to the same builder
      // after build also appear in it.
      return new Entitlement(
        target,
        type,
        sku,
        signature,
        autoRenewal,
        createdAt,
        expiresAt,
        inGrace,
        extras);
    }

    public EntitlementBuilder withExtra(String key, Object value) {
      this.extras.put(key, value);
      return this;
    }

    public EntitlementBuilder withCreatedTime(long time) {
      this.createdAt = time;
      return this;
    }

    /**
     * The licence lasts this long from its start: expiresAt is createdAt plus the duration (a
     * lifetime licence, expiring at Long.MAX_VALUE, stays lifetime).
     */
    public EntitlementBuilder setDuration(long durationMillis) {
      // Reads the current createdAt, so withCreatedTime must come first. The comparison avoids
      // long overflow: createdAt 1000 with duration Long.MAX_VALUE - 500 saturates to
      // Long.MAX_VALUE.
      this.expiresAt = durationMillis >= Long.MAX_VALUE - createdAt ? Long.MAX_VALUE : createdAt + durationMillis;
      return this;
    }

    public EntitlementBuilder withGrace(long grace) {
      // Marks expiry as unresolved until build; calling setDuration after this replaces the
      // marker, and calling withGrace after setDuration overrides the duration.
      this.expiresAt = -1;
      this.graceMillis = grace;
      return this;
    }
  }
}
