/*
 * Abstract base that flags an AsymmetricKey as private or public and keeps the SntrupParameters
 * set it was built with.
 */
package crypto.ntrup;

import keys.AsymmetricKey;

public abstract class SntrupKey extends AsymmetricKey {
    private final SntrupParameters parameters;

    public SntrupKey(boolean isPrivate, SntrupParameters parameters) {
        super(isPrivate);
        this.parameters = parameters;
    }

    public SntrupParameters getParameters() {
        return parameters;
    }
}
