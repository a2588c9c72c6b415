/*
 * Common base for messaging screens: an AppCompatActivity that also receives contact-add
 * callbacks.
 */
package com.lorrobex.messaging.base;

import android.support.v7.app.AppCompatActivity;

import com.lorrobex.messaging.contact.ContactAddCallback;

public abstract class BaseMessagingActivity extends AppCompatActivity implements ContactAddCallback {

}
