/*
 * Process-wide list, created eagerly when the class loads, that records activities in the order
 * they register; the class offers no way to remove or read them.
 */
package com.lorrobex.utilities;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the activities the application has opened.
 */
public class ActivityRegistry {

    private static final ActivityRegistry instance = new ActivityRegistry();

    private final List<Activity> activities = new ArrayList<>();

    public static ActivityRegistry getInstance() {
        return instance;
    }

    public void register(Activity activity) {
        activities.add(activity);
    }
}
