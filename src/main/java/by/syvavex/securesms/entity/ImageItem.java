package by.syvavex.securesms.entity;

/**
 * A contact's image row: the names of its encrypted thumbnail and full-size files in the cache
 * folder, either of which may be null.
 */
public class ImageItem {

    private final long contactId;
    private String thumbnail;
    private String fullImage;

    public ImageItem(long contactId, String thumbnail, String fullImage) {
        this.contactId = contactId;
        this.thumbnail = thumbnail;
        this.fullImage = fullImage;
    }

    public long getContactId() {
        return contactId;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getFullImage() {
        return fullImage;
    }

    public void setFullImage(String fullImage) {
        this.fullImage = fullImage;
    }
}
