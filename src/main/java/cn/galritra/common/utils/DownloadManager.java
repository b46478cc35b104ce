package cn.galritra.common.utils;

import android.content.Context;

import cn.galritra.util.SystemDownloader;

import java.io.File;
import java.io.IOException;

/**
 * Downloads for the page, through the system download manager ({@link SystemDownloader}), to
 * Download/&lt;path&gt;/&lt;outputName&gt; in external storage.
 */
public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();

    public static DownloadManager get() {
        return INSTANCE;
    }

    public interface OnDownloadListener {
        void onStart(long total, String timestamp);

        void onDownloading(int progress, long download, long total, String timestamp);

        void onDownloadSuccess(long download, long total, String timestamp, String filePath);

        void onDownloadFailed(String timestamp, Throwable e);
    }

    /**
     * The system download manager fetches url with GET and no body, so tag, params and
     * httpMethod are not used; timestamp comes back with each callback.
     */
    public long downloadToExternalStorage(Context context, String url, String tag, String params, String timestamp,
                                          String httpMethod, String path, String outputName,
                                          OnDownloadListener listener) {
        // The total the system reported last, for the success when the file cannot be measured.
        long[] lastTotal = new long[1];
        return new SystemDownloader(context.getApplicationContext()).start(url, outputName, path,
                (downloaded, total) -> {
                    lastTotal[0] = total;
                    int percent = total > 0 ? (int) (downloaded * 100 / total) : 0;
                    listener.onDownloading(percent, downloaded, total, timestamp);
                },
                filePath -> {
                    File file = new File(filePath);
                    long size = file.isFile() ? file.length() : lastTotal[0];
                    listener.onDownloadSuccess(size, size, timestamp, filePath);
                },
                reason -> listener.onDownloadFailed(timestamp,
                        new IOException(SystemDownloader.Companion.describeReason(reason))),
                total -> {
                    lastTotal[0] = total;
                    listener.onStart(total, timestamp);
                });
    }
}
