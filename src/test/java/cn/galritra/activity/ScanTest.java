/*
 * Checks the evokeScanCode flow through the Page helper. It covers the camera permission request,
 * the scan screen that opens once permission is granted, and the finishScanCode answer that
 * carries the decoded text with the page's typeSource. The expected strings follow Page's report
 * format for started intents, finishing screens and JavaScript calls.
 */
package cn.galritra.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import cn.galritra.page.Page;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * The data field is itself a JSON string, hence the escaped inner quotes; %d takes the
     * typeSource.
     */
    private static final String EVOKE = "{\"action\":\"evokeScanCode\",\"data\":\"{\\\"typeSource\\\":%d}\"}";
    private static final String ASK = "start Intent { act=" + Page.REQUEST_PERMISSIONS
            + " pkg=org.robolectric.permissioncontroller (has extras) }";
    private static final String SCAN_SCREEN = "start Intent { cmp=cn.galritra/.activity.QRCodeScanActivity (has extras) }";
    private static final String STOPPED = "javascript:webActivityState('{\"state\":\"STOPPED\"}')";
    private static final String STARTED = "javascript:webActivityState('{\"state\":\"STARTED\"}')";
    private static final String FINISHING = "finishing cn.galritra.activity.QRCodeScanActivity";

    @Test
    public void grantedCameraScansAQrCodeForThePage() throws Exception {
        Page page = new Page(line -> { }).attached();
        page.postMessage(String.format(EVOKE, 3));
        // Granting opens the scan screen, and backing out of it before any frame sends no result,
        // only the entry screen's stop and start.
        page.answerPermission("grant");
        page.top().onBackPressed();
        page.tick();
        // The second scan uses the permission already granted, so no second request appears in the
        // expected list.
        page.postMessage(String.format(EVOKE, 5));
        // cameraFrame feeds the scan screen a frame that decodes to this text.
        page.cameraFrame("robot-42");

        assertEquals(List.of(ASK, SCAN_SCREEN, STOPPED, FINISHING, STARTED, SCAN_SCREEN, STOPPED, FINISHING,
                "javascript:finishScanCode('{\"scanResult\":\"robot-42\",\"typeSource\":5}')", STARTED),
                page.reports.subList(2, page.reports.size()));
    }

    @Test
    public void deniedCameraOpensNoScanScreenAndDeniedForGoodOpensSettings() throws Exception {
        Page page = new Page(line -> { }).attached();
        page.postMessage(String.format(EVOKE, 3));
        // After a plain denial the flow stops at the request.
        page.answerPermission("deny");
        assertEquals(List.of(ASK), page.reports.subList(2, page.reports.size()));

        page.postMessage(String.format(EVOKE, 3));
        // When the user denies and chooses never to be asked again, the page is sent to the app's
        // details settings instead of asking.
        page.answerPermission("never");

        assertEquals("start Intent { act=android.settings.APPLICATION_DETAILS_SETTINGS dat=package: }",
                page.reports.get(page.reports.size() - 1));
        // No scan screen is opened in either of the denied cases.
        assertFalse(page.reports.contains(SCAN_SCREEN));
    }
}
