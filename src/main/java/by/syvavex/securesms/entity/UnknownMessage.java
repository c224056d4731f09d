package by.syvavex.securesms.entity;

/**
 * One row of the unencrypted data_sms table: a received part, or a whole message kept for later.
 * command is the hex code of the command byte and body the hex of the payload. Whole messages
 * carry -1 as part number, part count and crc.
 */
public class UnknownMessage {

    private final long id;
    private final String fromContact;
    private final String command;
    private final int apiVersion;
    private final int currentPartNumber;
    private final int partCount;
    private final int crc;
    private final String status;
    private final String body;
    private final long timeArrival;

    public UnknownMessage(long id, String fromContact, String command, int apiVersion, int currentPartNumber,
                          int partCount, int crc, String status, String body, long timeArrival) {
        this.id = id;
        this.fromContact = fromContact;
        this.command = command;
        this.apiVersion = apiVersion;
        this.currentPartNumber = currentPartNumber;
        this.partCount = partCount;
        this.crc = crc;
        this.status = status;
        this.body = body;
        this.timeArrival = timeArrival;
    }

    public long getId() {
        return id;
    }

    public String getFromContact() {
        return fromContact;
    }

    public String getCommand() {
        return command;
    }

    public int getApiVersion() {
        return apiVersion;
    }

    public int getCurrentPartNumber() {
        return currentPartNumber;
    }

    public int getPartCount() {
        return partCount;
    }

    public int getCrc() {
        return crc;
    }

    public String getStatus() {
        return status;
    }

    public String getBody() {
        return body;
    }

    public long getTimeArrival() {
        return timeArrival;
    }
}
