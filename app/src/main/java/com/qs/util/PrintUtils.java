/*
 * Drives a vendor POS device through the PosApi SDK: it prints text, barcodes, QR codes and
 * bitmaps, and triggers a hardware scanner. The scanner's results are passed on to the rest of the
 * app as a broadcast. initPrintUtils must run first. It stores the Context and the PosApi instance
 * in static fields that every other method reads, starts the device and print queue through init,
 * and registers two receivers. One receiver turns scan-key presses into GPIO pulses. The other
 * decodes scan data arriving on the third extended serial port and rebroadcasts it. closeApp
 * closes the device and unregisters both receivers.
 */
package com.qs.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.posapi.PosApi;
import android.posapi.PrintQueue;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class PrintUtils {

    //android打印工具类
    static PosApi mPosSDK;
    static String mCurDev1 = "";
    /**
     * Context set by initPrintUtils and used for toasts, receiver registration and the scan-result
     * broadcast; calling any other method before it leaves this null.
     */
    static Context instance;

	public static void initPrintUtils(Context context) {
        instance=context;
        // mPosSDK must be assigned before init() runs, since init calls initPosDev and builds the
        // PrintQueue on it.
        mPosSDK = PosApi.getInstance(context);
		init();
        //注册通讯状态广播接收器
		IntentFilter filter = new IntentFilter();
		filter.addAction(PosApi.ACTION_POS_COMM_STATUS);
        registerExported(receiver, filter);

        //注册扫描按键广播接收器
        scanBroadcastReceiver = new ScanBroadcastReceiver();
        IntentFilter filter_scan = new IntentFilter();
        filter_scan.addAction("ismart.intent.scandown");
        registerExported(scanBroadcastReceiver, filter_scan);
	}

    //Android 13起动态注册须声明是否导出(targetSdk 34起不声明即抛异常)
    private static void registerExported(BroadcastReceiver receiver, IntentFilter filter) {
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            instance.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            instance.registerReceiver(receiver, filter);
        }
    }

    public static void init() {
        // Device type is picked by substring matches on Build.MODEL and Build.DISPLAY; branches
        // are tested in order, so a build matching both the first and second tests gets the first
        // string.
        if (android.os.Build.MODEL.contains("LTE")||android.os.Build.DISPLAY.contains("3508")||android.os.Build.DISPLAY.contains("403")||android.os.Build.DISPLAY.contains("35S09")) {

            mPosSDK.initPosDev("ima35s09");
        } else if (android.os.Build.MODEL.contains("5501")) {

            mPosSDK.initPosDev("ima35s12");

        } else {

            mPosSDK.initPosDev("ima80m01");
        }
        mPosSDK.setOnComEventListener(mCommEventListener);

        // addPrintTextWithSize needs this queue to create TextData objects, so text printing
        // depends on init having run.
        mPrintQueue = new PrintQueue(instance, mPosSDK);
        mPrintQueue.init();

        mPrintQueue.setOnPrintListener(new PrintQueue.OnPrintListener() {
            @Override
            public void onFinish() {

            }

            @Override
            public void onFailed(int state) {

                // Only the out-of-paper and print-failed states show a toast; any other failure
                // state is ignored.
                switch (state) {
                    case PosApi.ERR_POS_PRINT_NO_PAPER:

                        showTip("打印缺纸");

                        break;
                    case PosApi.ERR_POS_PRINT_FAILED:

                        showTip("打印失败");

                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPrinterSetting(int state) {

                switch (state) {
                    case 1:
                        Toast.makeText(instance, "缺纸", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onGetState(int state) {
            }
        });

        // new Handler() binds to the calling thread's Looper, so init must be called on a thread
        // that has one, such as the main thread; the port is opened 1000 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mPosSDK != null) {
                    openDevice();
                }
            }
        }, 1000);

    }

    public String getCurDevice() {
        return mCurDev1;
    }//获取当前设备

    static Intent newIntent;

    public static PosApi getPosApi() {
        return mPosSDK;
    }
	/*-----------------------------------------------------------------------*/


    //打印条形码
    public static void printBarCode(int x, int y, int width, int height, boolean isFeed,
                                    String str) {
        if (str != null && str.length() > 0) {
            // Rejects text whose default-charset encoding is longer than its character count; on
            // Android's UTF-8 default, "A12" (3 bytes, 3 chars) passes but any character needing
            // several bytes fails.
            if (str.getBytes().length > str.length()) {

                Toast.makeText(instance, "当前数据不能生成一维码", Toast.LENGTH_SHORT).show();

                return;
            }
            // The printed image size comes from the bitmap actually returned, not from the
            // requested width and height.
            Bitmap bitmap1 = BarcodeCreater.creatBarcode(instance, str.trim(),
                    width, height, true, 1);
            byte[] mbyte = BitmapTools.bitmap2PrinterBytes(bitmap1);
            mPosSDK.printImage(x, y, bitmap1.getWidth(), bitmap1.getHeight(), mbyte);
            // When isFeed is set, printerSetting(1, 0) is sent after the content; printQRCode,
            // printBitmap and printText do the same.
            if (isFeed) {
                mPosSDK.printerSetting(1, 0);

            }
        }
    }

    //打印二维码
    public static void printQRCode(int x, int y, int width,
                                   int height, boolean isFeed, String str) {
        if (str != null && str.length() > 0) {
            // Create2DCode returns null on any encoding error, which is why this case shows a tip
            // instead of printing.
            Bitmap bitmap = Create2DCode(str, width, height);
            if (bitmap == null) {
                showTip("当前数据不能生成二维码");
                return;
            }
            // The writer may return a matrix whose size differs from the request; zoomImg scales
            // it to exactly width by height before it is converted to printer bytes.
            bitmap = zoomImg(bitmap, width, height);
            byte[] mbyte = BitmapTools.bitmap2PrinterBytes(bitmap);
            mPosSDK.printImage(x, y, bitmap.getWidth(), bitmap.getHeight(), mbyte);
            if (isFeed) {
                mPosSDK.printerSetting(1, 0);
            }
        }
    }


    //二值化后直接打印图片
    public static void printBitmap(int x, int y, boolean isFeed,
                                   Bitmap bitmap) {
        // The image is binarized first so bitmap2PrinterBytes gets pure black and white pixels.
        Bitmap bitmap1 = BitmapTools.gray2Binary(bitmap);

        byte[] mbyte = BitmapTools.bitmap2PrinterBytes(bitmap1);
        mPosSDK.printImage(x, y, bitmap1.getWidth(), bitmap1.getHeight(), mbyte);
        if (isFeed) {
            mPosSDK.printerSetting(1, 0);
        }

    }

    /**
     * @param size   1小字体，其他为大字体
     * @param type   传给printText的第一个参数
     * @param align  0左1中2右
     * @param isFeed
     * @param str
     */
    //打印文本
    public static void printText(int size, int type, int
            align, boolean isFeed, String str) {

        addPrintTextWithSize(size, type, align, str);
        if (isFeed) {

            mPosSDK.printerSetting(1, 0);
        }
    }


    static PrintQueue mPrintQueue;

    /**
     * Builds one TextData record with size and alignment parameters followed by the text, then
     * sends its bytes straight to printText; empty text sends nothing, and null text throws.
     */
    private static void addPrintTextWithSize(int size, int type, int align,
                                             String text) {
        if (text.length() == 0) {
            return;
        }
        PrintQueue.TextData pd;
        pd = mPrintQueue.new TextData();

        // Only size 1 gives the 1x font; every other value, including 0, gives 2x.
        if (size == 1) {

            pd.addParam(PrintQueue.PARAM_TEXTSIZE_1X);


        } else {
            pd.addParam(PrintQueue.PARAM_TEXTSIZE_2X);

        }


        // Align values other than 1 or 2, including negatives, fall back to left alignment.
        if (align == 2) {
            pd.addParam(PrintQueue.PARAM_ALIGN_RIGHT);
        } else if (align == 1) {

            pd.addParam(PrintQueue.PARAM_ALIGN_MIDDLE);
        } else {
            pd.addParam(PrintQueue.PARAM_ALIGN_LEFT);
        }


        pd.addText(text);

        mPosSDK.printText(type, pd.getData(), pd.getData().length);

    }

    //发送打印指令
    public static void sendCMD(byte[] arr) {
        // Raw bytes go to printText with type 50 and no queue wrapping, so the caller supplies the
        // complete command.
        mPosSDK.printText(50, arr, arr.length);
    }

    static void showTip(String str) {
        Toast.makeText(instance, str, Toast.LENGTH_SHORT).show();
    }


    static class ScanBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ScanDomn();

        }
    }

    private static ScanBroadcastReceiver scanBroadcastReceiver;
    static boolean isScan = true;

    /**
     * Pulses the trigger GPIO high then low to start a scan, then schedules run to end it after
     * 3000 ms.
     */
    public static void ScanDomn() {

        mPosSDK.gpioControl(mGpioTrig, 0, 0x01);
        mPosSDK.gpioControl(mGpioTrig, 0, 0x00);
        isScan = true;
        // Removing the pending stop first makes repeated presses extend the window: a second press
        // at 2 s moves the stop from 3 s to 5 s.
        handler.removeCallbacks(run);
        handler.postDelayed(run, 3000);
    }

    /**
     * As a static field this Handler binds to the Looper of the thread that first loads the class,
     * normally the one calling initPrintUtils.
     */
    static Handler handler = new Handler();
    static Runnable run = new Runnable() {

        @Override
        public void run() {
            // Sets the trigger line high again and clears isScan, ending the window ScanDomn
            // opened.
            mPosSDK.gpioControl(mGpioTrig, 0, 0x01);
            isScan = false; //触发扫描停止
        }
    };

    /*--------init opendevice--------*/
    static PosApi.OnCommEventListener mCommEventListener = new PosApi.OnCommEventListener() {
        @Override
        public void onCommState(int cmdFlag, int state, byte[] resp, int respLen) {
            // Only POS_INIT results are reported; other command flags pass through silently.
            switch (cmdFlag) {
                case PosApi.POS_INIT:
                    if (PosApi.COMM_STATUS_SUCCESS == state) {
                        Toast.makeText(instance, "设备初始化成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(instance, "设备初始化失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * GPIO numbers and serial settings are passed to PosApi unchanged: the trigger line is used by
     * ScanDomn and run, and the others by openDevice.
     */
    static byte mGpioTrig = 41;
    static byte mGpioPower = 30;
    static int mBaudrate = 4;
    static int mCurSerialNo = 3;

    public static void openDevice() {

        // The power GPIO is set before the extended serial port is opened, so the port opens on a
        // powered module.
        mPosSDK.gpioControl(mGpioPower, 0, 0x01);

        mPosSDK.extendSerialInit(mCurSerialNo, mBaudrate, 1, 1, 1, 1);
    }


    public static Bitmap word2bitmap(String text, int size) {
        // The canvas is fixed at 260 by 40 pixels; wrapped lines that run past 40 pixels are cut
        // off.
        Bitmap bitmap = Bitmap.createBitmap(260, 40, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);

        TextPaint tp = new TextPaint();
        tp.setStyle(Paint.Style.FILL);
        tp.setColor(Color.BLACK);
        tp.setTextSize(size);
        // Text wraps and centres within the 260-pixel bitmap width, with line spacing 1.0 and no
        // extra spacing.
        StaticLayout myStaticLayout = new StaticLayout(text, tp, bitmap.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0F, 0.0F, true);

        myStaticLayout.draw(canvas);
        return bitmap;
    }

    /**
     * The bitmap is sized from the laid-out text plus a 10-pixel margin on each side; for example,
     * a 300-pixel layout 78 pixels high gives a 320 by 98 bitmap.
     */
    public static Bitmap textAsBitmap(String text, float textSize, int bitmapWidth) {

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(textSize);

        // 根据传入的宽度排版文字
        StaticLayout staticLayout = new StaticLayout(text, textPaint, bitmapWidth, Layout.Alignment.ALIGN_CENTER, 1.3F, 0.0F, true);

        // 生成新的Bitmap，准备用于绘制文字
        Bitmap newBitmap = Bitmap.createBitmap(staticLayout.getWidth() + 20, staticLayout.getHeight() + 20, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(newBitmap); // 建立画布

        // The translate runs before drawColor, but drawColor still fills the whole canvas, because
        // the translation does not limit it.
        canvas.translate(10, 10);

        canvas.drawColor(Color.WHITE);
        // 画文字
        staticLayout.draw(canvas);

        Log.d("textAsBitmap", String.format("1:%d %d", staticLayout.getWidth(), staticLayout.getHeight()));
        return newBitmap;
    }

    /**
     * Stacks bmp2 under bmp1 in a new bitmap whose width and config come from bmp1 alone, so any
     * part of bmp2 wider than bmp1 is cut off.
     */
    public static Bitmap twoBtmap2One(Bitmap bmp1, Bitmap bmp2) {
        //创建一个宽度与bmp1相同、高度为两者之和的位图
        Bitmap newb = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight() + bmp2.getHeight(),
                bmp1.getConfig());
        Canvas cv = new Canvas(newb);
        cv.drawBitmap(bmp1, new Matrix(), null);
        // 在bmp1下方画入bmp2
        cv.drawBitmap(bmp2, 0, bmp1.getHeight(), null);
        return newb;
    }

    /**
     * Encodes str as UTF-8 with error-correction level H, then copies each matrix cell into an
     * ARGB bitmap as a black or white pixel.
     */
    public static Bitmap Create2DCode(String str, int maxWidth, int maxHeight) {
        try {
            Hashtable<EncodeHintType, Object> hst = new Hashtable<EncodeHintType, Object>();
            hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
            hst.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix bm = writer.encode(str, BarcodeFormat.QR_CODE, maxWidth, maxHeight, hst);
            int rawWidth = bm.getWidth();
            int rawHeight = bm.getHeight();
            // Pixels are stored row by row, so cell (x, y) sits at index y * rawWidth + x; in a
            // 200-wide matrix, (5, 2) is index 405.
            int[] pix = new int[(rawWidth * rawHeight)];
            for (int y = 0; y < rawHeight; y++) {
                for (int x = 0; x < rawWidth; x++) {
                    if (bm.get(x, y)) {
                        pix[(y * rawWidth) + x] = Color.BLACK;
                    } else {
                        pix[(y * rawWidth) + x] = Color.WHITE;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(rawWidth, rawHeight, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pix, 0, rawWidth, 0, 0, rawWidth, rawHeight);
            return bitmap;
        } catch (Exception e) {
            // Any failure, such as content too long for the code, returns null instead of
            // throwing.
            return null;
        }
    }

    /**
     * Copies set bits from the area reported by getEnclosingRectangle into a new matrix of rec[2]
     * + 1 by rec[3] + 1 cells, with positions shifted by the rectangle's left (rec[0]) and top
     * (rec[1]).
     */
    private static BitMatrix deleteWhite(BitMatrix matrix) {
        int[] rec = matrix.getEnclosingRectangle();
        int resWidth = rec[2] + 1;
        int resHeight = rec[3] + 1;

        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                if (matrix.get(i + rec[0], j + rec[1]))
                    resMatrix.set(i, j);
            }
        }
        return resMatrix;
    }

    /**
     * 将图片缩放到指定大小
     *
     * @param originalImage 原始的
     * @param newWidth      目标宽度
     * @param newHeight     目标高度
     * @return
     */
    public static Bitmap zoomImg(Bitmap originalImage, int newWidth, int newHeight) {
        // 获取这个图片的宽和高
        int width = originalImage.getWidth();
        // Scale factors are computed separately for each axis, so the aspect ratio is not kept;
        // scaling 200 by 100 to 300 by 300 gives sx 1.5 and sy 3.0.
        int height = originalImage.getHeight();
        Matrix matrix = new Matrix();
        // 计算缩放比
        float sx = (float) newWidth / width;
        float sy = (float) newHeight / height;
        // 缩放原图
        matrix.postScale(sx, sy);
        // The true flag turns on bilinear filtering, which can add grey edges when a QR code is
        // scaled.
        return Bitmap.createBitmap(originalImage, 0, 0, width, height, matrix, true);
    }

    //退出来时调用
    public static void closeApp() {

        // The device is closed whenever the SDK exists, even if the receivers were already
        // removed.
        if (PrintUtils.mPosSDK != null) {

            PrintUtils.mPosSDK.closeDev();
        }
        // The null check, plus clearing the field afterwards, keeps a second closeApp call from
        // unregistering receivers that are already gone, which would throw
        // IllegalArgumentException.
        if (scanBroadcastReceiver != null) {
            instance.unregisterReceiver(receiver);
            instance.unregisterReceiver(scanBroadcastReceiver);
            scanBroadcastReceiver = null;
        }

    }

     /******************************************************************************/
    //通讯状态广播：接收扫码结果
    /******************************************************************************/
    static BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(PosApi.ACTION_POS_COMM_STATUS)) {
                //扫码数据,FLAG 20
                int flag = intent.getIntExtra(PosApi.KEY_CMD_FLAG, -1);
                byte[] buffer = intent.getByteArrayExtra(PosApi.KEY_CMD_DATA_BUFFER);
                switch (flag) {
                    case PosApi.POS_EXPAND_SERIAL3:
                        if (buffer == null) {
                            return;
                        } else {
                            try {
                                // Scan bytes are decoded as GBK; if the charset is unsupported,
                                // the stack trace is printed and nothing is broadcast.
                                String code = new String(buffer, "GBK");

                                Intent i = new Intent();

                                i.putExtra("code", code);
                                // The decoded text is sent as a broadcast with action
                                // com.qs.scancode and extra "code" for the app's listeners to pick
                                // up.
                                i.setAction("com.qs.scancode");
                                instance.sendBroadcast(i);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            return;
                        }

                }
            }
        }
    };
}
