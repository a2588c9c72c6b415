package com.lorrobex.contacts;

/**
 * A messaging contact: its name, the tag id of the own card it belongs to, the contact's own tag
 * id (its key id) and the seed slot on the card.
 */
public class ChatParticipant {

    private final String name;
    private final String tagId;
    private final String keyId;
    private final int data;

    public ChatParticipant(String name, String tagId, String keyId, int data) {
        this.name = name;
        this.tagId = tagId;
        this.keyId = keyId;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getTagId() {
        return tagId;
    }

    public String getKeyId() {
        return keyId;
    }

    public int getData() {
        return data;
    }

    @Override
    public String toString() {
        return name;
    }
}
