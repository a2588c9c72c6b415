package com.lorrobex.utilities;

import android.content.Context;

/**
 * Helper the pairing and main screens create with their context; nothing else is asked of it.
 */
public class TagHelper {

    public TagHelper(Context context) {
    }
}
