package kd.fi.bcm.common.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptFactory {
    private EncryptFactory() {
    }

    /** "Encrypt_Five" codes with MD5 (hex); any other name with SHA-256. */
    public static Encrypt getInstance(String name) {
        String algorithm = "Encrypt_Five".equals(name) ? "MD5" : "SHA-256";
        return text -> {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                    hex.append(String.format("%02x", b));
                }
                return hex.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        };
    }
}
