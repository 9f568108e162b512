/*
 * Private key storing four byte arrays with its parameter set; each array goes through
 * ByteArrays.copy when stored and when returned.
 */
package crypto.ntrup;

import util.ByteArrays;

public class SntrupPrivateKey extends SntrupKey {
    private final byte[] g, rho, hash, f;
    /**
     * Arguments arrive as g, rho, hash, t; the last one, t, is stored in field f and is what getF
     * returns, an order unlike NtruPrimePrivateKey's constructor.
     */
    public SntrupPrivateKey(SntrupParameters parameter, byte[] g, byte[] rho, byte[] hash, byte[] t) {
        super(true, parameter);
        this.g = ByteArrays.copy(g);
        this.rho = ByteArrays.copy(rho);
        this.hash = ByteArrays.copy(hash);
        this.f = ByteArrays.copy(t);
    }


    public byte[] getG() {
        return ByteArrays.copy(this.g);
    }

    public byte[] getF() {
        return ByteArrays.copy(this.f);
    }

    public byte[] getRho() {
        return ByteArrays.copy(this.rho);
    }

    public byte[] getHash() {
        return ByteArrays.copy(this.hash);
    }
}
