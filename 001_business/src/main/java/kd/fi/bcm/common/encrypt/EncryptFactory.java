/*
 * Builds Encrypt instances from Guava hash functions applied to the UTF-8 bytes of the text, and
 * returns the digest as lowercase hex.
 */
package kd.fi.bcm.common.encrypt;

import java.nio.charset.StandardCharsets;

import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

public class EncryptFactory {
    private EncryptFactory() {
    }

    /** "Encrypt_Five" codes with MD5 (hex); any other name with SHA-256. */
    @SuppressWarnings("deprecation")
    public static Encrypt getInstance(String name) {
        // Any other name, null included, selects SHA-256, which gives 64 hex characters; MD5 gives
        // 32.
        HashFunction hash = "Encrypt_Five".equals(name) ? Hashing.md5() : Hashing.sha256();
        return text -> hash.hashString(text, StandardCharsets.UTF_8).toString();
    }
}
