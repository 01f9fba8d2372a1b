/*
 * Process-wide crash catcher. init installs the singleton as the default uncaught-exception
 * handler and remembers the previous one. uncaughtException saves the stack trace as a
 * CarshReportEntity in the app's files directory, then passes the exception on. deSerialization
 * returns that report once and deletes the file; it returns null until init has run.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 崩溃捕获：未捕获的异常保存为 CarshReportEntity，再交给原来的处理器
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String CRASH_FILE = "bm_crash_report.ser";

    private static MyCrashHandler instance;

    private int gameId;

    private Context context;

    private Thread.UncaughtExceptionHandler defaultHandler;

    private MyCrashHandler() {
    }

    /**
     * The latest gameId wins, even on an existing instance, so a crash is saved under whichever id
     * was passed last.
     */
    public static synchronized MyCrashHandler getInstance(int gameId) {
        if (instance == null) {
            instance = new MyCrashHandler();
        }
        instance.gameId = gameId;
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping this when the handler is already installed stops a repeated init from storing
        // itself as defaultHandler, which would make uncaughtException call itself.
        if (current != this) {
            defaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter log = new StringWriter();
        ex.printStackTrace(new PrintWriter(log));
        // Any earlier report file is overwritten, so only the newest crash is kept. A write
        // failure is only printed, so the previous handler still runs.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(crashFile()))) {
            out.writeObject(new CarshReportEntity(gameId, log.toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * 读取保存的崩溃日志并删除，没有时返回 null
     */
    public CarshReportEntity deSerialization() throws IOException, ClassNotFoundException {
        if (context == null || !crashFile().exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(crashFile()))) {
            return (CarshReportEntity) in.readObject();
        } finally {
            // Deleting in finally removes the file even when reading or the cast fails, so a bad
            // file is not read again.
            crashFile().delete();
        }
    }

    private File crashFile() {
        return new File(context.getFilesDir(), CRASH_FILE);
    }
}
