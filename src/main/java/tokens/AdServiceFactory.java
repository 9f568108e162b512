/*
 * Supplies a new AdRequestService on each zzb call, built from a context taken from the first
 * provider, a zzdvh from the second provider and the static zzcci.zza executor.
 */
package tokens;

import android.content.Context;

import com.google.android.gms.internal.ads.zzcci;
import com.google.android.gms.internal.ads.zzcjj;
import com.google.android.gms.internal.ads.zzdvh;
import com.google.android.gms.internal.ads.zzgge;
import com.google.android.gms.internal.ads.zzhkp;
import com.google.android.gms.internal.ads.zzhkx;
import com.google.android.gms.internal.ads.zzhlg;

public final class AdServiceFactory implements zzhkp {
    private final zzhlg context;
    private final zzhlg serviceProvider;
    private final zzhlg executor;

    public AdServiceFactory(final zzhlg context,
                            final zzhlg serviceProvider,
                            final zzhlg executor) {
        this.context = context;
        this.serviceProvider = serviceProvider;
        this.executor = executor;
    }

    @Override
    public final Object zzb() {
        // The first provider is cast to zzcjj, so constructing the factory with any other zzhlg
        // type makes zzb throw ClassCastException.
        final Context ctx = ((zzcjj) this.context).zza();
        final zzdvh service = (zzdvh) this.serviceProvider.zzb();
        final zzgge exec = zzcci.zza;
        zzhkx.zzb(exec);
        return new AdRequestService(
                ctx,
                service,
                exec
        );
    }
}
