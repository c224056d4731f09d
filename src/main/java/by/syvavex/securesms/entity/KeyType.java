package by.syvavex.securesms.entity;

/**
 * Key kinds stored in the key_type column by their code.
 */
public enum KeyType {
    PRIVATE_KEY(1), PUBLIC_KEY(2), IMAGE_KEY(3);

    private final int code;

    KeyType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Null for an unknown code.
     */
    public static KeyType parseValue(int code) {
        for (KeyType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
