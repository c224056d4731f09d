package by.syvavex.securesms.utils;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * RSA with OAEP padding (SHA-1, MGF1) for sending secret keys. A 4096-bit key takes up to 470
 * bytes and gives 512.
 */
public class CryptUtils {

    private static final String RSA_MODE = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";

    /**
     * Null when encryption fails, for example with a null key.
     */
    public static byte[] encryptRSA(PublicKey key, byte[] data) {
        return doRSA(Cipher.ENCRYPT_MODE, key, data);
    }

    /**
     * Null when decryption fails: a wrong or null key, or changed data.
     */
    public static byte[] decryptRSA(PrivateKey key, byte[] data) {
        return doRSA(Cipher.DECRYPT_MODE, key, data);
    }

    private static byte[] doRSA(int mode, Key key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(RSA_MODE);
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
