// Stand-in for an internal type of the Google Mobile Ads SDK (not served), named by the
// decompiled ad-service factories in providers/ and tokens/; only the members they call.
package com.google.android.gms.internal.ads;

import android.content.Context;

// The provider of the application context.
public interface zzcjj extends zzhlg {
    Context zza();
}
