/*
 * Holds trial timing read from JSON and answers expiry questions against a clock shifted by the
 * gap between the device and recorded creation times. parseWithSourceAndFlags fills the fields
 * from JSON and then tags the result with a Source and flags. getRemainingMillis returns that
 * shifted current time, and isExpired, isStale, getRemainingTime and getElapsedTime compare it
 * with the last server time plus the refresh interval, or with the creation time plus the trial
 * length in days.
 */
package com.solrozo.qcm.monetizations.core;

import json.JsonConverter;

import java.util.concurrent.TimeUnit;

public final class TrialInfo {
	/**
	 * Set to the current time when copied, then overwritten by the copy; changed later only by
	 * touch.
	 */
	long lastInTouchTimeMillis;

	String instanceId;

	long deviceCreatedTime;

	long createdTime;

	long lastKnownServerTime;

	int trialDurationDays;

	long refreshIntervalMillis;

	public static String TAG = "Info";





	public static enum Source {
		RECOVERED, STARTED, SYNCHRONIZED, LOCAL, UNKNOWN
	}

	/**
	 * Defaults are set first and then every field is copied from other, so the copy is exact,
	 * touch time included.
	 */
	public TrialInfo(TrialInfo other) {
		this.lastInTouchTimeMillis = System.currentTimeMillis();
		this.source = Source.UNKNOWN;
		this.sourceFlags = 0x0;

		source = other.source;
		instanceId = other.instanceId;
		createdTime = other.createdTime;
		deviceCreatedTime = other.deviceCreatedTime;
		lastKnownServerTime = other.lastKnownServerTime;
		refreshIntervalMillis = other.refreshIntervalMillis;
		lastInTouchTimeMillis = other.lastInTouchTimeMillis;
		trialDurationDays = other.trialDurationDays;
		sourceFlags = other.sourceFlags;
	}

	public TrialInfo(TrialInfo other, Source source) {
		this(other);
		this.source = source;
	}

	public static TrialInfo parse(String config) {
		return parseWithSource(config, Source.UNKNOWN);
	}

	public static TrialInfo parseWithSource(String config, Source s) {
		return parseWithSourceAndFlags(config, s, 0x0);
	}


	/**
	 * source and flags are set after parsing, so any values for them in the JSON are replaced; a
	 * null parse result is returned as null.
	 */
	public static TrialInfo parseWithSourceAndFlags(String config, Source s, int flags) {
		JsonConverter converter = new JsonConverter();
		TrialInfo keyInfo = (TrialInfo) converter.fromJson(config, TrialInfo.class);

		if (keyInfo != null) {
			keyInfo.sourceFlags = flags;
			keyInfo.source = s;
		}
		return keyInfo;
	}


	/**
	 * Without a known server time it returns the device clock and ignores the argument. Example:
	 * created 1000, device created 1500, input 2000 gives 2000 - (1500 - 1000) = 1500.
	 */
	public long remainingTrialMillisAt(long currentTimeInMillis) {
		if (lastKnownServerTime <= 0) {
            return getCurrentTime();
		}

		// Shift the given time by the offset between device and creation time
		return currentTimeInMillis - (getDeviceCreatedTime() - getCreatedTime());
	}

	public long getRemainingMillis() {
		return remainingTrialMillisAt(System.currentTimeMillis());
	}


	public long getDeviceCreatedTime() {
		return deviceCreatedTime;
	}


	public long getCurrentTime() {
		return System.currentTimeMillis();
	}

	/**
	 * Example: server time 10000 with no interval set gives 10000 + 60000 = 70000.
	 */
	public long getExpiryMillis() {
		return getLastKnownServerTime() + getRefreshIntervalMillis();
	}

	/**
	 * Clamped to 0 once the shifted current time reaches the expiry. Example: expiry 70000 and
	 * shifted time 40000 leave 30000 ms, which is 30 in seconds.
	 */
	public long getRemainingTime(TimeUnit unit) {
		long remainingMillis = getExpiryMillis() - getRemainingMillis();
		if (remainingMillis <= 0) {
            return 0;
		}
		return (long) unit.convert(remainingMillis, TimeUnit.MILLISECONDS);
	}

	public long getRemainingTimeMillis() {
		return getRemainingTime(TimeUnit.MILLISECONDS);
	}


	public long getLastInTouchTimeMillis() {
		return lastInTouchTimeMillis;
	}


	public long getLastKnownServerTime() {
		return lastKnownServerTime;
	}


	public long getRefreshIntervalMillis() {
		return getRefreshIntervalOr(1000L * 60);//1 minute by default
	}

	public long getRefreshIntervalOr(long value) {
		return refreshIntervalMillis > 0 ? refreshIntervalMillis : value;
	}


	public long getCreatedTime() {
		return createdTime;
	}


	public Source getSource() {
		return source;
	}
	Source source;

	public int getTrialDurationDays() {
		return getTrialDurationDaysOr(1);//1 day by default
	}

	public int getTrialDurationDaysOr(int value) {
		return trialDurationDays > 0 ? trialDurationDays : value;
	}

	/**
	 * The trial time gone since it was created, on the same shifted clock as getRemainingMillis.
	 */
	public long getElapsedTime(TimeUnit unit) {
		return unit.convert(getRemainingMillis() - getCreatedTime(), TimeUnit.MILLISECONDS);
	}

	public long getTrialEndMillis() {
		// The 24L factor keeps the product in long arithmetic, so large day counts do not overflow
		// int.
		return getCreatedTime() + getTrialDurationDays() * (/*hours*/24L * /*min*/60 * /*sec*/60 * 1000);
	}

	int sourceFlags;

	/**
	 * True for a negative shifted time, a negative expiry, or a shifted time past the expiry;
	 * equal to the expiry still counts as not expired.
	 */
	public boolean isExpired() {
		long remaining = getRemainingMillis();
		if (remaining < 0) {
			return true;
		}
		long duration = getExpiryMillis();
		if (duration < 0) {
			return true;
		}

		return remaining > duration;
	}

	@Override
	public String toString() {
		return new JsonConverter().toJson(this);
	}

	/**
	 * True when either the last server time or the shifted current time is later than the trial
	 * end.
	 */
	public boolean isStale() {
		long trialEndMillis = getTrialEndMillis();
		long remainingMillis = getRemainingMillis();

		return getLastKnownServerTime() > trialEndMillis || remainingMillis > trialEndMillis;
	}

	/**
	 * Package-private; only updates lastInTouchTimeMillis and leaves the trial timing unchanged.
	 */
	void touch() {
		this.lastInTouchTimeMillis = System.currentTimeMillis();
	}



}
