/*
 * Holds one chat message: both participant ids, a timer, the date string, the stored encrypted
 * string and, once set, its decrypted text. The encrypted string carries two ';'-separated fields.
 * The first is returned as the encrypted part and the second as the visible text.
 * setDecryptedMessage and clearDecrypted toggle the decrypted flag. Display and export use the
 * decrypted text only while that flag is set.
 */
package com.lorrobex.messaging.model;

public class Message {

    private String senderUid;
    private String receiverUid;
    private int timer;
    private String date;
    private String encryptedMessage;
    private String decryptedMessage;
    private boolean isDecrypted;
    /**
     * Default kept by the no-argument constructor; the other constructors overwrite it.
     */
    private Direction direction = Direction.RECEIVED;

    public Message(){}

    //at the end sent or received
    public Message(String senderUid, String receiverUid, int timer, String date, String encryptedMessage, int direction){
        this.senderUid = senderUid;
        this.receiverUid = receiverUid;
        this.timer = timer;
        this.date = date;
        this.encryptedMessage = encryptedMessage;
        // Only 0 maps to RECEIVED; any other value, such as 1 or -1, gives SENT.
        this.direction = direction == 0? Direction.RECEIVED : Direction.SENT;
    }

    public Message(String senderUid, String receiverUid, int timer, String date, String encryptedMessage, Direction direction){
        this.senderUid = senderUid;
        this.receiverUid = receiverUid;
        this.timer = timer;
        this.date = date;
        this.encryptedMessage = encryptedMessage;
        this.direction = direction;
    }

    /**
     * Returns to the undecrypted state, so display falls back to the visible text. The text
     * becomes an empty string, not null.
     */
    public void clearDecrypted() {
        this.decryptedMessage = "";
        this.isDecrypted = false;
    }

    public void setDecryptedMessage(String dec)
    {
        this.decryptedMessage = dec;
        isDecrypted = true;
    }

    public boolean isDecrypted(){return isDecrypted;}

    public String getSenderUid() {
        return senderUid;
    }

    public String getReceiverUid() {
        return receiverUid;
    }

    public String getDecryptedMessage() {
        return decryptedMessage;
    }

    public String getEncryptedMessage() {
        return encryptedMessage;
    }

    /**
     * For "abc;hello" this returns "hello"; a string with no ';' yields the error text. Fields
     * after the second are ignored.
     */
    public String getVisibleText()
    {
        String[] superSplit = encryptedMessage.split(";");
        if(superSplit.length < 2)
            return "Encryption error";
        return encryptedMessage.split(";")[1];
    }

    public String getEncryptedPart()
    {
        // For "abc;hello" this gives "abc"; with no ';' it returns the whole string.
        return encryptedMessage.split(";")[0];
    }

    public String getDate() {
        return date;
    }

    public int getTimer() {
        return timer;
    }

    public Direction getDirection() {
        return direction;
    }

    public enum Direction {
        RECEIVED, SENT
    }

    public String formatForExport()
    {
        // Each entry ends with two "\n\r" pairs to separate it from the next in the export.
        return isDecrypted? "("+date+") " + decryptedMessage+"\n\r\n\r" : "("+date+") " + encryptedMessage+"\n\r\n\r";
    }

    @Override
    public String toString() {
        return "Message{" +
                "uid_sender='" + senderUid + '\'' +
                ", uid_receiver='" + receiverUid + '\'' +
                ", timer=" + timer +
                ", date='" + date + '\'' +
                ", encryptedMessage='" + encryptedMessage + '\'' +
                ", decryptedMessage='" + decryptedMessage + '\'' +
                ", isDecrypt=" + isDecrypted +
                ", direction=" + direction +
                '}';
    }
}
