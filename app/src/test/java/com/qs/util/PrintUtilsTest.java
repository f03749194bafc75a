/*
 * Robolectric tests that drive PrintUtils against the native PosApi library. That library writes
 * each device command it receives as one text line to the file named by the posapi.out property.
 * Each test first calls startPrinter, which initialises the printer and returns that file. The
 * tests then print, run the main looper, and compare the file's lines, the toasts, the print
 * queue's listener events and the broadcasts. Device replies are fed in by calling
 * commStatusCallback directly, the way the device would.
 */
package com.qs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.posapi.Conversion;
import android.posapi.PosApi;
import android.posapi.PrintQueue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowToast;

/**
 * Each test method gets the class loader built by PosRunner rather than the default one.
 */
@RunWith(PrintUtilsTest.PosRunner.class)
public class PrintUtilsTest {

    /**
     * Leaves android.posapi uninstrumented, so PosApi's native methods reach libPosApi (stubs/native/PosApi.c);
     * not acquiring the runner keeps this configuration from sharing a sandbox with other test classes.
     */
    public static class PosRunner extends RobolectricTestRunner {
        public PosRunner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .doNotInstrumentPackage("android.posapi").doNotAcquireClass(PosRunner.class).build();
        }
    }

    /**
     * A new folder for each test and deleted after it, so each test reads only the commands it
     * caused.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File startPrinter() throws Exception {
        File out = tmp.newFile("posapi.out");
        // This is set before initPrintUtils, so the three setup commands checked below land in
        // this test's file.
        System.setProperty("posapi.out", out.getPath());
        System.setProperty("robolectric.validateReceiverExportFlags", "true"); // as Android 14 does for targetSdk 34
        try {
            PrintUtils.initPrintUtils(RuntimeEnvironment.getApplication());
        } finally {
            // Cleared in finally, so the flag covers only the init call, even when init throws,
            // and does not reach later tests.
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
        // Advancing the main looper runs the work init posted, such as the success toast, before
        // the file is read.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        return out;
    }

    @Test
    public void printsTextBarcodeQrCodeAndPicture() throws Exception {
        File out = startPrinter();
        List<String> heard = new ArrayList<>();
        // The listener is set after init, so it hears only the jobs printed below, in order.
        PrintUtils.mPrintQueue.setOnPrintListener(new PrintQueue.OnPrintListener() {
            public void onFinish() { heard.add("finish"); }
            public void onFailed(int state) { heard.add("failed " + state); }
            public void onPrinterSetting(int state) { heard.add("setting " + state); }
            public void onGetState(int state) { heard.add("state " + state); }
        });
        List<String> sent = Files.readAllLines(out.toPath());
        assertTrue(sent.get(0).startsWith("initPosDev ima"));
        assertTrue(ShadowToast.showedToast("设备初始化成功"));
        assertEquals("gpioControl 30 0 1", sent.get(1));
        assertEquals("extendSerialInit 3 4 1 1 1 1", sent.get(2));

        PrintUtils.printText(1, 1, 0, false, "Hello");
        PrintUtils.printText(2, 1, 2, true, "合计 12.50");
        PrintUtils.printBarCode(0, 0, 240, 60, false, "POS-0001");
        PrintUtils.printBarCode(0, 0, 240, 60, false, "条码");
        PrintUtils.printQRCode(0, 0, 120, 120, false, "https://example.com/order/1");
        PrintUtils.printQRCode(0, 0, 120, 120, false, "9".repeat(8000)); // more than a QR code holds
        Bitmap picture = Bitmap.createBitmap(16, 2, Bitmap.Config.ARGB_8888);
        picture.setPixels(new int[] {
                Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK, Color.BLACK,
                Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE,
                Color.DKGRAY, Color.WHITE, Color.DKGRAY, Color.WHITE, Color.DKGRAY, Color.WHITE, Color.DKGRAY, Color.WHITE,
                Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.LTGRAY, Color.BLACK},
                0, 16, 0, 0, 16, 2);
        PrintUtils.printBitmap(0, 0, true, picture);
        // Running the main looper lets the queued jobs reach the library and their listener
        // callbacks run.
        shadowOf(Looper.getMainLooper()).idle();

        sent = Files.readAllLines(out.toPath());
        // The printed text reaches the device GBK-encoded and written as upper-case hex after a
        // fixed command prefix.
        assertEquals("printText 1 1D21001B6100" + Conversion.Bytes2HexString("Hello".getBytes("GBK")), sent.get(3));
        assertEquals("printText 1 1D21111B6102" + Conversion.Bytes2HexString("合计 12.50".getBytes("GBK")), sent.get(4));
        // A printerSetting line follows only the two jobs called with true, the second text and
        // the picture.
        assertEquals("printerSetting 1 0", sent.get(5));
        // Only one barcode and one QR image reach the device; the GBK text barcode and the
        // 8000-digit QR are refused with the toasts checked next. The barcode image comes out 28
        // rows taller than the 60 asked for.
        assertImage(sent.get(6), 240, 60 + 28);
        assertTrue(ShadowToast.showedToast("当前数据不能生成一维码"));
        assertTrue(ShadowToast.showedToast("当前数据不能生成二维码"));
        assertImage(sent.get(7), 120, 120);
        // One bit a pixel, 16 pixels a row, so 2 bytes a row. Row 1 is 8 black then 8 white,
        // giving FF 00. Row 2 alternates dark gray and white, giving AA, then 7 light gray and one
        // black, giving 01.
        assertEquals("printImage 0 0 16 2 FF00AA01", sent.get(8));
        assertEquals("printerSetting 1 0", sent.get(9));
        // Three setup lines plus seven job lines.
        assertEquals(10, sent.size());

        // One "finish" for each printed job and a "setting 0" after each printerSetting line; the
        // two refused jobs add nothing.
        assertEquals(List.of("finish", "finish", "setting 0", "finish", "finish", "finish", "setting 0"), heard);
        // The picture job is also announced as a comm-status broadcast whose extras carry the
        // picture command and the success status.
        List<Intent> broadcasts = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(broadcasts.stream().anyMatch(i -> PosApi.ACTION_POS_COMM_STATUS.equals(i.getAction())
                && i.getIntExtra(PosApi.KEY_CMD_FLAG, -1) == PosApi.POS_PRINT_PICTURE
                && i.getIntExtra(PosApi.KEY_CMD_STATUS, -1) == PosApi.ERR_POS_PRINT_SUCC));
    }

    /** A picture line "printImage x y width height hex": one bit a pixel, some of them black. */
    private static void assertImage(String line, int width, int height) {
        // Splitting on spaces gives "printImage", x, y, width, height, then the hex data as the
        // sixth part.
        String[] parts = line.split(" ");
        assertEquals("printImage 0 0 " + width + " " + height, String.join(" ", List.of(parts).subList(0, 5)));
        // Each row is rounded up to whole bytes and each byte is two hex digits: width 240 gives
        // 30 bytes, and times 88 rows that is 2640 bytes, or 5280 characters.
        assertEquals((width + 7) / 8 * height * 2, parts[5].length());
        // At least one nonzero digit, so the image is not all white.
        assertTrue(parts[5].matches(".*[1-9A-F].*"));
    }

    @Test
    public void reportsDeviceRepliesToTheirListeners() throws Exception {
        startPrinter();
        // A no-paper reply for a text job, passed in as the device would send it; the main looper
        // is then run so the posted toast shows.
        PrintUtils.getPosApi().commStatusCallback(PosApi.POS_PRINT_TEXT, PosApi.ERR_POS_PRINT_NO_PAPER, null, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowToast.showedToast("打印缺纸"));

        List<String> heard = new ArrayList<>();
        PrintUtils.getPosApi().setOnIcPasmEventListener(new PosApi.OnIcPasmEventListener() {
            public void onReset(int state, int cardId, byte[] atr, int atrLen) { heard.add("reset"); }
            public void onClose(int state, int slot) { heard.add("close"); }
            public void onApdu(int cardType, int cardId, byte[] resp, int respLen) { heard.add("apdu " + respLen); }
        });
        // An IC command reply with 2 response bytes reaches onApdu with length 2, and neither
        // onReset nor onClose.
        PrintUtils.getPosApi().commStatusCallback(PosApi.POS_IC_CMD, 1, new byte[] {(byte) 0x90, 0}, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("apdu 2"), heard);
    }
}
