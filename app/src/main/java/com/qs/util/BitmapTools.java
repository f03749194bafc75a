/*
 * Turns colour bitmaps into the black-and-white form the POS printer takes: gray2Binary returns a
 * new two-colour bitmap and bitmap2PrinterBytes packs pixels into a one-bit raster. Both decide
 * each pixel with the same isBlack test, so a picture passed through gray2Binary first packs into
 * the same bits as the original.
 */
package com.qs.util;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Black-and-white pictures for the POS printer.
 */
public class BitmapTools {

    /**
     * One cutoff for both alpha and gray level, each on the 0 to 255 scale.
     */
    private static final int THRESHOLD = 128;

    //灰度后按阈值二值化，返回只有黑白两色的新图
    public static Bitmap gray2Binary(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = isBlack(pixels[i]) ? Color.BLACK : Color.WHITE;
        }
        Bitmap binary = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        binary.setPixels(pixels, 0, width, 0, 0, width, height);
        return binary;
    }

    /**
     * The printer's raster: one bit a pixel (1 = black), rows from the top, each row
     * (width + 7) / 8 bytes with the leftmost pixel in the highest bit.
     */
    public static byte[] bitmap2PrinterBytes(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounds up to whole bytes: a width of 10 needs 2 bytes, and the last 6 bits of each row
        // stay 0, which is white.
        int rowBytes = (width + 7) / 8;
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[rowBytes * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isBlack(pixels[y * width + x])) {
                    // For x = 9 this sets byte 1 of the row with mask 0x80 >> 1 = 0x40.
                    data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }

    //透明像素按白色处理
    private static boolean isBlack(int color) {
        // Mostly transparent pixels count as white whatever their colour.
        if (Color.alpha(color) < THRESHOLD) {
            return false;
        }
        // Integer weights summing to 1000: pure red gives 255 * 299 / 1000 = 76, so black; pure
        // green gives 149, so white.
        int gray = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return gray < THRESHOLD;
    }
}
