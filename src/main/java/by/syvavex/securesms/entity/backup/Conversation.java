package by.syvavex.securesms.entity.backup;

/**
 * Plain data holder for one group membership in a backup, linking a group and a contact by uid.
 */
public class Conversation {

    private String groupGuid;
    private String contactGuid;

    public String getGroupGuid() {
        return groupGuid;
    }

    public void setGroupGuid(String groupGuid) {
        this.groupGuid = groupGuid;
    }

    public String getContactGuid() {
        return contactGuid;
    }

    public void setContactGuid(String contactGuid) {
        this.contactGuid = contactGuid;
    }

}
