/*
 * Checks where LauncherActivity sends the user. With no tag it goes to SimpleStartActivity. A tag
 * not paired in the database goes to the pairing screen, with the tag's UID. A paired tag goes to
 * MainActivity, with the tag.
 */
package com.lorrobex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.lorrobex.AppTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.card.ShadowNfcV;

public class LauncherActivityTest extends AppTestCase {

    /**
     * Fully sets up the launcher with a discovered-tag intent, leaving out the tag extra when tag
     * is null. It returns the next activity the launcher started.
     */
    private Intent launch(Tag tag) {
        Intent intent = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED);
        if (tag != null) {
            intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        }
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        return shadowOf(launcher).getNextStartedActivity();
    }

    @Test
    public void withoutTagOpensSimpleStart() {
        assertEquals(SimpleStartActivity.class.getName(), launch(null).getComponent().getClassName());
    }

    @Test
    public void tagWhileNoCardRegisteredOpensPairingWithItsId() {
        Tag tag = ShadowNfcV.makeCard(CARD_A, KEY_A);
        Intent next = launch(tag);
        assertEquals(startActivity_newTag.class.getName(), next.getComponent().getClassName());
        assertArrayEquals(tag.getId(), next.getByteArrayExtra("uid"));
    }

    @Test
    public void unknownTagOpensPairing() {
        // Pairing CARD_A first shows that a non-empty database still sends an unpaired card to
        // pairing.
        registeredCard(CARD_A, KEY_A);
        Intent next = launch(ShadowNfcV.makeCard(CARD_B, KEY_B));
        assertEquals(startActivity_newTag.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void registeredCardOpensMainScreenWithItsTag() {
        Tag tag = registeredCard(CARD_A, KEY_A);
        Intent next = launch(tag);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(tag, next.getParcelableExtra("tag"));
    }
}
