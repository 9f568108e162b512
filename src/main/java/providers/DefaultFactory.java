/*
 * Implements zzhkp so that each zzb call returns a new DefaultHelper; getInstance delegates to
 * DefaultFactoryHolder.
 */
package providers;

import com.google.android.gms.internal.ads.zzhkp;

public final class DefaultFactory implements zzhkp {

    public static DefaultFactory getInstance() {
        return DefaultFactoryHolder.getInstance();
    }

    public static DefaultHelper newHelper() {
        return new DefaultHelper();
    }

    @Override
    public DefaultHelper zzb() {
        return newHelper();
    }


}
