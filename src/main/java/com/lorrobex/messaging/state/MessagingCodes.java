/*
 * Groups the enums for scan state, for the results of contact, invitation, seed-write and QR-code
 * work, for pending actions and for the steps of the messaging screens.
 */
package com.lorrobex.messaging.state;

public abstract class MessagingCodes {

    public enum ScanState {
        SCANNING, PAUSE
    }

    public enum ContactAddResult {
        /**
         * NONE means the name passed both checks; NULL marks an empty name.
         */
        NONE, NULL, EXISTS
    }

    public enum InvitationResult {
        NONE, FIND_POS, WRITE, EXIST, QRCODE_GENERATION
    }

    public enum SeedWriteResult {
        NONE, FIND_POS, WRITE, EXIST
    }

    public enum QrCodeResult {
        NONE, QRCODE_CREATION
    }

    public enum MessageSyncAction {
        NONE, GET_MESSAGES, SEND_MESSAGE
    }

    public enum ContactAction {
        NONE, ADD
    }

    public enum MessagingStep {
        INIT, NONE, AUTH, INVITATION_RECEIVE, INVITATION_SEND, INVITATION_QR, DISPLAY_CONVERSATION, CONTACT_RENAME, CONTACT_DELETE, CONTACT_EXPORT, DECRYPT_HISTORY
    }
}
