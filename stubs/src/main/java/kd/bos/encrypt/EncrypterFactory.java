// Stand-in for the host platform's kd.bos.encrypt.EncrypterFactory: AES over Base64 text, keyed by system property "kd.encrypt.key".
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncrypterFactory {
    private static final Encrypter AES = new Encrypter();

    public static Encrypter getAesEncrypter() {
        return AES;
    }

    public static class Encrypter {
        private static SecretKeySpec key() throws GeneralSecurityException {
            String secret = System.getProperty("kd.encrypt.key", "kd-stand-in-key");
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
        }

        public String decrypt(String base64) {
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, key());
                return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                throw new IllegalArgumentException("cannot decrypt: " + e.getMessage(), e);
            }
        }
    }
}
