package com.lorrobex.app.callbacks;

/**
 * Called when a dialog showing card data closes, to clear what the screen still holds.
 */
public interface ClearCallback {
    void clear();
}
