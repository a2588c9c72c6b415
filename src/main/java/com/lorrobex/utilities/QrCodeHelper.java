/*
 * Builds QR code bitmaps and the text they carry, either an untimed "1#sender#password" payload or
 * a timed "2#sender#password#start#end" one, each as URL-safe Base64 without line breaks.
 */
package com.lorrobex.utilities;

import android.graphics.Bitmap;
import android.util.Base64;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;

public class QrCodeHelper {

    /**
     * Width and height of 0 let ZXing size the matrix to the code itself with a one-module margin;
     * each module becomes one black or white pixel, and the result is scaled to 256 by 256 without
     * filtering so module edges stay sharp.
     */
    public static Bitmap createQrCode(String payload) throws WriterException {
        EnumMap<EncodeHintType, Object> hintMap = new EnumMap<>(EncodeHintType.class);
        hintMap.put(EncodeHintType.MARGIN, 1);
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix bitMatrix = writer.encode(payload, BarcodeFormat.QR_CODE, 0, 0, hintMap);
        int width = bitMatrix.getWidth();
        int height = bitMatrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; ++y) {
            int offset = y * width;
            for (int x = 0; x < width; ++x) {
                pixels[offset + x] = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return Bitmap.createScaledBitmap(bitmap, 256, 256, false);
    }

    public static String buildPayload(String sender, String password) {
        String payload = "";

        payload += "1#";
        payload += sender;
        payload += "#";
        payload += password;

        payload = encodeBase64(payload);
        return payload;
    }

    public static String buildTimedPayload(String sender, String password, long startTime, long endTime) {
        String payload = "";

        payload += "2#";
        payload += sender;
        payload += "#";
        payload += password;
        payload += "#";
        payload += startTime;
        payload += "#";
        payload += endTime;

        payload = encodeBase64(payload);
        return payload;
    }

    private static String encodeBase64(String text) {
        // getBytes uses the platform default charset; URL_SAFE swaps + and / for - and _, and
        // NO_WRAP keeps the output on one line.
        return Base64.encodeToString(text.getBytes(), Base64.URL_SAFE|Base64.NO_WRAP);
    }

}
