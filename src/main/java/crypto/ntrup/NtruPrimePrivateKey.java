/*
 * Private key holding five byte arrays and its parameter set, passing true as the private flag to
 * the base class. Every array goes through ByteArrays.copy both when the constructor stores it and
 * when a getter returns it.
 */
package crypto.ntrup;

import util.ByteArrays;

public class NtruPrimePrivateKey extends NtruPrimeKey {
    private final byte[] f;
    private final byte[] g;
    private final byte[] hash;
    private final byte[] rho;
    private final byte[] h;
    /**
     * Arguments after parameters come in the order f, g, hash, rho, h, which differs from the
     * order SntrupPrivateKey's constructor takes.
     */
    public NtruPrimePrivateKey(SntrupParameters parameters,byte[] f, byte[] g,byte[] hash,byte[] rho,byte[] h) {
        super(true, parameters);
        this.f = ByteArrays.copy(f);
        this.g = ByteArrays.copy(g);
        this.hash = ByteArrays.copy(hash);
        this.rho = ByteArrays.copy(rho);
        this.h = ByteArrays.copy(h);
    }

    public byte[] getF() {
        return ByteArrays.copy(f);
    }

    public byte[] getG() {
        return ByteArrays.copy(g);
    }

    public byte[] getH() {
        return ByteArrays.copy(h);
    }

    public byte[] getHash() {
        return ByteArrays.copy(hash);
    }

    public byte[] getRho() {
        return ByteArrays.copy(rho);
    }
}
