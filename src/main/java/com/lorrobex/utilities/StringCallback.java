/*
 * Callback interface that passes back a single String result.
 */
package com.lorrobex.utilities;

public interface StringCallback {

    void onResult(String value);
}
