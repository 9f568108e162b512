/*
 * Implements zzhkp by building a new AdServiceLoader on each zzb call from the values its two
 * zzhlg providers supply, read as a Context and an AdRequestConfig.
 */
package providers;

import android.content.Context;

import com.google.android.gms.internal.ads.zzhkp;
import com.google.android.gms.internal.ads.zzhlg;

import ads.AdRequestConfig;

public final class ServiceFactory implements zzhkp {

    private final zzhlg firstProvider;
    private final zzhlg secondProvider;

    public ServiceFactory(zzhlg firstProvider, zzhlg secondProvider) {
        this.firstProvider = firstProvider;
        this.secondProvider = secondProvider;
    }

    public static ServiceFactory create(zzhlg firstProvider, zzhlg secondProvider) {
        return new ServiceFactory(firstProvider, secondProvider);
    }

    public static AdServiceLoader newLoader(Context context, AdRequestConfig requestConfig) {
        return new AdServiceLoader(context, requestConfig);
    }

    @Override
    public AdServiceLoader zzb() {
        // Arguments evaluate left to right, so firstProvider is asked before secondProvider; a
        // provider value of another type throws ClassCastException here.
        return newLoader((Context) firstProvider.zzb(), (AdRequestConfig) secondProvider.zzb());
    }


}
