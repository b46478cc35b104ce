/*
 * Keeps an append-only text log for the page. setupLog must run first: it picks the file under the
 * app's files/log directory that print and copyLogFileToRootAuboFolder both use. Each print opens
 * the file in append mode, writes one line with its time and closes it again. Every method is
 * synchronized on the class, so lines from several threads don't interleave. The copy replaces any
 * earlier copy and leaves the source file in place.
 */
package cn.galritra.common.log;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The page's log: lines the page sends with saveLog, each after its time, in a file in the app's
 * own storage that moveLogFileToAUBO copies to the AUBO folder at the root of external storage.
 */
public final class JsLogger {
    private static final String TAG = "JsLogger";
    private static final String LOG_FILE_NAME = "js.log";
    private static final String AUBO_FOLDER = "AUBO";
    private static File logFile;

    private JsLogger() {
    }

    public static synchronized void setupLog(Context context) {
        File dir = new File(context.getFilesDir(), "log");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.e(TAG, "Cannot create " + dir);
        }
        logFile = new File(dir, LOG_FILE_NAME);
    }

    public static synchronized void print(String line) {
        // A formatter is built on each call, and the US locale keeps the digits ASCII so the line
        // format is the same on every device.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (Writer writer = new FileWriter(logFile, true)) {
            writer.write(time + " " + line + "\n");
        } catch (IOException e) {
            Logger.e(TAG, "Cannot write the page log", e);
        }
    }

    public static synchronized void copyLogFileToRootAuboFolder(Context context) {
        File folder = new File(Environment.getExternalStorageDirectory(), AUBO_FOLDER);
        try {
            // This creates AUBO and any missing parents, and it does not fail when the folder
            // already exists.
            Files.createDirectories(folder.toPath());
            Files.copy(logFile.toPath(), new File(folder, LOG_FILE_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Logger.e(TAG, "Cannot copy the page log to " + folder, e);
        }
    }
}
