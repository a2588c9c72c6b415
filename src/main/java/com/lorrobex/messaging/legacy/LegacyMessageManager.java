/*
 * Passes an account name to its parent constructor and adds nothing more.
 */
package com.lorrobex.messaging.legacy;

public class LegacyMessageManager extends AbstractLegacyManager {

    public LegacyMessageManager(String accountName) {
        super(accountName);
    }
}
