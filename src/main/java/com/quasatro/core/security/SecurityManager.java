/*
 * Routes encryption, decryption and hashing requests by algorithm name to codecs kept in three
 * static maps, and checks permissions on a package configuration. encrypt, decrypt and hash look
 * the name up in MAP_ENCRYPTOR, MAP_DECRYPTOR or MAP_HASH_ENCODER, wrap data and password in a
 * DataPasswordPair, and turn any codec failure into one of the nested SecurityException
 * subclasses. The register, unregister and put methods change those shared maps for every caller
 * in the process, so a codec registered later is used by all later calls. match builds on hash to
 * compare text with a stored digest.
 */
package com.quasatro.core.security;

import android.util.Base64;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.QPackage;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Objects;

import crypto.AesCipher;
import crypto.CipherException;
import crypto.Md5Hasher;
import crypto.Rc4Cipher;
import crypto.RsaCipher;
import crypto.Sha1Hasher;

import utils.StringUtils;

public class SecurityManager {

    /**
     * The password is Base64 text; its decoded bytes are the RSA key handed to RsaCipher.
     */
    static final Decoder<byte[], DataPasswordPair> ENCRYPT_DECODER_RSA_1 = dataPasswordPair -> {
        byte[] password = Base64.decode(dataPasswordPair.password, Base64.NO_WRAP);
        return RsaCipher.encrypt(dataPasswordPair.data, password);
    };

    /**
     * RC4 takes the password string as it is, with no padding or decoding.
     */
    static final Decoder<byte[], DataPasswordPair> ENCRYPT_DECODER_RC4_1 = new Decoder<byte[], DataPasswordPair>() {
        @Override
        public byte[] decode(DataPasswordPair dataPasswordPair) throws CipherException {
            return Rc4Cipher.encrypt(dataPasswordPair.data, dataPasswordPair.password);
        }
    };

    /**
     * Pads a password shorter than 16 characters with '0' until it is 16 long, so "abc" becomes
     * "abc0000000000000"; longer passwords pass unchanged and a null one stays null. The padding
     * is written back into the pair's password field. The cipher returns text, which is turned
     * into UTF-8 bytes.
     */
    static final Decoder<byte[], DataPasswordPair> ENCRYPT_DECODER_AES_1 = dataPasswordPair -> {
        if (dataPasswordPair.password != null && dataPasswordPair.password.length() < 16) {
            while (dataPasswordPair.password.length() < 16)
                dataPasswordPair.password += "0";
        }
        return getAES().encrypt(dataPasswordPair.data, dataPasswordPair.password).getBytes(StandardCharsets.UTF_8);
    };

    /**
     * Mirrors the RSA encryptor: the Base64-decoded password bytes are the key.
     */
    static final Decoder<byte[], DataPasswordPair> DECRYPT_DECODER_RSA_1 = dataPasswordPair -> {
        byte[] password = Base64.decode(dataPasswordPair.password, Base64.NO_WRAP);
        return RsaCipher.decrypt(dataPasswordPair.data, password);
    };

    static final Decoder<byte[], DataPasswordPair> DECRYPT_DECODER_RC4_1 = new Decoder<byte[], DataPasswordPair>() {
        @Override
        public byte[] decode(DataPasswordPair dataPasswordPair) throws CipherException {
            return Rc4Cipher.decrypt(dataPasswordPair.data, dataPasswordPair.password);
        }
    };

    /**
     * Uses the same 16-character '0' padding as the AES encryptor, so a short password derives the
     * same key on both sides; the decrypted text comes back as UTF-8 bytes.
     */
    static final Decoder<byte[], DataPasswordPair> DECRYPT_DECODER_AES_1 = dataPasswordPair -> {
        if (dataPasswordPair.password != null && dataPasswordPair.password.length() < 16) {
            while (dataPasswordPair.password.length() < 16)
                dataPasswordPair.password += "0";
        }
        return getAES().decrypt(dataPasswordPair.data, dataPasswordPair.password).getBytes(StandardCharsets.UTF_8);
    };

    /**
     * Reads the bytes as UTF-8 and returns the decimal text of String.hashCode, e.g. "a" has hash
     * code 97 and yields the bytes of "97"; a negative code keeps its minus sign.
     */
    static final Decoder<byte[], byte[]> HASH_DECODER_HASH_CODE = bytes -> {
        String string = new String(bytes, StandardCharsets.UTF_8);
        return (string.hashCode() + "").getBytes(StandardCharsets.UTF_8);
    };

