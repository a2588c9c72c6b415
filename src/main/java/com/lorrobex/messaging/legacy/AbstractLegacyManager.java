package com.lorrobex.messaging.legacy;

/**
 * Error raised by the legacy message handling, named after its account.
 */
public abstract class AbstractLegacyManager extends Exception {

    public AbstractLegacyManager(String accountName) {
        super(accountName);
    }
}
