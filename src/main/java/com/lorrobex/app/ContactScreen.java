/*
 * Operations a screen offers to the code acting on it: its context, the pending status, progress
 * dialog control, the brute-force check and access to the current card session, tag device, key
 * storage, security manager and card writer. BaseActivity implements it.
 */
package com.lorrobex.app;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import com.lorrobex.app.AppStatus.CommonStatus;
import com.lorrobex.app.pass.CardWriter;
import com.lorrobex.card.CardSession;
import com.lorrobex.database.KeyStorage;
import com.lorrobex.exception.EvicardException;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.security.SecurityManager;

public interface ContactScreen {

    Context getContext();

    AppCompatActivity getActivity();

    void setStatus(CommonStatus status);

    void onMessage(String message);


    void showProgress(boolean canceledOnTouchOutside, DialogInterface.OnCancelListener onCancelListener);

    FragmentManager getFragmentManager();

    /**
     * Declared to throw, so every caller must handle a card session failure.
     */
    boolean evaluateBruteForce() throws EvicardException ;

    void dismissProgress();

    CardSession getNfcSession();
    DataDevice getDataDevice();
    KeyStorage getTagRegistry();
    SecurityManager getSecurity();
    CardWriter getWriteHandler();


}
