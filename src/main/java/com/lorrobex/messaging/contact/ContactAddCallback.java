/*
 * Reports the outcome of a contact-name prompt together with the entered name.
 */
package com.lorrobex.messaging.contact;

import com.lorrobex.messaging.state.MessagingCodes;

public interface ContactAddCallback {
    void onResult(MessagingCodes.ContactAddResult status, String contactName);
}
