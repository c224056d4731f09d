package by.syvavex.securesms.utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hex helpers, AES for messages, images and backups, RSA key pairs and md5 names.
 */
public class JavaCrypt {

    private static final String AES = "AES";
    private static final String AES_MODE = "AES/CBC/PKCS5Padding";
    private static final int AES_KEY_BITS = 256;
    private static final int IV_LENGTH = 16;
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * The backup key and IV come from the password alone, since the backup file carries nothing
     * but the ciphertext: PBKDF2 over a fixed salt gives 32 key bytes and then 16 IV bytes.
     */
    private static final byte[] BACKUP_SALT = "securesms-backup".getBytes();
    private static final int BACKUP_ITERATIONS = 10000;

    /**
     * Two lower-case characters a byte; null gives null.
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(toHexFromByte(b));
        }
        return sb.toString();
    }

    /**
     * Reads two characters a byte, in either case; null gives null.
     */
    public static byte[] fromHex(String hex) {
        if (hex == null) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = fromHexToByte(hex.substring(i * 2, i * 2 + 2));
        }
        return bytes;
    }

    public static String toHexFromByte(byte b) {
        return new String(new char[]{HEX[(b >> 4) & 0x0F], HEX[b & 0x0F]});
    }

    public static byte fromHexToByte(String hex) {
        return (byte) Integer.parseInt(hex, 16);
    }

    public static SecretKey generateAESKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance(AES);
            generator.init(AES_KEY_BITS);
            return generator.generateKey();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * AES/CBC/PKCS5Padding with a random IV, returned as the 16 IV bytes followed by the
     * ciphertext, so decryptAES needs only the key.
     */
    public static byte[] encryptAES(byte[] key, byte[] data) throws CryptException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(AES_MODE);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, AES), new IvParameterSpec(iv));
            return SMSUtils.concatByteArrays(iv, cipher.doFinal(data));
        } catch (Exception e) {
            throw new CryptException(e);
        }
    }

    /**
     * Reverses encryptAES. A wrong key or a changed byte usually fails the padding here and
     * otherwise garbles the plain text, which checkDecryptionCorrect then rejects.
     */
    public static byte[] decryptAES(byte[] key, byte[] data) throws CryptException {
        try {
            Cipher cipher = Cipher.getInstance(AES_MODE);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, AES), new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (Exception e) {
            throw new CryptException(e);
        }
    }

    /**
     * Checks the last byte against the CRC8 of the others (see SMSUtils.addCRC8Byte) and returns
     * the others, or null when it does not match.
     */
    public static byte[] checkDecryptionCorrect(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        byte[] body = Arrays.copyOf(data, data.length - 1);
        return CRC8.calc(body) == data[data.length - 1] ? body : null;
    }

    public static KeyPair generateKeyPair(int keySize) throws CryptException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(keySize);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new CryptException(e);
        }
    }

    /**
     * An AES/CBC cipher keyed by the backup password alone, for encrypting (true) or decrypting
     * (false) a backup stream.
     */
    public static Cipher initAESCipher(String password, boolean encrypt) throws CryptException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] derived = factory.generateSecret(new PBEKeySpec(password.toCharArray(), BACKUP_SALT,
                    BACKUP_ITERATIONS, AES_KEY_BITS + IV_LENGTH * 8)).getEncoded();
            Cipher cipher = Cipher.getInstance(AES_MODE);
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(derived, 0, AES_KEY_BITS / 8, AES),
                    new IvParameterSpec(derived, AES_KEY_BITS / 8, IV_LENGTH));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new CryptException(e);
        }
    }

    /**
     * Lower-case hex md5 of the UTF-8 bytes, used for file names.
     */
    public static String md5(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")));
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
