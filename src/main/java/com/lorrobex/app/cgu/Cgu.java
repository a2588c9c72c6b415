/*
 * Waits for the accept button. accept() hex-encodes the "uid" bytes and stores them with the "key"
 * string through the tag checker, then forwards the "tag" extra to the main screen and finishes.
 */
package com.lorrobex.app.cgu;

import android.content.Intent;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.freemindtronic.evicardnfc.R;
import com.lorrobex.app.MainActivity;
import com.lorrobex.database.EvitagChecker;
import com.lorrobex.database.NfcUtils;
import com.lorrobex.exception.EvicardException;

/**
 * Terms of use shown after pairing. Accepting registers the card ("uid") with its pairing key
 * ("key") and opens the main screen for it ("tag").
 */
public class Cgu extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cgu);
        findViewById(R.id.BTN_AcceptCgu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accept();
            }
        });
    }

    private void accept() {
        Intent intent = getIntent();
        try {
            new EvitagChecker(getApplicationContext()).insertTag(NfcUtils.bytesToHex(intent.getByteArrayExtra("uid")), intent.getStringExtra("key"));
        } catch (EvicardException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
            // On failure this screen stays open, so accept can be pressed again.
            Toast.makeText(this, R.string.remote_error_parsing, Toast.LENGTH_SHORT).show();
            return;
        }
        // Reached only after the card is registered, so the main screen opens for a known card.
        Intent main = new Intent(this, MainActivity.class);
        Tag tag = intent.getParcelableExtra("tag");
        main.putExtra("tag", tag);
        startActivity(main);
        // finish() takes the terms screen off the back stack.
        finish();
    }
}
