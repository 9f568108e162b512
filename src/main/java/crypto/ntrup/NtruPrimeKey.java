/*
 * Abstract base that flags an AsymmetricKey as private or public and keeps the SntrupParameters
 * set it was built with, exposed through getParameters.
 */
package crypto.ntrup;

import keys.AsymmetricKey;

public abstract class NtruPrimeKey extends AsymmetricKey {
    private final SntrupParameters parameters;

    public NtruPrimeKey(boolean isPrivate, SntrupParameters parameters) {
        super(isPrivate);
        this.parameters = parameters;
    }

    public SntrupParameters getParameters() {
        return parameters;
    }
}
