/*
 * Reads the card from the "tag" extra, turns its ID into a hex string and shows the labels that
 * key storage holds for that ID, one per row of a plain list.
 */
package com.lorrobex.app;

import android.nfc.Tag;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.freemindtronic.evicardnfc.R;
import com.lorrobex.database.KeyStorage;
import com.lorrobex.database.NfcUtils;
import com.lorrobex.exception.EvicardException;

/**
 * Lists the labels stored for the card given under "tag".
 */
public class LabelListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_label_list);
        ListView list = (ListView) findViewById(R.id.LV_Labels);
        Tag tag = getIntent().getParcelableExtra("tag");
        try {
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                    new KeyStorage(getApplicationContext()).getLabels(NfcUtils.bytesToHex(tag.getId()))));
        } catch (EvicardException e) {
            Log.e(getClass().getSimpleName(), "Exception", e);
        }
    }
}