    /**
     * Returns the text produced by Sha1Hasher as UTF-8 bytes, so match can compare it with a
     * stored string.
     */
    static final Decoder<byte[], byte[]> HASH_DECODER_SHA1 = bytes -> {
        String hashed = Sha1Hasher.hash(bytes);
        return hashed.getBytes(StandardCharsets.UTF_8);
    };
    static final Decoder<byte[], byte[]> HASH_DECODER_MD5 = bytes -> {
        String hashed = Md5Hasher.hash(bytes);
        return hashed.getBytes(StandardCharsets.UTF_8);
    };
    /**
     * The name keys are compile-time String constants, so they already hold their values even
     * though they are declared below these maps. Lookups use String.equals, so names match exactly
     * and case-sensitively.
     */
    static final HashMap<String, Decoder<byte[], DataPasswordPair>> MAP_ENCRYPTOR = new HashMap<String, Decoder<byte[], DataPasswordPair>>() {
        {
            put(ENCRYPTION_ALGORITHM_AES_1, ENCRYPT_DECODER_AES_1);
            put(ENCRYPTION_ALGORITHM_RC4_1, ENCRYPT_DECODER_RC4_1);
            put(ENCRYPTION_ALGORITHM_RSA_1, ENCRYPT_DECODER_RSA_1);
        }
    };
    /**
     * Uses the same names as MAP_ENCRYPTOR, so data encrypted under a name is decrypted by the
     * codec registered under that same name.
     */
    static final HashMap<String, Decoder<byte[], DataPasswordPair>> MAP_DECRYPTOR = new HashMap<String, Decoder<byte[], DataPasswordPair>>() {
        {
            put(ENCRYPTION_ALGORITHM_AES_1, DECRYPT_DECODER_AES_1);
            put(ENCRYPTION_ALGORITHM_RC4_1, DECRYPT_DECODER_RC4_1);
            put(ENCRYPTION_ALGORITHM_RSA_1, DECRYPT_DECODER_RSA_1);
        }
    };
    /**
     * hash and match look names up here; putHashEncoder adds or replaces entries.
     */
    static final HashMap<String, Decoder<byte[], byte[]>> MAP_HASH_ENCODER = new HashMap<String, Decoder<byte[], byte[]>>() {
        {
            put(HASHING_ALGORITHM_HASH_CODE, HASH_DECODER_HASH_CODE);
            put(HASHING_ALGORITHM_MD5, HASH_DECODER_MD5);
            put(HASHING_ALGORITHM_SHA1, HASH_DECODER_SHA1);
        }
    };
    /**
     * The default is the AES codec, which pads short passwords as described above.
     */
    public static final String ENCRYPTION_ALGORITHM_DEFAULT = SecurityManager.ENCRYPTION_ALGORITHM_AES_1;

    public static final String ENCRYPTION_ALGORITHM_RSA_1 = "quasatro-rsa-1";
    public static final String ENCRYPTION_ALGORITHM_AES_1 = "quasatro-aes-1";
    public static final String ENCRYPTION_ALGORITHM_RC4_1 = "quasatro-rc4-1";

    public static final String HASHING_ALGORITHM_HASH_CODE = "hash_code";
    public static final String HASHING_ALGORITHM_MD5 = "md5";
    public static final String HASHING_ALGORITHM_SHA1 = "sha1";
    /**
     * The default digest is the String.hashCode text, not MD5 or SHA-1.
     */
    public static final String DEFAULT_HASHING_ALGORITHM = HASHING_ALGORITHM_HASH_CODE;

    /**
     * Narrows the package to its summary and then to its config; only the Config overload makes
     * the decision.
     */
    public static void checkPermission(QPackage qp, int permissionCode) {
        checkPermission(qp.getSummary(), permissionCode);
    }

    public static void checkPermission(QSummary summary, int permissionCode) {
        checkPermission(summary.getConfig(), permissionCode);
    }

    /**
     * Throws the nested SecurityException declared in this class, which is unchecked and shadows
     * java.lang.SecurityException here; the message carries the permission code that must be
     * requested.
     */
    public static void checkPermission(QSummary.Config config, int permissionCode) {
        if (!config.isUserHasPermission(permissionCode)) {
            throw new SecurityException("Sorry, you doesn't have permission to edit this field, you should request permission first with permission_code=<" + permissionCode + "> : qcmFile.requestPermission(permission_code)");
        }
    }

