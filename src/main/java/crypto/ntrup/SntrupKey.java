package crypto.ntrup;

import keys.AsymmetricKey;

/**
 * Base for sntrup keys; the parameter set is fixed when the key is constructed.
 */
public abstract class SntrupKey extends AsymmetricKey {
    private final SntrupKeyParameters parameters;

    public SntrupKey(boolean isPrivate, SntrupKeyParameters parameters) {
        super(isPrivate);
        this.parameters = parameters;
    }

    public SntrupKeyParameters getParameters() {
        return parameters;
    }
}
