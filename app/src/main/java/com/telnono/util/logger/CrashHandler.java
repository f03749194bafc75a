/*
 * A single shared handler that init installs as the process-wide default for uncaught exceptions,
 * keeping the previous default to chain to. init must run before any crash, because
 * uncaughtException reads the stored context to find the files folder.
 */
package com.telnono.util.logger;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

/**
 * Records each uncaught exception in files/crash/ and in the log, then hands it to the handler
 * that was installed before, which ends the process as usual.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Built eagerly, and the private constructor blocks any other instance.
     */
    private static final CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
        // Skipping when already installed stops a repeated init from saving this handler as its
        // own predecessor, which would make it call itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Logger.Companion.e("CrashHandler", thread.getName() + ": " + ex);
        File folder = new File(mContext.getFilesDir(), "crash");
        folder.mkdirs();
        // Named by the current time in milliseconds, so each crash gets its own file in the form
        // crash-<milliseconds>.log.
        try (PrintWriter writer = new PrintWriter(new FileWriter(new File(folder, "crash-" + System.currentTimeMillis() + ".log")))) {
            writer.println("thread: " + thread.getName());
            ex.printStackTrace(writer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With no previous handler, the crash is only recorded, and nothing here ends the process.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
