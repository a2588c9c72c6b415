package com.lorrobex.card;

import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.util.Log;

import com.lorrobex.database.EvitagChecker;
import com.lorrobex.database.NfcUtils;
import com.lorrobex.exception.EvicardException;
import com.lorrobex.model.Items;
import com.lorrobex.nfc.DataDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Session with the card through the tag's ISO 15693 transport (NfcV). The card's commands and its
 * memory map are defined here only.
 *
 * <p>Memory, in blocks of 4 bytes with two-byte addresses (least significant byte first):
 * <ul>
 * <li>0x0000: configuration, byte 0 holds the save-history, jamming and authentication flags</li>
 * <li>0x0004-0x0007: RF3, the card's name, written when the card is personalised (0xFF before)</li>
 * <li>0x0010-0x040F: the vault, 16 item slots of 64 blocks</li>
 * <li>from 0x0410: the seeds, in sectors of 64 blocks holding 16 seeds of 4 blocks</li>
 * </ul>
 * Every request is {FLAGS, command, parameters...}; every answer starts with 0 on success.
 */
public class CardSession {

    public enum Area {
        RF3(0x0004);

        final int block;

        Area(int block) {
            this.block = block;
        }
    }

    /**
     * Password roles; the ordinal is the role number the card takes.
     */
    public enum TagRole {
        PAIRING, ADMIN
    }

    public static final byte FLAGS = 0x02;
    /** Extended read single block: address (2 bytes) → 4 bytes. */
    public static final byte READ_BLOCK = 0x30;
    /** Extended write single block: address (2 bytes), 4 bytes. */
    public static final byte WRITE_BLOCK = 0x31;
    /** Extended get system information → the number of blocks (2 bytes). */
    public static final byte GET_SYSTEM_INFO = 0x3B;
    /** → the 4 session bytes the card drew when it was powered. */
    public static final byte GET_RANDOM = (byte) 0xB2;
    /** Role, password: a wrong one is refused and counted; the pairing key unlocks the memory. */
    public static final byte PRESENT_PASSWORD = (byte) 0xB3;
    /** Role, new password (unlocked card only). */
    public static final byte WRITE_PASSWORD = (byte) 0xB4;
    /** → the number of failed password presentations since the last right PIN. */
    public static final byte READ_COUNTER = (byte) 0xB5;

    public static final String SAVE_HISTORY = "saveHistory";
    public static final String JAMMING = "jamming";
    public static final String AUTHENTICATION = "authentication";

    private static final int CONFIG_BLOCK = 0x0000;
    private static final int SAVE_HISTORY_FLAG = 0x01;
    private static final int JAMMING_FLAG = 0x02;
    private static final int AUTHENTICATION_FLAG = 0x04;
    private static final int NAME_LENGTH = 16;
    private static final int VAULT_BLOCK = 0x0010;
    private static final int VAULT_SLOTS = 16;
    private static final int SLOT_BLOCKS = 64;
    private static final int SEED_BLOCK = 0x0410;
    private static final int SECTOR_BLOCKS = 64;
    private static final int SEED_BLOCKS = 4;
    private static final int SEED_LENGTH = 16;
    private static final char SEPARATOR = '\u001F';
    private static final int MAX_FAILED_ATTEMPTS = 5;

    private static final int ERROR_NO_CARD = 1;
    private static final int ERROR_REFUSED = 2;
    private static final int ERROR_POSITION = 3;
    private static final int ERROR_VAULT = 4;
    private static final int ERROR_BRUTE_FORCE = 5;

    private final DataDevice device;
    private String pairingKey;
    private boolean authenticated;

    public CardSession(DataDevice device) {
        this.device = device;
    }

