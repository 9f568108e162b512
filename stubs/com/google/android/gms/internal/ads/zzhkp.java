// Stand-in for an internal type of the Google Mobile Ads SDK (not served), named by the
// decompiled ad-service factories in providers/ and tokens/; only the members they call.
package com.google.android.gms.internal.ads;

// A provider of one value.
public interface zzhkp {
    Object zzb();
}
