package by.syvavex.securesms.utils;

/**
 * CRC-8 with polynomial x^8 + x^2 + x + 1 (0x07), initial value 0, no reflection.
 */
public class CRC8 {

    private static final int POLYNOMIAL = 0x07;

    public static byte calc(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ POLYNOMIAL) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }
}
