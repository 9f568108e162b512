/*
 * Public key wrapping one encoded byte array and its parameter set; the array passes through
 * ByteArrays.copy on construction and again in getEncoded.
 */
package crypto.ntrup;

import util.ByteArrays;

public class NtruPrimePublicKey extends NtruPrimeKey {
    private final byte[] publicKey;
    public NtruPrimePublicKey(SntrupParameters parameters, byte[] publicKey) {
        super(false, parameters);
        this.publicKey = ByteArrays.copy(publicKey);
    }

    public byte[] getEncoded() {
        return ByteArrays.copy(publicKey);
    }
}
