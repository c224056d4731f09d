package by.syvavex.securesms.entity.backup;

/**
 * Plain data holder for one contact in a backup. The field names are the JSON keys of the backup
 * file, and the flags hold the values DatabaseScheme.Contact maps.
 */
public class Contact {

    private String guid;
    private String phoneNumber;
    private String firstName;
    private String lastName;
    private String lookupId;
    private String publicKey;
    private String sKey;
    private boolean hidden;
    private boolean deleted;
    private boolean publicSent;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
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

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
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

}
