package by.syvavex.securesms.entity;

import java.util.Date;

/**
 * One row of user_keys: a key as hex, its type, creation date and whether it was sent.
 */
public class KeyItem {

    private final Date date;
    private final String keyValue;
    private final KeyType keyType;
    private boolean sent;

    public KeyItem(Date date, String keyValue, KeyType keyType, boolean sent) {
        this.date = date;
        this.keyValue = keyValue;
        this.keyType = keyType;
        this.sent = sent;
    }

    public Date getDate() {
        return date;
    }

    public String getKeyValue() {
        return keyValue;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }
}
