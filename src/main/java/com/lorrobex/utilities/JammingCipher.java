/*
 * Inserts random characters into a message at 1-based positions read from the first four bytes of
 * the card session. Those bytes also set how many characters are inserted, and each character is
 * drawn from a fixed alphabet of letters, digits and a few punctuation marks. Any failure on the
 * way surfaces as EvicardException 101.
 */
package com.lorrobex.utilities;

import com.lorrobex.card.CardSession;
import com.lorrobex.messaging.legacy.LegacyMessageManager;
import com.lorrobex.exception.EvicardException;

import java.security.SecureRandom;

public class JammingCipher {

  /**
   * Filled by generateJammingChars and read by addJamming straight after, so it only holds the
   * latest call's positions.
   */
  private int[] jammingPositions;

  CardSession tag;

  public JammingCipher(CardSession tag) {
    this.tag = tag;
  }

  private char[] generateJammingChars(String password) throws LegacyMessageManager {
    byte[] tagBytes = tag.getSessionBytes();

    jammingPositions = new int[4];
    for (int i = 0; i < 4; i++) {
      jammingPositions[i] = tagBytes[i];
    }

    // The count runs up to and including the first byte equal to 31, at most 4
    int sizeOfJammingChars = 0;
    for (int i = 0; i < 4; i++) {
      if (tagBytes[i] == 31) {
        sizeOfJammingChars = i + 1;
        break;
      }
      sizeOfJammingChars = 4;
    }

    char[] jammingChars = new char[sizeOfJammingChars];
    SecureRandom rng = new SecureRandom();

    for (int i = 0; i < jammingChars.length; i++) {
      String targetString = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789./,?!^*";
      final int N = targetString.length();
      jammingChars[i] = targetString.charAt(rng.nextInt(N));
    }

    return jammingChars;
  }

  public String addJamming(String message) throws EvicardException {
    if (message == null) {
      throw new EvicardException(101, "input cannot bbe null");
    }

    try {
      char[] jammingChars = generateJammingChars(message);

      StringBuilder sb = new StringBuilder(message);

      for (int i = 0; i < jammingChars.length; i++) {
        // Insertions run in order on the growing builder, so later positions count characters
        // already added. Example: "hello" with positions 2 and 9 puts the first character before
        // the "e" and skips 9, as the length is then 6; a byte of 0 or less gives a negative
        // index, which the catch turns into EvicardException 101.
        if (jammingPositions[i] <= sb.length()) {
          sb.insert(jammingPositions[i] - 1, jammingChars[i]);
        }
      }

      return sb.toString();
    } catch (Exception ex) {
      throw new EvicardException(101, "can't generate jamming characters");
    }
  }
}