    /**
     * The text is turned into bytes with the platform default charset via getBytes().
     */
    public static final byte[] decrypt(String algorithm, String password, String data) {
        return decrypt(algorithm, password, data.getBytes());
    }

    /**
     * A null algorithm or null data returns data as given, so a null algorithm means no decryption
     * at all. An unknown name throws NoSuchAlgorithmException before the try, so it is not
     * wrapped; any failure inside the codec, checked or not, becomes EncryptionException with the
     * cause kept.
     */
    public static final byte[] decrypt(String algorithm, String password, byte[] data) {
        if (data != null && algorithm != null) {
            Decoder<byte[], DataPasswordPair> decoder = MAP_DECRYPTOR.get(algorithm);
            if (decoder == null) {
                throw new NoSuchAlgorithmException(algorithm);
            }
            try {
                return decoder.decode(new DataPasswordPair(data, password));
            } catch (Exception e) {
                throw new EncryptionException(algorithm, e);
            }
        }

        return data;
    }

    public static final byte[] encrypt(String algorithm, String password, String data) {
        return encrypt(algorithm, password, data.getBytes());
    }

    /**
     * Same flow as decrypt but against MAP_ENCRYPTOR; each call builds a fresh DataPasswordPair,
     * so padding done by the AES codec never changes the caller's password string.
     */
    public static final byte[] encrypt(String algorithm, String password, byte[] data) {
        if (data != null && algorithm != null) {
            Decoder<byte[], DataPasswordPair> decoder = MAP_ENCRYPTOR.get(algorithm);
            if (decoder == null) {
                throw new NoSuchAlgorithmException(algorithm);
            }
            try {
                return decoder.decode(new DataPasswordPair(data, password));
            } catch (Exception e) {
                throw new EncryptionException(algorithm, e);
            }
        }
        return data;
    }

    /**
     * A new AesCipher is built on every call, so no cipher object is shared between requests.
     */
    private static AesCipher getAES() {
        return getAES("quasatro");
    }

    /**
     * Sets 50 iterations and the given salt; data only round-trips when encryption and decryption
     * use the same salt and iteration count, which getAES() fixes for the built-in AES codecs.
     */
    public static final AesCipher getAES(String salt) {
        AesCipher cipher = new AesCipher();
        cipher.setIterations(50)
                .setSalt(salt);
        return cipher;
    }

    /**
     * A null string is passed on as null bytes, which makes the result null.
     */
    public static final byte[] hash(String hashingAlgorithm, String data) {
        return hash(hashingAlgorithm, data != null ? data.getBytes() : null);
    }

    /**
     * Returns null when data or the algorithm is null; an unknown name throws
     * NoSuchAlgorithmException and a codec failure becomes HashingException.
     */
    public static final byte[] hash(String hashingAlgorithm, byte[] data) {
        if (data != null && hashingAlgorithm != null) {
            Decoder<byte[], byte[]> decoder = MAP_HASH_ENCODER.get(hashingAlgorithm);
            if (decoder == null) {
                throw new NoSuchAlgorithmException(hashingAlgorithm);
            }
            try {
                return decoder.decode(data);
            } catch (Exception e) {
                throw new HashingException(hashingAlgorithm, e);
            }
        }
        return null;
    }

