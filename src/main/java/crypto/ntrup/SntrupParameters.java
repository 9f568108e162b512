/*
 * Fixed catalogue of KEM parameter sets, each pairing a name with its size values. The constructor
 * is private, so only this class creates sets, and the six constants below are the ones it
 * declares.
 */
package crypto.ntrup;

import kem.KemParameterSet;

public class SntrupParameters implements KemParameterSet {

    /**
     * Values map positionally onto the constructor; for SNTRUP761 that gives prime 761, modulus
     * 4591, weight 286, roundedBytes 1158, secretKeyBytes 1007, publicKeyBytes 1158,
     * ciphertextBytes 1763 and sharedKeyBytes 16.
     */
    public static final SntrupParameters
            SNTRUP653 =  new SntrupParameters("sntrup653",653,4621,288,994,865,994,1518, 16),
            SNTRUP761 =  new SntrupParameters("sntrup761",761,4591,286,1158,1007,1158,1763,16),
            SNTRUP857 =  new SntrupParameters("sntrup857",857,5167,322,1322,1152,1322,1999,16),
            SNTRUP953 =  new SntrupParameters("sntrup953",953,6343,396,1505,1317,1505,2254,24),
            SNTRUP1013 = new SntrupParameters("sntrup1013",1013,7177,448,1623,1423,1623,2417,24),
            SNTRUP1277 = new SntrupParameters("sntrup1277",1277,7879,492,2067,1815,2067,3059,32);



    private final String name;
    private final int prime;
    private final int modulus;
    private final int weight;
    /**
     * In every declared set roundedBytes holds the same value as publicKeyBytes, for example 994
     * for SNTRUP653.
     */
    private final int roundedBytes;

    private final int secretKeyBytes;
    private final int publicKeyBytes;
    private final int ciphertextBytes;
    /**
     * Set to 16 for the three smallest sets, 24 for SNTRUP953 and SNTRUP1013, and 32 for
     * SNTRUP1277.
     */
    private final int sharedKeyBytes;


    private SntrupParameters(String name, int prime, int modulus, int weight, int roundedBytes, int secretKeyBytes,
                             int publicKeyBytes, int ciphertextBytes, int sharedKeyBytes) {
        this.name = name;
        this.prime = prime;
        this.modulus = modulus;
        this.weight = weight;
        this.roundedBytes = roundedBytes;
        this.secretKeyBytes = secretKeyBytes;
        this.publicKeyBytes = publicKeyBytes;
        this.ciphertextBytes = ciphertextBytes;
        this.sharedKeyBytes = sharedKeyBytes;
    }


    /** The size in bytes of an encoded public key of this set. */
    public int getPublicKeyBytes() {
        return publicKeyBytes;
    }
}
