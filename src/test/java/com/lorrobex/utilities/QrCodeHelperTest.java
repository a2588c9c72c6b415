/*
 * Checks QrCodeHelper's payloads and image. Each payload is a version digit followed by its fields
 * joined with '#', encoded as URL-safe Base64, and createQrCode must give a 256 by 256 bitmap that
 * ZXing reads back to the same payload. NATIVE graphics mode makes Robolectric draw real pixels,
 * which the read-back needs.
 */
package com.lorrobex.utilities;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.util.Base64;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrCodeHelperTest {

    private static String decode(String payload) {
        // URL_SAFE must match the encoder's alphabet, which uses '-' and '_' in place of '+' and
        // '/'.
        return new String(Base64.decode(payload, Base64.URL_SAFE | Base64.NO_WRAP));
    }

    @Test
    public void payloadsAreUrlSafeBase64OfTheirFields() {
        assertEquals("1#E0040150000000AA#1700000000000", decode(QrCodeHelper.buildPayload("E0040150000000AA", "1700000000000")));
        // Fields are written as plain text, so -42 keeps its sign.
        assertEquals("2#B#A#1700#-42", decode(QrCodeHelper.buildTimedPayload("B", "A", 1700L, -42L)));
    }

    @Test
    public void qrCodeIs256SquareAndReadsBackThePayload() throws Exception {
        String payload = QrCodeHelper.buildTimedPayload("E0040150000000BB", "E0040150000000AA", 1700000000000L, 123456789L);
        Bitmap bitmap = QrCodeHelper.createQrCode(payload);
        assertEquals(256, bitmap.getWidth());
        assertEquals(256, bitmap.getHeight());

        int[] pixels = new int[256 * 256];
        // Reads the ARGB ints row by row with a stride of 256, the layout RGBLuminanceSource
        // expects.
        bitmap.getPixels(pixels, 0, 256, 0, 0, 256, 256);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(256, 256, pixels)));
        assertEquals(payload, new QRCodeReader().decode(image).getText());
    }
}
