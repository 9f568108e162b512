package keys;

/**
 * One half of a key pair: private or public.
 */
public abstract class AsymmetricKey {
    private final boolean privateKey;

    protected AsymmetricKey(boolean privateKey) {
        this.privateKey = privateKey;
    }

    public boolean isPrivate() {
        return privateKey;
    }
}
