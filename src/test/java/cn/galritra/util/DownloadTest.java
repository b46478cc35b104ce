/*
 * Checks download reporting in two ways. The first test drives the page's downloadFile through
 * Robolectric's download manager and expects statuses 1 to 4 in order. The other tests run
 * SystemDownloader against Downloads, a one-record download manager supplied through a
 * ContextWrapper. They let the main looper's clock run forward to check the 30-second network
 * wait, the 5-second missing-record limit, failure reasons and cancelling.
 */
package cn.galritra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;

import cn.galritra.page.Page;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Every enqueue returns this id, so the tests compare removed ids against it.
     */
    private static final long ID = 7;

    @Test
    public void downloadFileReportsStartProgressSuccessAndFailure() throws Exception {
        Page page = new Page(line -> { }).attached();
        String download = "{\"action\":\"downloadFile\",\"data\":\"{\\\"url\\\":\\\"http://localhost/a.bin\\\","
                + "\\\"timestamp\\\":\\\"T\\\",\\\"httpMethod\\\":\\\"GET\\\",\\\"path\\\":\\\"sub\\\",\\\"outputName\\\":\\\"a.bin\\\"}\"}";
        // The first two reports are skipped by subList below, so the list starts with this
        // download's first report.
        page.postMessage(download);
        // A running record at 300 of 1000 bytes is expected as status 2, total 1000, download 300.
        page.download(android.app.DownloadManager.STATUS_RUNNING, 300, 1000);
        page.download(android.app.DownloadManager.STATUS_SUCCESSFUL, 1000, 1000);
        // The second download becomes the newest request, which Page.download picks among ids 0 to
        // 999, so the failure below applies to it. It is expected as status 4 with both counts 0.
        page.postMessage(download);
        page.download(android.app.DownloadManager.STATUS_FAILED, 0, 1000);

        String call = "javascript:downloadFile('{\"status\":%d,\"total\":%d,\"download\":%d,\"timestamp\":\"T\"}')";
        assertEquals(List.of(String.format(call, 1, 1000, 0), String.format(call, 2, 1000, 300),
                String.format(call, 3, 1000, 1000), String.format(call, 4, 0, 0)),
                page.reports.subList(2, page.reports.size()));
    }

    /** Android's download manager with one record whose state the test sets. */
    static class Downloads extends android.app.DownloadManager {
        int status;
        int reason;
        /**
         * When false, query returns an empty cursor, as if the manager had no such record.
         */
        boolean present = true;
        final List<Long> removed = new ArrayList<>();

        Downloads(Context context) {
            super(context);
        }

        @Override
        public long enqueue(Request request) {
            return ID;
        }

        @Override
        public Cursor query(Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[] {COLUMN_BYTES_DOWNLOADED_SO_FAR, COLUMN_TOTAL_SIZE_BYTES,
                    COLUMN_STATUS, COLUMN_REASON, COLUMN_LOCAL_URI});
            if (present) {
                // The row holds 10 of 100 bytes, the test's status and reason, and no local URI.
                cursor.addRow(new Object[] {10L, 100L, status, reason, null});
            }
            return cursor;
        }

        @Override
        public int remove(long... ids) {
            for (long id : ids) {
                removed.add(id);
            }
            // After removal, later queries find no record.
            present = false;
            return ids.length;
        }
    }

    private final Downloads downloads = new Downloads(RuntimeEnvironment.getApplication());
    private final List<String> events = new ArrayList<>();
    /**
     * Only the download service is replaced, so SystemDownloader talks to the fake while every
     * other service comes from the application.
     */
    private final SystemDownloader downloader = new SystemDownloader(new ContextWrapper(RuntimeEnvironment.getApplication()) {
        @Override
        public Object getSystemService(String name) {
            return DOWNLOAD_SERVICE.equals(name) ? downloads : super.getSystemService(name);
        }
    });

    /**
     * Each callback appends its event name, so a test can check the order of what was reported.
     * The id that start returns is given back to the caller.
     */
    private long start() {
        return downloader.start("http://localhost/a.bin", "a.bin", "sub",
                (bytes, total) -> events.add("progress"), path -> events.add("success"),
                reason -> events.add("failed " + reason), total -> events.add("started"));
    }

    /**
     * Advances the main looper's clock, running every delayed check that falls due in that span.
     */
    private static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void waitingThirtySecondsForANetworkFailsAndRemovesTheRecord() {
        downloads.status = android.app.DownloadManager.STATUS_PAUSED;
        downloads.reason = android.app.DownloadManager.PAUSED_WAITING_FOR_NETWORK;
        start();
        pass(29);
        assertTrue(events.toString(), downloads.removed.isEmpty());
        // At 31 seconds the 30-second limit has passed, so the download fails with the
        // network-wait error and its record is removed.
        pass(2);

        assertEquals("failed " + SystemDownloader.ERROR_NETWORK_WAIT_TIMEOUT, events.get(events.size() - 1));
        assertEquals(List.of(ID), downloads.removed);
    }

    @Test
    public void recordMissingForFiveSecondsFails() {
        downloads.present = false;
        start();
        pass(4);
        assertTrue(events.isEmpty());
        // At 6 seconds the record has been missing past the 5-second limit, and that failure is
        // the only event.
        pass(2);

        assertEquals(List.of("failed " + SystemDownloader.ERROR_DOWNLOAD_RECORD_MISSING), events);
    }

    @Test
    public void failedRecordPassesItsReasonOnAndIsKept() {
        downloads.status = android.app.DownloadManager.STATUS_FAILED;
        downloads.reason = android.app.DownloadManager.ERROR_INSUFFICIENT_SPACE;
        start();
        pass(3);

        // No started or progress event comes before the failure, and the manager's own reason is
        // passed on.
        assertEquals(List.of("failed " + android.app.DownloadManager.ERROR_INSUFFICIENT_SPACE), events);
        assertTrue(downloads.removed.isEmpty());
    }

    @Test
    public void cancelRemovesTheRecordAndStopsTheCallbacks() {
        downloads.status = android.app.DownloadManager.STATUS_RUNNING;
        long id = start();
        pass(1);
        List<String> before = new ArrayList<>(events);
        downloader.cancel(id);
        pass(1);

        assertEquals(List.of(ID), downloads.removed);
        // The record is made present again, so any check still scheduled would find it and report.
        // The unchanged events after ten more seconds show the checks have stopped.
        downloads.present = true;
        pass(10);
        assertEquals(before, events);
    }
}
