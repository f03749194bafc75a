/*
 * Encodes text as a CODE_128 or CODE_39 barcode with zxing's MultiFormatWriter, copies the
 * resulting BitMatrix pixel by pixel into an ARGB bitmap and, when asked, draws the text centred
 * under the bars. The class keeps no state; TEXT_SIZE and TEXT_HEIGHT fix the caption font and the
 * strip reserved for it.
 */
package com.qs.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * One-dimensional barcodes (zxing) as bitmaps.
 */
public class BarcodeCreater {

    private static final int TEXT_SIZE = 20;
    /**
     * Rows added under the bars only when displayCode is true; with a 20-pixel font this leaves
     * about 8 rows below the baseline.
     */
    private static final int TEXT_HEIGHT = 28;

    /**
     * @param displayCode 在条码下方显示内容
     * @param barcodeType 1 为 CODE_128，其他为 CODE_39
     * @return the barcode, or null when zxing cannot encode contents
     */
    public static Bitmap creatBarcode(Context context, String contents, int desiredWidth,
                                      int desiredHeight, boolean displayCode, int barcodeType) {
        BarcodeFormat format = barcodeType == 1 ? BarcodeFormat.CODE_128 : BarcodeFormat.CODE_39;
        BitMatrix matrix;
        try {
            // The bitmap size comes from the matrix that zxing returns, not from desiredWidth and
            // desiredHeight.
            matrix = new MultiFormatWriter().encode(contents, format, desiredWidth, desiredHeight);
        } catch (WriterException | IllegalArgumentException e) {
            // Characters the chosen format cannot encode, or other bad input, give null instead of
            // an exception.
            return null;
        }
        int width = matrix.getWidth();
        int codeHeight = matrix.getHeight();
        // A 300 by 80 matrix with a caption gives a 300 by 108 bitmap.
        int height = displayCode ? codeHeight + TEXT_HEIGHT : codeHeight;
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Rows from codeHeight down belong to the caption strip and stay white, so the
                // text is drawn on a blank background.
                pixels[y * width + x] = y < codeHeight && matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        if (displayCode) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(TEXT_SIZE);
            paint.setTextAlign(Paint.Align.CENTER);
            // The baseline sits TEXT_SIZE below the bars, e.g. y = 100 for 80 rows of bars, inside
            // the 108-row bitmap; with Align.CENTER the x value is the centre of the text.
            new Canvas(bitmap).drawText(contents, width / 2f, codeHeight + TEXT_SIZE, paint);
        }
        return bitmap;
    }
}