    /**
     * On a paired card, presents the pairing key stored for it, which unlocks the card's memory.
     */
    public CardSession(DataDevice device, EvitagChecker checker) {
        this(device);
        try {
            EvitagChecker.TagRecord record = getTag() == null ? null : checker.findTag(NfcUtils.bytesToHex(getTag().getId()));
            if (record != null) {
                setPairingKey(record.getKey());
                authenticate(TagRole.PAIRING.ordinal(), pairingKey);
            }
        } catch (EvicardException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
    }

    public void setPairingKey(String pairingKey) {
        this.pairingKey = pairingKey;
    }

    public Tag getTag() {
        return device.getTag();
    }

    /**
     * Presents a role's password. The pairing key (role 0) unlocks the session; a wrong password
     * is counted by the card. Never throws: an unreachable card answers false.
     */
    public boolean authenticate(int role, String password) {
        boolean accepted;
        try {
            send(PRESENT_PASSWORD, rolePassword(role, password));
            accepted = true;
        } catch (EvicardException e) {
            accepted = false;
        }
        if (role == TagRole.PAIRING.ordinal()) {
            authenticated = accepted;
        }
        return accepted;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    /**
     * The first block of an area; 0xFF bytes when it can't be read.
     */
    public byte[] readBlock(Area area) {
        try {
            return read(area.block, 1);
        } catch (EvicardException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            return new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        }
    }

    public int getSectorCount() throws EvicardException {
        byte[] info = send(GET_SYSTEM_INFO);
        int blocks = (info[0] & 0xFF) | (info[1] & 0xFF) << 8;
        return (blocks - SEED_BLOCK) / SECTOR_BLOCKS;
    }

    public void writeSeed(int position, byte[] seed) throws EvicardException {
        write(seedBlock(position), Arrays.copyOf(seed, SEED_LENGTH));
    }

    public byte[] readSeed(int position) throws EvicardException {
        return read(seedBlock(position), SEED_BLOCKS);
    }

    /**
     * Erases every seed slot of the card.
     */
    public boolean clearSeeds() throws EvicardException {
        byte[] erased = new byte[SEED_LENGTH];
        Arrays.fill(erased, (byte) 0xFF);
        int slots = getSectorCount() * SECTOR_BLOCKS / SEED_BLOCKS;
        for (int position = 0; position < slots; position++) {
            write(SEED_BLOCK + position * SEED_BLOCKS, erased);
        }
        return true;
    }

    public Map<String, Boolean> readConfiguration() throws EvicardException {
        int flags = read(CONFIG_BLOCK, 1)[0];
        Map<String, Boolean> configuration = new HashMap<>();
        configuration.put(SAVE_HISTORY, (flags & SAVE_HISTORY_FLAG) != 0);
        configuration.put(JAMMING, (flags & JAMMING_FLAG) != 0);
        configuration.put(AUTHENTICATION, (flags & AUTHENTICATION_FLAG) != 0);
        return configuration;
    }

    public boolean extractSaveHistory(Map<String, Boolean> configuration) {
        return configuration.get(SAVE_HISTORY);
    }

    public boolean isUnsaveHistoryOn(Map<String, Boolean> configuration) {
        return !extractSaveHistory(configuration);
    }

    public void setSaveHistory(boolean on) throws EvicardException {
        setFlag(SAVE_HISTORY_FLAG, on);
    }

    public void setJamming(boolean on) throws EvicardException {
        setFlag(JAMMING_FLAG, on);
    }

    public void setAuthenticationOn(boolean on) throws EvicardException {
        setFlag(AUTHENTICATION_FLAG, on);
    }

    public void setTagName(String name) throws EvicardException {
        write(Area.RF3.block, Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), NAME_LENGTH));
    }

    public void setRolePassword(TagRole role, String password) throws EvicardException {
        send(WRITE_PASSWORD, rolePassword(role.ordinal(), password));
    }

    /**
     * True when the card asks for the PIN before its actions. Throws once the failed attempts
     * reach the allowed number.
     */
    public boolean checkBruteForce(int counter) throws EvicardException {
        if (counter >= MAX_FAILED_ATTEMPTS) {
            throw new EvicardException(ERROR_BRUTE_FORCE, "too many failed attempts: " + counter);
        }
        return readConfiguration().get(AUTHENTICATION);
    }

    public int getBruteForceCounter() throws EvicardException {
        return send(READ_COUNTER)[0] & 0xFF;
    }

    /**
     * The 4 session bytes of the card; null when the card can't be reached.
     */
    public byte[] getSessionBytes() {
        try {
            return send(GET_RANDOM);
        } catch (EvicardException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            return null;
        }
    }

