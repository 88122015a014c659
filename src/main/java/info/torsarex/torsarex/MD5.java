package info.torsarex.torsarex;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes the stored session into the api_key every request sends.
 */
public class MD5 {

    /**
     * The lower-case hex MD5 of the UTF-8 text, 32 characters with leading zeros kept.
     */
    public static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            // Signum 1 keeps the digest positive, and %032x restores leading zeros, e.g. a digest
            // starting with byte 0x0a gives "0a…", not "a…".
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not reached in practice.
            throw new RuntimeException(e);
        }
    }
}