    /**
     * Two blank values match each other. Otherwise text is hashed with algorithm and the digest,
     * read as UTF-8, is compared with hash: text "a", hash "97" and algorithm hash_code match. A
     * null text or algorithm yields no digest, which fails against any non-null hash.
     */
    public static boolean match(String text, String hash, String algorithm) {
        if (StringUtils.isBlank(text) && StringUtils.isBlank(hash)) {
            return true;
        }
        byte[] b = hash(algorithm, text);
        if (b == null && hash != null) {
            return false;
        }

        try {
            return Objects.equals(hash, new String(b, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch exists only to satisfy the
            // checked exception.
            throw sneakyThrow(e);
        }
    }

    /**
     * @deprecated use registerDecryptor instead
     */
    @Deprecated
    public static Decoder<byte[], DataPasswordPair> putDecryptor(String algorithm, Decoder<byte[], DataPasswordPair> decryptor) {
        // Behaves as registerDecryptor, including returning the replaced codec.
        return registerDecryptor(algorithm, decryptor);
    }

    /**
     * @param algorithm the algorithm
     * @param encryptor the encryptor
     * @deprecated use registerEncryptor instead
     */
    @Deprecated
    public static Decoder<byte[], DataPasswordPair> putEncryptor(String algorithm, Decoder<byte[], DataPasswordPair> encryptor) {
        return registerEncryptor(algorithm, encryptor);
    }

    /**
     * this method put a hash encoder in the manager.
     *
     * @param algorithm the algorithm to be used by the encoder
     * @param encoder   the hash encoder
     * @return returns the previous encoder associated with given algorithm (if any)
     */
    public static Decoder<byte[], byte[]> putHashEncoder(String algorithm, Decoder<byte[], byte[]> encoder) {
        // Replaces any existing encoder for the name, built-in ones included, for all later hash
        // and match calls.
        return MAP_HASH_ENCODER.put(algorithm, encoder);
    }

    /**
     * this method allows to add a new method of decryption using given algorithm
     *
     * @param algorithm the algorithm to be used
     * @param decryptor the decryptor
     * @return returns the previous decryptor associated with given algorithm (if any)
     */
    public static Decoder<byte[], DataPasswordPair> registerDecryptor(String algorithm, Decoder<byte[], DataPasswordPair> decryptor) {
        // Registering under a built-in name such as ENCRYPTION_ALGORITHM_AES_1 replaces that codec
        // for every caller.
        return MAP_DECRYPTOR.put(algorithm, decryptor);
    }

    /**
     * this method allows to add a new method of encryption using given algorithm
     *
     * @param algorithm the algorithm to be used
     * @param encryptor the encryptor
     * @return returns the previous encryptor associated with given algorithm (if any)
     */
    public static Decoder<byte[], DataPasswordPair> registerEncryptor(String algorithm, Decoder<byte[], DataPasswordPair> encryptor) {
        return MAP_ENCRYPTOR.put(algorithm, encryptor);
    }

    /**
     * unregister the decryptor associated with the given algorithm
     *
     * @param algorithm the algorithm of the decryptor to be unregistered
     * @return the decryptor registered to the given algorithm (if any)
     */
    public static Decoder<byte[], DataPasswordPair> unregisterDecryptor(String algorithm) {
        // After removal, decrypt with that name throws NoSuchAlgorithmException, while encrypt
        // keeps working if its encryptor is still registered.
        return MAP_DECRYPTOR.remove(algorithm);
    }

    /**
     * unregister the encryptor associated with the given algorithm
     *
     * @param algorithm the algorithm of the encryptor to be unregistered
     * @return the encryptor registered to the given algorithm (if any)
     */
    public static Decoder<byte[], DataPasswordPair> unregisterEncryptor(String algorithm) {
        return MAP_ENCRYPTOR.remove(algorithm);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    /**
     * Mutable holder passed to each codec; the AES codecs rewrite password in place.
     */
    public static class DataPasswordPair {
        public byte[] data;
        public String password;

        DataPasswordPair(byte[] data, String password) {
            this.data = data;
            this.password = password;
        }
    }

    /**
     * Unchecked base of every error this class raises.
     */
    public static class SecurityException extends RuntimeException {
        public SecurityException(String message) {
            super(message);
        }

        public SecurityException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class NoSuchAlgorithmException extends SecurityException {
        public NoSuchAlgorithmException(String algorithm) {
            super("Given algorithm : " + algorithm + ", is not supported.");
        }
    }

    /**
     * Raised for failures while decrypting as well as while encrypting.
     */
    public static class EncryptionException extends SecurityException {
        public EncryptionException(String algo, Throwable cause) {
            super("Encryption error using given algorithm : " + algo, cause);
        }
    }


    /**
     * The message includes the password text exactly as given.
     */
    public static class IncorrectPasswordException extends SecurityException {
        public IncorrectPasswordException(String password) {
            super("Given password : " + password + ", is not the correct password");
        }
    }

    /**
     * The message is the algorithm name alone; the cause holds the codec error.
     */
    public static class HashingException extends SecurityException {
        public HashingException(String hashingAlgo, Throwable cause) {
            super(hashingAlgo, cause);
        }
    }

}
