/*
 * Checks JammingCipher.addJamming against fixed session bytes. A CardSession subclass built with
 * null returns the chosen bytes, so filler positions are known in advance. The tests check where
 * fillers land, and that a null message or a 0 byte fails with EvicardException code 101.
 */
package com.lorrobex.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorrobex.card.CardSession;
import com.lorrobex.exception.EvicardException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JammingCipherTest {

    /**
     * Only membership in this set is checked, so the test never depends on which filler character
     * appears.
     */
    private static final String FILLERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789./,?!^*";

    private static JammingCipher cipher(final byte... sessionBytes) {
        return new JammingCipher(new CardSession(null) {
            @Override
            public byte[] getSessionBytes() {
                return sessionBytes;
            }
        });
    }

    /**
     * Fails if addJamming returns normally, and also if it throws with any code other than 101.
     */
    private static void assertError101(JammingCipher cipher, String message) {
        try {
            cipher.addJamming(message);
            fail("expected EvicardException");
        } catch (EvicardException e) {
            assertEquals(101, e.getCode());
        }
    }

    @Test
    public void fillersGoAtTheSessionBytePositionsUpToTheByte31() throws Exception {
        String jammed = cipher((byte) 2, (byte) 5, (byte) 31, (byte) 3).addJamming("secret");

        // inserted at index 1, then at index 4 of the longer text; 31 lies past the end and ends the list
        assertEquals(8, jammed.length());
        assertEquals("secret", jammed.substring(0, 1) + jammed.substring(2, 4) + jammed.substring(5));
        assertTrue(FILLERS.indexOf(jammed.charAt(1)) >= 0);
        assertTrue(FILLERS.indexOf(jammed.charAt(4)) >= 0);
    }

    @Test
    public void nullMessageOrBadPositionIsError101() {
        assertError101(cipher((byte) 1, (byte) 2, (byte) 3, (byte) 4), null);
        // A 0 session byte is refused as a position even with a message present.
        assertError101(cipher((byte) 0, (byte) 2, (byte) 3, (byte) 4), "secret");
    }
}
