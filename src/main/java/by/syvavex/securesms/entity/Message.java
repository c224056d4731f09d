package by.syvavex.securesms.entity;

/**
 * One row of the message table as MessageUtils reads and rewrites it.
 */
public class Message {

    private final long id;
    private String text;
    private String time;
    private final boolean read;
    private boolean consumingRead;
    private final String fromContact;
    private final long groupId;
    private String messageStatus;
    private int messageType;

    public Message(long id, String text, String time, boolean read, boolean consumingRead, String fromContact,
                   long groupId, String messageStatus, int messageType) {
        this.id = id;
        this.text = text;
        this.time = time;
        this.read = read;
        this.consumingRead = consumingRead;
        this.fromContact = fromContact;
        this.groupId = groupId;
        this.messageStatus = messageStatus;
        this.messageType = messageType;
    }

    public long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isConsumingRead() {
        return consumingRead;
    }

    public void setConsumingRead(boolean consumingRead) {
        this.consumingRead = consumingRead;
    }

    public String getFromContact() {
        return fromContact;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(String messageStatus) {
        this.messageStatus = messageStatus;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }
}
