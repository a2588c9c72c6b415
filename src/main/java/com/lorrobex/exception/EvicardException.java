package com.lorrobex.exception;

/**
 * Failure of a card operation or of data read from the card, with a numeric code.
 */
public class EvicardException extends Exception {

    private final int code;

    public EvicardException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
