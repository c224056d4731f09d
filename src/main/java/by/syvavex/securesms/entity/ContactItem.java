package by.syvavex.securesms.entity;

import java.io.Serializable;

/**
 * One contact of the app's database. phoneNumber is kept as given; getUniquePhoneNumber gives the
 * normalised form stored in unique_phone. Two items are equal when their ids are.
 */
public class ContactItem implements Serializable {

    private static final long serialVersionUID = 2871654925117318734L;

    private long id;
    private String phoneNumber;
    private String firstName;
    private String lastName;
    private String lookupId;
    private String publicKey;
    private String sKey;
    private boolean hidden;
    private boolean deleted;
    private boolean publicSent;

    public ContactItem(long id, String phoneNumber, String firstName, String lastName, String lookupId,
                       String publicKey, String sKey, boolean hidden, boolean deleted, boolean publicSent) {
        this.id = id;
        this.phoneNumber = phoneNumber;
        this.firstName = firstName;
        this.lastName = lastName;
        this.lookupId = lookupId;
        this.publicKey = publicKey;
        this.sKey = sKey;
        this.hidden = hidden;
        this.deleted = deleted;
        this.publicSent = publicSent;
    }

    public ContactItem(ContactItem item) {
        this(item.id, item.phoneNumber, item.firstName, item.lastName, item.lookupId, item.publicKey,
                item.sKey, item.hidden, item.deleted, item.publicSent);
    }

    /**
     * Keeps '+' only as the first character, and digits, '#' and '*' anywhere, like
     * PhoneIntlTextWatcher. For example, "+375 (29) 123-45-67" becomes "+375291234567".
     */
    public static String getUniquePhoneNumber(String phoneNumber) {
        if (phoneNumber == null || phoneNumber.length() == 0) {
            return phoneNumber;
        }
        return phoneNumber.substring(0, 1).replaceAll("[^0-9#*+]", "")
                + phoneNumber.substring(1).replaceAll("[^0-9#*]", "");
    }

    public String getUniquePhoneNumber() {
        return getUniquePhoneNumber(phoneNumber);
    }

    /**
     * First and last name joined by a space, with missing parts left out.
     */
    public String getDisplayName() {
        return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    }

    public long getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLookupId() {
        return lookupId;
    }

    public void setLookupId(String lookupId) {
        this.lookupId = lookupId;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getsKey() {
        return sKey;
    }

    public void setsKey(String sKey) {
        this.sKey = sKey;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isPublicSent() {
        return publicSent;
    }

    public void setPublicSent(boolean publicSent) {
        this.publicSent = publicSent;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContactItem && ((ContactItem) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
