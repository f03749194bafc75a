/*
 * Gathers file helpers: text read and write passed on to the tool library's FileUtils, asset
 * reading, saving images into the DCIM/Camera folder of external storage, and re-encoding images
 * at a chosen quality or reduced size. Both save methods decode into a Bitmap and write it as a
 * JPEG under a random UUID name. They then broadcast a media scan for the new file and return its
 * absolute path, or null if an exception or storage check stops them first. The compress methods
 * write to savePath and return it only when that file exists afterwards, and return the source
 * path otherwise.
 */
package com.telnono.potato.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.UUID;

public class FileUtils {
    public static boolean writeFile(String fileName, String content) {
        return com.telnono.util.tool.FileUtils.writeFile(fileName, content);
    }

    public static String readFile(String fileName) {
        return com.telnono.util.tool.FileUtils.readFile(fileName);
    }


    public static String getFromAssets(Context context, String fileName) {
        try (InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
             BufferedReader bufReader = new BufferedReader(inputReader)) {
            String line = "";
            String Result = "";
            // Lines are joined without their line breaks, so a multi-line asset comes back as a
            // single line; any read error yields an empty string.
            while ((line = bufReader.readLine()) != null)
                Result += line;
            return Result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String saveBase64Img(Context context, String imgData) {
        String filePath = null;
        // A data URL of the form "data:image/png;base64,<payload>" keeps only the segment after
        // the comma, leaving raw Base64 for the decoder.
        if (imgData.contains(",")) {
            imgData = imgData.split(",")[1];
        }
        byte[] decodedBytes = Base64.decode(imgData, Base64.DEFAULT);
        // decodeByteArray returns null for bytes that are not an image; the exception then raised
        // at compress is caught, and the method returns null.
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        String path = Environment.getExternalStorageDirectory() + File.separator  //SD卡目录
                + Environment.DIRECTORY_DCIM + File.separator                      //相册目录
                + "Camera" + File.separator;
        File dir = new File(path);
        if (!dir.exists()) {
            // mkdirs also creates any missing parent folders, unlike the single mkdir used in
            // saveImage.
            dir.mkdirs();
        }

        // Because each file gets a random UUID name, repeated saves do not overwrite one another.
        String imagePath = UUID.randomUUID().toString() + ".jpg";
        File file = new File(dir, imagePath);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            // 通过io流的方式来压缩保存图片
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            filePath = file.getAbsolutePath();
            // 保存图片后发送广播通知更新数据库
            Uri uri = Uri.fromFile(file);
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filePath;
    }

    public static String saveImage(Context context, String picUrl) {
        String filePath = null;
        InputStream inputStream = null;
        try {
            URL url = new URL(picUrl);
            inputStream = url.openStream();
            if (inputStream != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                //首先保存图片
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    if (!Environment.isExternalStorageRemovable()) {
                        String path = Environment.getExternalStorageDirectory() + File.separator  //SD卡目录
                                + Environment.DIRECTORY_DCIM + File.separator                      //相册目录
                                + "Camera" + File.separator;
                        File dir = new File(path);
                        if (!dir.exists()) {
                            dir.mkdir();
                        }

                        String imagePath = UUID.randomUUID().toString() + ".jpg";
                        File file = new File(dir.getAbsolutePath(), imagePath);
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            // 通过io流的方式来压缩保存图片
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                        }
                        filePath = file.getAbsolutePath();
                        // 保存图片后发送广播通知更新数据库
                        Uri uri = Uri.fromFile(file);
                        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return filePath;
    }

    /**
     * 质量压缩
     */
    public static String compressQuality(String path, String savePath, int quality) {
        Bitmap bm = BitmapFactory.decodeFile(path);
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(savePath);
            // The output format follows the source name: a path ending in png, in any case, stays
            // PNG, for which Android ignores quality; everything else becomes JPEG.
            boolean pngFormat = path.toLowerCase().endsWith("png");
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            if (pngFormat) {
                format = Bitmap.CompressFormat.PNG;
            }
            bm.compress(format, quality, stream);
            // The bitmap is recycled after writing to free its pixel memory, since nothing else
            // holds it.
            if (!bm.isRecycled()) {
                bm.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        boolean exist = new File(savePath).exists();

        if (exist) {
            return savePath;
        } else {
            return path;
        }
    }


    public static String compressImg(String path, String savePath) {
        // Limits the decoded size to about 2000 by 2000 pixels and writes at quality 90.
        return compressImg(path, savePath, 2000, 2000, 90);
    }

    public static String compressImg(String path, String savePath, int displayW, int displayH, int quality) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // This first decode only reads the dimensions into opts and allocates no pixels.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        int height = opts.outHeight;
        int width = opts.outWidth;
        int inSampleSize = 1;
        // Worked example: a 4000x3000 image against a 2000x2000 limit gives ratios 2.0 and 1.5,
        // which both round to 2, so inSampleSize 2 decodes about 2000x1500. Images within both
        // limits keep inSampleSize 1.
        if (height > displayH || width > displayW) {
            // 计算出实际宽高和目标宽高的比率
            float widthRatio = (float) width / (float) displayW;
            float heightRatio = (float) height / (float) displayH;
            // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
            // 一定都会大于等于目标的宽和高。
            inSampleSize = Math.round(heightRatio);
            int widthRatioInt = Math.round(widthRatio);
            inSampleSize = Math.min(inSampleSize, widthRatioInt);
        }

        opts.inSampleSize = inSampleSize;
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        OutputStream stream = null;
        try {
            stream = new FileOutputStream(savePath);
            boolean pngFormat = path.toLowerCase().endsWith("png");
            Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
            if (pngFormat) {
                format = Bitmap.CompressFormat.PNG;
            }
            bitmap.compress(format, quality, stream);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        boolean exist = new File(savePath).exists();

        if (exist) {
            return savePath;
        } else {
            return path;
        }
    }
}
