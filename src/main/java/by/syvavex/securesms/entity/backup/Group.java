package by.syvavex.securesms.entity.backup;

/**
 * Plain data holder for one user group in a backup.
 */
public class Group {

    private String uid;
    private String name;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
