package com.lorrobex.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.lorrobex.app.LauncherActivity;
import com.lorrobex.database.EvitagChecker;
import com.lorrobex.services.HttpServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubs.card.ShadowNfcV;

/**
 * Starts the app under Robolectric as the phone's launcher does, or as a tap of a card does when
 * -Dtag=ID is given, then prints the screen reached and writes it to target/screen-NAME.png.
 * Options: -Dkey=PAIRING_KEY (default 12345678), -Dblank=true (the card is blank),
 * -Dregistered=true (the card is paired with this phone beforehand).
 * Run: mvn -q test -Dtest=StartApp [-Dtag=E004015012345678 -Dregistered=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String tagId = System.getProperty("tag", "").toUpperCase();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (!tagId.isEmpty()) {
            String key = System.getProperty("key", "12345678");
            Tag tag = Boolean.getBoolean("blank") ? ShadowNfcV.makeBlankCard(tagId, key) : ShadowNfcV.makeCard(tagId, key);
            if (Boolean.getBoolean("registered")) {
                new EvitagChecker(RuntimeEnvironment.getApplication()).insertTag(tagId, key);
            }
            launch = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        }
        launch.setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class);
        // Robolectric binds no service by itself: hand the main screen the binder the platform would
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), HttpServerService.class),
                Robolectric.setupService(HttpServerService.class).onBind(null));
        Activity screen = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        Intent next = shadowOf(screen).getNextStartedActivity();
        if (next != null) {
            screen = (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idle();

        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // the start screen fades in (800 ms, kept at its end): no frame clock runs here, so show
        // its end state
        ViewGroup content = screen.findViewById(android.R.id.content);
        if (content.getChildCount() > 0) {
            content.getChildAt(0).clearAnimation();
        }
        root.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.getWindow().getDecorView().draw(canvas);
        }
        File png = new File("target/screen-" + screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen reached: " + screen.getClass().getName() + " (" + png + ")");
    }
}
