package com.lorrobex.app;

public class AppStatus {

    /**
     * What the next card tap does on a screen.
     */
    public enum CommonStatus {
        NONE, READ, WRITE, WRITE_CC, LIST, AUTH
    }
}
