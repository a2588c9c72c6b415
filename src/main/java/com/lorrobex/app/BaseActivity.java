/*
 * Abstract activity behind the main NFC screen. In onCreate it takes the tag from the launching
 * intent, stores it on the application-wide DataDevice, opens a CardSession, binds the local HTTP
 * server service and wires the search field, list button and floating menu. Those controls do not
 * touch the card at once: they record a CommonStatus, and the next known tag delivered to
 * onNewIntent runs the action that status names (read, write, credit card write, list or auth
 * reset). Before reading, listing or writing a card, evaluateBruteForce is checked; when it
 * reports true and the SecurityManager is not authenticated, the action runs only from the
 * authentication callback.
 */
package com.lorrobex.app;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.freemindtronic.evicardnfc.R;
import com.lorrobex.app.AppStatus.CommonStatus;
import com.lorrobex.app.callbacks.ClearCallback;
import com.lorrobex.app.callbacks.StatusCallback;
import com.lorrobex.app.certificate.CommCertDialog;
import com.lorrobex.app.creditcard.CreditCardDialog;
import com.lorrobex.app.creditcard.CreditCardDisplayDialog;
import com.lorrobex.app.pass.CardWriter;
import com.lorrobex.app.pass.PassDialog;
import com.lorrobex.app.tasks.ReadTask;
import com.lorrobex.app.tasks.WriteTask;
import com.lorrobex.card.CardSession;
import com.lorrobex.database.EvitagChecker;
import com.lorrobex.database.KeyStorage;
import com.lorrobex.database.NfcUtils;
import com.lorrobex.exception.EvicardException;
import com.lorrobex.model.Items;
import com.lorrobex.nfc.DataDevice;
import com.lorrobex.nfc.NfcSessionFactory;
import com.lorrobex.security.SecurityManager;
import com.lorrobex.services.HttpServerService;
import com.lorrobex.utilities.ActivityRegistry;
import com.lorrobex.utilities.TagHelper;
import com.github.clans.fab.FloatingActionMenu;

import java.util.Map;

/**
 * Main screen activity.
 */
public abstract class BaseActivity extends AppCompatActivity implements ContactScreen  {
           

    private CommCertDialog commCertDialog;
    /**
     * Kept so dismissCreditCardDialog can close the dialog opened by showAddCreditCardDialog.
     */
    private CreditCardDialog creditCardDialog;
    /**
     * Application context set in onCreate and used for toasts and the settings intent; setContext
     * can replace it.
     */
    private Context context;
    /**
     * Default NFC adapter, or null on a device without NFC, which is why onPause checks it before
     * disabling foreground dispatch.
     */
    private NfcAdapter nfcAdapter;
    /**
     * Lookup of paired tags by hex ID; onNewIntent sends any tag it does not know to the pairing
     * screen.
     */
    private EvitagChecker knownTags;
    /**
     * Consulted by writeCreditCard, which refuses the write when it matches the current tag's hex
     * ID with the label.
     */
    private KeyStorage tagRegistry;
    private SecurityManager security;
    boolean initialized;
    /**
     * The Application object cast to DataDevice; it holds the current tag and NFC session shared
     * with other activities.
     */
    private DataDevice dataDevice;
    /**
     * Session for the current card, rebuilt in onNewIntent for each known tag; evaluateBruteForce
     * reads its counter.
     */
    private CardSession nfcSession;
    ImageButton addIdButton;
    ImageButton listButton;
    EditText labelSearchField;
    /**
     * Same object as this, used inside anonymous callbacks where this would name the callback.
     */
    private BaseActivity activity;
    RelativeLayout mainLayout;
    TagHelper tagHelper;


    /**
     * Null whenever no progress dialog is held: showProgress creates one and dismissProgress
     * dismisses and clears it.
     */
    private ProgressDialog progressDialog;
    protected HttpServerService httpServer;
    /**
     * Set as soon as binding is requested and cleared on unbind, so bind and unbind each happen
     * once per bound period.
     */
    protected boolean httpServerBound;
    protected Intent serviceIntent;
    // data of the credit card to write
    private String label;
    private String identifier;
    private String number;
    private String expMonth;
    private String expYear;
    private String cvv;

    /**
     * Pending action chosen by the UI. onNewIntent switches on it when a known tag arrives, so it
     * must never be null; onCreate sets NONE before any listener can fire.
     */
    private CommonStatus status;

