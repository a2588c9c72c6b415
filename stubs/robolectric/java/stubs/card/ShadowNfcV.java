/*
 * Shadows NfcV so that tag I/O is answered by an in-memory card kept per tag id instead of by a
 * radio link.
 */
package stubs.card;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcV;
import android.os.Bundle;

import com.lorrobex.card.CardSession;
import com.lorrobex.exception.EvicardException;
import com.lorrobex.nfc.DataDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the card, a device this machine lacks: a Robolectric shadow of the tag's NfcV
 * transport that answers CardSession's commands from an in-memory card kept per tag id. The
 * card knows its commands, not what its blocks mean; it is personalised through CardSession.
 */
@Implements(NfcV.class)
public class ShadowNfcV extends ShadowBasicTagTechnology {

    /** Memory of the card in blocks of 4 bytes: room for 4 seed sectors. */
    public static final int BLOCKS = 0x0510;
    public static final String ADMIN_PASSWORD = "2017";

    private static final byte[] OK = {0};
    private static final byte[] ERROR = {1, 0x0F};
    private static final Map<String, Card> cards = new HashMap<>();

    @RealObject
    private NfcV realNfcV;

    /**
     * A card as it leaves the factory: its pairing key, ADMIN password "2017", every block erased
     * (0xFF). Returns the tag the phone sees when it is tapped.
     */
    public static Tag makeBlankCard(String tagId, String pairingKey) {
        Card card = new Card();
        card.passwords.put(CardSession.TagRole.PAIRING.ordinal(), pairingKey);
        card.passwords.put(CardSession.TagRole.ADMIN.ordinal(), ADMIN_PASSWORD);
        cards.put(tagId, card);
        return tag(tagId);
    }

    /**
     * A personalised card: its name is written (RF3) and its settings are off.
     */
    public static Tag makeCard(String tagId, String pairingKey) {
        Tag tag = makeBlankCard(tagId, pairingKey);
        DataDevice device = new DataDevice();
        device.setTag(tag);
        CardSession session = new CardSession(device);
        session.authenticate(CardSession.TagRole.PAIRING.ordinal(), pairingKey);
        try {
            session.setTagName("CARD " + tagId.substring(tagId.length() - 4));
            session.setSaveHistory(false);
            session.setJamming(false);
            session.setAuthenticationOn(false);
        } catch (EvicardException e) {
            throw new IllegalStateException(e);
        }
        return tag;
    }

    /**
     * The tag of a card id (upper-case hex), as the phone's NFC stack hands it to an activity.
     */
    public static Tag tag(String tagId) {
        byte[] id = new byte[tagId.length() / 2];
        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) Integer.parseInt(tagId.substring(2 * i, 2 * i + 2), 16);
        }
        Bundle extras = new Bundle();
        extras.putByte("respflags", (byte) 0);
        extras.putByte("dsfid", (byte) 0);
        try {
            return (Tag) Tag.class.getMethod("createMockTag", byte[].class, int[].class, Bundle[].class, long.class)
                    .invoke(null, id, new int[] {5}, new Bundle[] {extras}, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Forgets every card; Robolectric calls it after each test.
     */
    @Resetter
    public static void reset() {
        cards.clear();
    }

    @Implementation
    protected void connect() throws IOException {
        // Beyond what NfcV.connect does, connecting here also powers the card up: it is locked
        // again and draws new session bytes.
        super.connect();
        Card card = card();
        if (card != null) {
            card.powerUp();
        }
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        // NfcV.transceive sends the bytes to the tag over the air; here the registered Card
        // answers, and a tag with no card throws TagLostException.
        Card card = card();
        if (card == null) {
            throw new TagLostException("no card for this tag");
        }
        return card.answer(data);
    }

    @Implementation
    protected int getMaxTransceiveLength() {
        // Fixed at 253 here, whereas NfcV asks the phone's NFC service for this limit.
        return 253;
    }

    private Card card() {
        StringBuilder tagId = new StringBuilder();
        for (byte b : realNfcV.getTag().getId()) {
            tagId.append(String.format("%02X", b));
        }
        return cards.get(tagId.toString());
    }

    static class Card {
        final byte[] memory = new byte[BLOCKS * 4];
        final Map<Integer, String> passwords = new HashMap<>();
        final byte[] sessionBytes = new byte[4];
        boolean unlocked;
        int failedAttempts;

        Card() {
            Arrays.fill(memory, (byte) 0xFF);
        }

        /**
         * Powered by the phone's field: locked again, new session bytes (1 to 31).
         */
        void powerUp() {
            unlocked = false;
            SecureRandom random = new SecureRandom();
            for (int i = 0; i < sessionBytes.length; i++) {
                sessionBytes[i] = (byte) (1 + random.nextInt(31));
            }
        }

        byte[] answer(byte[] request) {
            int block = request.length > 3 ? (request[2] & 0xFF) | (request[3] & 0xFF) << 8 : 0;
            switch (request[1]) {
                case CardSession.READ_BLOCK:
                    if (!unlocked || block >= BLOCKS) {
                        return ERROR;
                    }
                    return ok(Arrays.copyOfRange(memory, block * 4, block * 4 + 4));
                case CardSession.WRITE_BLOCK:
                    if (!unlocked || block >= BLOCKS || request.length != 8) {
                        return ERROR;
                    }
                    System.arraycopy(request, 4, memory, block * 4, 4);
                    return OK;
                case CardSession.GET_SYSTEM_INFO:
                    return ok(new byte[] {(byte) BLOCKS, (byte) (BLOCKS >> 8)});
                case CardSession.GET_RANDOM:
                    return ok(sessionBytes);
                case CardSession.PRESENT_PASSWORD:
                    if (!password(request).equals(passwords.get((int) request[2]))) {
                        failedAttempts++;
                        return ERROR;
                    }
                    if (request[2] == CardSession.TagRole.PAIRING.ordinal()) {
                        unlocked = true;
                    } else {
                        failedAttempts = 0;
                    }
                    return OK;
                case CardSession.WRITE_PASSWORD:
                    if (!unlocked) {
                        return ERROR;
                    }
                    passwords.put((int) request[2], password(request));
                    failedAttempts = 0;
                    return OK;
                case CardSession.READ_COUNTER:
                    return ok(new byte[] {(byte) failedAttempts});
                default:
                    return ERROR;
            }
        }

        private static String password(byte[] request) {
            return new String(request, 3, request.length - 3, StandardCharsets.UTF_8);
        }

        private static byte[] ok(byte[] data) {
            byte[] answer = new byte[data.length + 1];
            System.arraycopy(data, 0, answer, 1, data.length);
            return answer;
        }
    }
}