    /**
     * Writes an item into the first free slot of the vault and returns that slot.
     */
    public int writeItem(Items.Kind kind, String... values) throws EvicardException {
        StringBuilder text = new StringBuilder(kind.name());
        for (String value : values) {
            text.append(SEPARATOR).append(value);
        }
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length >= SLOT_BLOCKS * 4) {
            throw new EvicardException(ERROR_VAULT, "item too long");
        }
        for (int slot = 0; slot < VAULT_SLOTS; slot++) {
            byte first = read(VAULT_BLOCK + slot * SLOT_BLOCKS, 1)[0];
            if (first == 0 || first == (byte) 0xFF) {
                write(VAULT_BLOCK + slot * SLOT_BLOCKS, Arrays.copyOf(bytes, (bytes.length + 4) / 4 * 4));
                return slot;
            }
        }
        throw new EvicardException(ERROR_VAULT, "vault full");
    }

    /**
     * The item of a vault slot: "type" and the fields of its kind.
     */
    public Map<String, String> readItem(int slot) throws EvicardException {
        if (slot < 0 || slot >= VAULT_SLOTS) {
            throw new EvicardException(ERROR_POSITION, "no vault slot " + slot);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        reading:
        for (int block = 0; block < SLOT_BLOCKS; block++) {
            for (byte b : read(VAULT_BLOCK + slot * SLOT_BLOCKS + block, 1)) {
                if (b == 0 || b == (byte) 0xFF) {
                    break reading;
                }
                bytes.write(b);
            }
        }
        String[] parts = new String(bytes.toByteArray(), StandardCharsets.UTF_8).split(String.valueOf(SEPARATOR), -1);
        Items.Kind kind;
        try {
            kind = Items.Kind.valueOf(parts[0]);
        } catch (IllegalArgumentException e) {
            throw new EvicardException(ERROR_VAULT, "empty vault slot " + slot);
        }
        Map<String, String> item = new LinkedHashMap<>();
        item.put("type", kind.name());
        String[] fields = kind.getFields();
        for (int i = 0; i < fields.length && i + 1 < parts.length; i++) {
            item.put(fields[i], parts[i + 1]);
        }
        return item;
    }

    private void setFlag(int flag, boolean on) throws EvicardException {
        byte[] block = read(CONFIG_BLOCK, 1);
        block[0] = (byte) (on ? block[0] | flag : block[0] & ~flag);
        write(CONFIG_BLOCK, block);
    }

    private static byte[] rolePassword(int role, String password) {
        byte[] bytes = password.getBytes(StandardCharsets.UTF_8);
        byte[] parameters = new byte[bytes.length + 1];
        parameters[0] = (byte) role;
        System.arraycopy(bytes, 0, parameters, 1, bytes.length);
        return parameters;
    }

    private int seedBlock(int position) throws EvicardException {
        if (position < 0 || position >= getSectorCount() * SECTOR_BLOCKS / SEED_BLOCKS) {
            throw new EvicardException(ERROR_POSITION, "no seed slot " + position);
        }
        return SEED_BLOCK + position * SEED_BLOCKS;
    }

    private byte[] read(int block, int count) throws EvicardException {
        byte[] data = new byte[count * 4];
        for (int i = 0; i < count; i++) {
            System.arraycopy(send(READ_BLOCK, (byte) (block + i), (byte) ((block + i) >> 8)), 0, data, i * 4, 4);
        }
        return data;
    }

    /**
     * Writes whole blocks: the data's length is a multiple of 4.
     */
    private void write(int block, byte[] data) throws EvicardException {
        for (int i = 0; i < data.length / 4; i++) {
            send(WRITE_BLOCK, (byte) (block + i), (byte) ((block + i) >> 8),
                    data[i * 4], data[i * 4 + 1], data[i * 4 + 2], data[i * 4 + 3]);
        }
    }

    /**
     * Sends one command and returns the answer after its status byte; a refusal or a lost card
     * throws.
     */
    private byte[] send(byte command, byte... parameters) throws EvicardException {
        NfcV transport = device.getNfcSession();
        if (transport == null) {
            throw new EvicardException(ERROR_NO_CARD, "no card");
        }
        byte[] request = new byte[parameters.length + 2];
        request[0] = FLAGS;
        request[1] = command;
        System.arraycopy(parameters, 0, request, 2, parameters.length);
        byte[] answer;
        try {
            if (!transport.isConnected()) {
                transport.connect();
            }
            answer = transport.transceive(request);
        } catch (IOException e) {
            throw new EvicardException(ERROR_NO_CARD, "card lost: " + e.getMessage());
        }
        if (answer == null || answer.length == 0 || answer[0] != 0) {
            throw new EvicardException(ERROR_REFUSED, "card refused command " + (command & 0xFF));
        }
        return Arrays.copyOfRange(answer, 1, answer.length);
    }
}
