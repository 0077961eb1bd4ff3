package com.company.product.utils.encryption;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class EncryptionUtils {

    /**
     * Changing the iterations, the key length or the algorithm changes every derived key, so keys
     * made earlier no longer match.
     */
    private static final int ITERATIONS = 65536;
    private static final int KEY_LENGTH = 256;

    /**
     * Derives a 256-bit key from the password with PBKDF2WithHmacSHA256, salted with the id, so
     * the same id and password always give the same key.
     */
    public static byte[] generatePresharedKey(String id, String password) throws GeneralSecurityException {
        // KEY_LENGTH is in bits: 256 bits give 32 bytes.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), id.getBytes(StandardCharsets.UTF_8), ITERATIONS,
                KEY_LENGTH);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        } finally {
            // Clears the spec's copy of the password characters, even when derivation throws.
            spec.clearPassword();
        }
    }
}