    private CardWriter cardWriter;
    private PassDialog passDialog;
    /**
     * Connection to the HTTP server service.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to HttpServerService.LocalBinder to reach the service instance
            // directly; httpServer stays null until this runs.
            httpServer = ((HttpServerService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // On disconnect the reference is dropped and the binding torn down, which also clears
            // httpServerBound so a later bindHttpServerService binds again.
            httpServer = null;
            unbindHttpServerService();
        }
    };



    @Override
    public CardWriter getWriteHandler() {
        return cardWriter;
    }

    @Override
    public SecurityManager getSecurity() {
        return this.security;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public AppCompatActivity getActivity() {
        return activity;
    }

    public RelativeLayout getMainLayout() {
        return mainLayout;
    }

    public EditText getLabelSearchField() {
        return labelSearchField;
    }

    public void setContext(Context ctx){
        this.context = ctx;
    }

    /**
     * Only records the status; the action it names runs when onNewIntent next receives a known
     * tag.
     */
    @Override
    public void setStatus(CommonStatus status){
        Log.d(this.getClass().getSimpleName(), "setStatus: "+ status);

        this.status = status;
    }

    @Override
    public void onMessage(String message) {
    }


    /**
     * Picks the dialog from the "type" entry. PASS opens a PassDialog that empties the search
     * field when cleared and shares the current CardSession; CARD opens a CreditCardDisplayDialog
     * with the card fields. Any other type shows nothing. PASS items use the "id" key while CARD
     * items use "identifier". Any exception, a missing "type" included, is logged and shown as a
     * toast.
     */
    public void showDialogForItem(Map<String, String> values){
        try {


            if (values.get("type").equals(Items.Kind.PASS.name())) {

                passDialog = PassDialog.create(this, values.get("label"), values.get("id"), values.get("password"));
                passDialog.setClearCallback(new ClearCallback() {
                    @Override
                    public void clear() {
                        labelSearchField.setText("");

                    }
                });
                // The dialog gets the session of the card last presented, so it works on that same
                // card.
                passDialog.setCardSession(nfcSession);
                passDialog.show(getFragmentManager(), "readNumericIdDialog");

            } else if (values.get("type").equals(Items.Kind.CARD.name())) {
                CreditCardDisplayDialog dialog = CreditCardDisplayDialog.create(this, values.get("label"), values.get("identifier"), values.get("number"), values.get("expMonth"), values.get("expYear"), values.get("cvv"));
                dialog.show(getFragmentManager(), "CreditCardDisplayDialog");
            }
        }catch (Exception ex){
            Log.e(getClass().getSimpleName(), "Exception", ex);
            Toast.makeText(context,R.string.toast_ma_err18, Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * A new indeterminate dialog is made only when none is showing, so a repeated call while one
     * is visible keeps the first dialog and its cancel listener.
     */
    @Override
    public void showProgress(boolean canceledOnTouchOutside, DialogInterface.OnCancelListener onCancelListener) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            Log.d(getClass().getSimpleName(), "displayProgress()");
            progressDialog = ProgressDialog.show(this,
                    getResources().getString(R.string.progressDialog_title),
                    getResources().getString(R.string.progressDialog_msg), true);
            progressDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            progressDialog.setOnCancelListener(onCancelListener);

        }
    }

    /**
     * The raw UID goes under "uid", the key startActivity_newTag reads it back from.
     */
    protected void startNewTagActivity(byte[] uid) {
        Intent intent = new Intent(this, startActivity_newTag.class);
        intent.putExtra("uid", uid);
        startActivity(intent);
    }

    /**
     * These setters fill the fields that writeCreditCard hands to WriteTask; they must be called
     * before the tag for a WRITE_CC status arrives.
     */
    public void setLabel(String label){
        this.label = label;
    }
    public void setIdentifier(String identifier){
        this.identifier = identifier;
    }
    public void setNumber(String number){
        this.number = number;
    }
    public void setExpMonth(String expMonth){
        this.expMonth = expMonth;
    }
    public void setExpYear(String expYear){
        this.expYear = expYear;
    }
    public void setCvv(String cvv){
        this.cvv = cvv;
    }



    /**
     * Calls the platform fragment manager so it is reachable through ContactScreen.
     */
    @Override
    public FragmentManager getFragmentManager(){
        return super.getFragmentManager();
    }





    /**
     * Check anti-bruteForce counter.
     */
    @Override
    public boolean evaluateBruteForce() throws EvicardException {
        // Passes the session's own counter to checkBruteForce; true makes callers require
        // authentication first. An EvicardException from the session reaches the caller, and from
        // onNewIntent ends in a toast.
        boolean bruteForced = nfcSession.checkBruteForce(nfcSession.getBruteForceCounter());
        Log.d(this.getClass().getSimpleName(), "evaluateBruteForce: "+bruteForced);
        return bruteForced;

    }

    /**
     * Start label list activity.
     */
    protected void evaluateAuthAndStartLabelList() throws EvicardException {
        // Three outcomes: no brute-force flag, or an already authenticated user, opens the list at
        // once; otherwise status becomes AUTH and the list opens only from the authentication
        // callback.
        Log.d(this.getClass().getSimpleName(), "evaluateAuthAndStartLabelList()");
        if(!evaluateBruteForce()){
            startLabelListActivity();
        } else {
            if(security.isAuthenticated()){
                startLabelListActivity();
            }else{
                // The spinner started by the list button is closed before authentication begins.
                dismissProgress();
                setStatus(CommonStatus.AUTH);
                security.authenticate(this, new SecurityManager.AuthCallback() {
                    @Override
                    public void onAuthenticated() {
                        startLabelListActivity();
                    }
                }, null, new StatusCallback(this, CommonStatus.NONE));

            }
        }

    }


    /**
     * Do actual starting the label list activity.
     */
    protected void startLabelListActivity() {
        // Passes the current tag to LabelListActivity, then closes the progress dialog and resets
        // status to NONE; left at LIST, the next known tag would open the list again.
        Log.d(this.getClass().getSimpleName(), "startLabelListActivty()");
        Intent intent = new Intent(this, LabelListActivity.class);
        intent.putExtra("tag", dataDevice.getTag());
        startActivity(intent);
        dismissProgress();
        setStatus(CommonStatus.NONE);
    }

    protected void showAddCreditCardDialog() {
        // A new dialog is made on each call, replacing any earlier reference, with this activity
        // as its listener.
        creditCardDialog = CreditCardDialog.newInstance(this);
        creditCardDialog.setListener(this);
        creditCardDialog.show(getFragmentManager(), "addCreditCardDialog");
    }

    public void dismissCreditCardDialog(){
        // Only a visible dialog is dismissed, so a call with none open does nothing.
        if (creditCardDialog != null && creditCardDialog.isVisible()) {
            creditCardDialog.dismiss();
        }
    }

    protected void showAddCommCertDialog() {
        commCertDialog = CommCertDialog.newInstance(this);
        commCertDialog.show(getFragmentManager(), "addCommCertificateDialog");
    }





    /**
     * The label must be 1 to 16 characters; for example a 17-character entry shows toast_ma_err4
     * and starts no read. The same brute-force and authentication gate as the list decides whether
     * ReadTask starts now or from the authentication callback.
     */
    protected void readLabelFromSearch() throws EvicardException {
        final String text = labelSearchField.getText().toString();
        if (text.length() > 0 && text.length() <= 16) {
            if(!evaluateBruteForce()){
                new ReadTask(text, true,  this).execute();
            }else
            if(security.isAuthenticated()){
                new ReadTask(text, true,  this).execute();
            }else {
                // With status AUTH, a tag presented during authentication resets it in onNewIntent
                // instead of starting a read.
                setStatus(CommonStatus.AUTH);
                security.authenticate(this, new SecurityManager.AuthCallback() {
                    @Override
                    public void onAuthenticated() {
                        new ReadTask(text, false, activity).execute();
                    }
                }, null, new StatusCallback(activity, CommonStatus.READ));
            }
        }
        else {
            Toast.makeText(context,R.string.toast_ma_err4,Toast.LENGTH_SHORT).show();
        }
    }



    /**
     * Order matters here: the tag is put on DataDevice before the CardSession is built from it,
     * and status is set to NONE before any listener is attached. cardWriter is created last, after
     * all click listeners are set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityRegistry.getInstance().register(this);
        setContentView(R.layout.activity_main);
        context = getApplicationContext();
        initialized = false;
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        knownTags = new EvitagChecker(getApplicationContext());
        tagRegistry = new KeyStorage(getApplicationContext());
        security = SecurityManager.getInstance();
        security.init();
        Bundle b = getIntent().getExtras();
        // The launching intent must carry extras holding the Tag under "tag".
        Tag tag = b.getParcelable("tag");
        dataDevice = (DataDevice)getApplication();
        dataDevice.setTag(tag);
        nfcSession = new CardSession(dataDevice, knownTags);
        activity = this;
        // Binding is asynchronous; httpServer remains null until onServiceConnected runs.
        this.bindHttpServerService();
        this.setStatus(CommonStatus.NONE);
        this.addIdButton = (ImageButton) findViewById(R.id.floatingButtonAddID);
        this.labelSearchField = (EditText) findViewById(R.id.ET_LabelToFind);
        ImageButton addCreditCardButton = (ImageButton) findViewById(R.id.addKeyButton);
        this.listButton = (ImageButton) findViewById(R.id.BTN_listLabel);
        this.mainLayout = (RelativeLayout) findViewById(R.id.activity_main2);
        View addCreditCardFloatingBtn = findViewById(R.id.floatingButtonAddCC);
        View addCommCertFloatingBtn = findViewById(R.id.floatingButtonAddCommCert);
        final FloatingActionMenu fabMenu = (FloatingActionMenu) findViewById(R.id.floatingActionMenu);
        fabMenu.setClosedOnTouchOutside(true);
        // Touching the background hides the keyboard; returning false lets the touch continue to
        // other handlers.
        mainLayout.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                return false;
            }
        });
        fabMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // Opening or closing the floating menu cancels any pending action.
                setStatus(CommonStatus.NONE);
                fabMenu.requestFocus();
            }
        });

        addCreditCardFloatingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddCreditCardDialog();
                fabMenu.close(true);
            }
        });
        addCommCertFloatingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddCommCertDialog();
                fabMenu.close(true);
            }
        });
        // Focus on the search field arms a READ for the next tag; losing focus empties the text
        // and cancels that read.
        this.labelSearchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus == false){
                    labelSearchField.setText("");
                    setStatus(CommonStatus.NONE);
                } else {
                    setStatus(CommonStatus.READ);
                }

            }
        });


        this.addIdButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cardWriter is assigned at the end of onCreate; clicks only arrive
                // afterwards, so it is set by then.
                cardWriter.show(true);
                fabMenu.close(true);

            }
        });

        this.listButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list waits for a tag: a cancelable spinner appears, then focus moves off the
                // search field, whose listener sets NONE. setStatus comes last so that NONE does
                // not overwrite LIST.
                showProgress(true, new StatusCallback(activity, CommonStatus.NONE));
                mainLayout.requestFocus();
                setStatus(CommonStatus.LIST);




            }
        });
        // Starting with focus on the layout keeps the search field unfocused, so status stays NONE
        // until the user acts.
        mainLayout.requestFocus();

        tagHelper = new TagHelper(context);
        cardWriter = new CardWriter(this);




    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main_activity, menu);
        return true;
    }

    /**
     * Handles each tag delivered while this screen is on top. The new tag replaces the old one in
     * DataDevice and gets a fresh NFC session from NfcSessionFactory. Unknown tags go to pairing;
     * known ones get a new CardSession, are reported to the SecurityManager with the previous
     * tag's hex ID, then run the action named by status. An EvicardException from any action ends
     * in a parsing-error toast.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        try {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tag == null) {
                Crashlytics.log("Tag from intent was null on " + this.getClass().getName());
            } else {
                // The previous tag's ID is read before setTag replaces it; it is an empty string
                // when dataDevice is null.
                String tagID = null;
                if(dataDevice != null){
                    tagID = NfcUtils.bytesToHex(dataDevice.getTag().getId());
                }else{
                    tagID = "";
                }
                String tagIDNew = NfcUtils.bytesToHex(tag.getId());
                Log.d(this.getClass().getSimpleName(),"Tag from intent: "+tagIDNew+"-- previous: "+tagID);
                dataDevice = (DataDevice) getApplication();
                dataDevice.setTag(tag);
                DataDevice.setNfcSession(dataDevice, NfcSessionFactory.create(dataDevice.getTag(), dataDevice));

                // If the tag is not known yet, start the pairing activity for it.
                if (!knownTags.isKnownTag(NfcUtils.bytesToHex(tag.getId()))) {
                    startNewTagActivity(tag.getId());
                    dismissProgress();
                } else {
                    // Rebuilt per tag so brute-force checks, reads and writes use the session of
                    // the card just presented.
                    nfcSession = new CardSession(dataDevice, knownTags);

                    security.onTagDetected(getApplicationContext(), nfcSession, dataDevice, tagID);



                    Log.d(this.getClass().getSimpleName(),"newIntent status:  "+status );
                    switch (status){
                        case READ:

                            readLabelFromSearch();
                            break;
                        case WRITE:
                            cardWriter.write();
                            break;
                        case WRITE_CC:
                            writeCreditCard();
                            break;
                        case LIST:

                            evaluateAuthAndStartLabelList();
                            break;
                        case AUTH:

                            // A tag arriving during authentication resets the auth state instead
                            // of performing an action.
                            security.resetAuth();
                            break;
                        default:
                            break;
                    }

                }
            }

        } catch (EvicardException e) {
            Toast.makeText(context,R.string.remote_error_parsing,Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Returns true for every item, handled or not, so none is passed on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_main_settings:
                openSettings();
                break;
            default:
                break;


        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }


    /**
     * Refuses to write without a tag, or when tagRegistry matches this tag's hex ID with the label.
     * The brute-force gate then decides whether authentication comes first.
     */
    protected void writeCreditCard() throws EvicardException {
        if(dataDevice.getTag() == null){
            // Progress is dismissed on each refusal so the waiting dialog does not stay open.
            Toast.makeText(context, R.string.toast_ma_err3,Toast.LENGTH_SHORT).show();
            dismissProgress();
        } else

        if (tagRegistry.matches(NfcUtils.bytesToHex(dataDevice.getTag().getId()),this.label)){
            Toast.makeText(context, R.string.toast_ma_err20,Toast.LENGTH_SHORT).show();
            dismissProgress();
        }else if (!evaluateBruteForce()) {
            startWriteTask(label, identifier, number, expMonth, expYear, cvv);
        } else {
                if(security.isAuthenticated()){
                    startWriteTask(label, identifier, number, expMonth, expYear, cvv);
                }else {
                    setStatus(CommonStatus.AUTH);
                    security.authenticate(this, new SecurityManager.AuthCallback() {
                        @Override
                        public void onAuthenticated() {
                            startWriteTask(label, identifier, number, expMonth, expYear, cvv);
                        }
                    }, null, new StatusCallback(activity, CommonStatus.WRITE_CC));
                }

        }

    }



    private void startWriteTask(String label, String identifier, String number, String expMonth, String expYear, String cvv){
        // Progress is shown with no cancel listener before WriteTask starts with this activity as
        // its screen.
        showProgress(true,null);
        new WriteTask( label, identifier, number,expMonth, expYear, cvv, this).execute();

    }

    /**
     * Open settings activity.
     */
    protected void openSettings() {
        Intent intent = new Intent(context, PreferencesActivity.class);
        startActivity(intent);
    }


    @Override
    public void dismissProgress() {
        // Does nothing when no dialog is held; clearing the field lets the next showProgress
        // create a new dialog.
        if (progressDialog != null   ) {
            Log.d(this.getClass().getSimpleName(), "destroyProgress()");
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    /**
     * Bind local HTTP service to the application.
     */
    void bindHttpServerService() {
        Log.d(this.getClass().getSimpleName(), "httpServerServiceIsBound: " + httpServerBound);
        // The flag is set right after bindService is called, before the connection arrives, so a
        // second call cannot bind twice.
        if (!httpServerBound) {
            Log.d(this.getClass().getSimpleName(), "####### bindHttpServerService");
            serviceIntent = new Intent(this, HttpServerService.class);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            httpServerBound = true;

        }
    }

    /**
     * Unbind local HTTP service from the application.
     */
    void unbindHttpServerService() {
        Log.d(this.getClass().getSimpleName(), "httpServerServiceIsBound: " + httpServerBound);
        // serviceIntent is set only by bindHttpServerService, which a true flag shows has run, so
        // stopService gets the same intent used to bind.
        if (httpServerBound) {
            Log.d(this.getClass().getSimpleName(), "####### unbindHttpServerService");
            stopService(serviceIntent);
            unbindService(serviceConnection);
            httpServerBound = false;

        }
    }

    @Override
    public CardSession getNfcSession(){
        return nfcSession;
    }
    @Override
    public DataDevice getDataDevice(){
        return dataDevice;
    }
    @Override
    public KeyStorage getTagRegistry() {return tagRegistry;}
    public NfcAdapter getNfcAdapter() { return nfcAdapter;}





}
