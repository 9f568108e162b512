package crypto.ntrup;

import util.ByteArrays;

public class SntrupPublicKey extends SntrupKey {

    private final byte[] seed, remainder;
    /**
     * data must hold at least 32 bytes. The first 32 bytes become the seed and the rest becomes
     * the remainder.
     */
    public SntrupPublicKey(SntrupParameters parameters, byte[] data) {
        super(false, parameters);
        //the first 32 bytes of the encoded key are the seed
        this.seed = ByteArrays.copyOfRange(data, 0, 32);

        //extract the remaining byte part of the encoded key
        this.remainder = ByteArrays.copyOfRange(data, this.seed.length, data.length);

    }

    public byte[] getEncoded() {
        // The output length comes from the parameters, not from the two parts. A longer remainder
        // makes arraycopy throw, and a shorter one leaves trailing zeros.
        final byte[] data = new byte[getParameters().getPublicKeyBytes()];
        System.arraycopy(this.seed, 0, data, 0, this.seed.length);//copy the seed
        System.arraycopy(this.remainder, 0, data, this.seed.length, this.remainder.length);//copy the remaining data
        return data;
    }
}
