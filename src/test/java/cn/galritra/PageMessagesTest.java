/*
 * Posts page messages through the Page helper and checks their effects. saveLog lines must land in
 * the log file, and moveLogFileToAUBO must copy them under AUBO. Network queries must be answered
 * from the emulated Wi-Fi state. Wi-Fi broadcasts must be forwarded to the page only once ten
 * seconds have passed after resume.
 */
package cn.galritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import cn.galritra.page.Page;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageMessagesTest {

    @After
    public void unregisterWifi() {
        // WifiStateManager is a process-wide object, so its registration and listener are cleared
        // after each test to keep the tests apart.
        WifiStateManager.INSTANCE.removeWifiStateReceiver();
    }

    private static String last(Page page) {
        return page.reports.get(page.reports.size() - 1);
    }

    @Test
    public void pageLogLinesLandInOrderWithTimesAndMoveToAubo() throws Exception {
        Page page = new Page(line -> { }).attached();
        page.postMessage("{\"action\":\"saveLog\",\"data\":\"first\"}");
        page.postMessage("{\"action\":\"saveLog\",\"data\":\"second\"}");
        page.postMessage("{\"action\":\"moveLogFileToAUBO\"}");

        List<String> lines = Files.readAllLines(new File(page.app.getFilesDir(), "log/js.log").toPath());
        assertEquals(2, lines.size());
        // The first line must be a millisecond timestamp, then a space, then the text.
        assertTrue(lines.get(0), lines.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} first"));
        assertTrue(lines.get(1), lines.get(1).endsWith(" second"));
        File moved = new File(Environment.getExternalStorageDirectory(), "AUBO/js.log");
        // The copy must match the source file line for line.
        assertEquals(lines, Files.readAllLines(moved.toPath()));
    }

    @Test
    public void networkMessagesAnswerWithWhatAndroidReports() throws Exception {
        Page page = new Page(line -> { }).attached();
        // connect emulates a joined network with this SSID, IP address and RSSI.
        page.connect("Lab", "10.1.2.3", -60);

        page.postMessage("{\"action\":\"getNetworkIP\"}");
        assertEquals("javascript:getNetworkIP('{\"wifiIP\":\"10.1.2.3\"}')", last(page));
        page.postMessage("{\"action\":\"getWifiInfo\"}");
        // The SSID keeps the quotes Android puts around it, escaped once for JSON and again inside
        // the JavaScript string; an RSSI of -60 maps to level 4.
        assertEquals("javascript:getWifiInfo('{\"ssid\":\"\\\\\"Lab\\\\\"\",\"level\":4,\"ip\":\"10.1.2.3\"}')", last(page));
        page.postMessage("{\"action\":\"goToWifiSetting\"}");
        assertEquals("start Intent { act=android.settings.WIFI_SETTINGS }", last(page));
    }

    @Test
    public void wifiChangesReachThePageFromTenSecondsAfterResume() throws Exception {
        Page page = new Page(line -> { }).attached();
        // A change right after resume does not reach the page, so the list still holds only the
        // two entries from attaching.
        page.wifi(false);
        assertEquals(2, page.reports.size());
        // Moving the clock on ten seconds turns forwarding on.
        page.advance(Duration.ofSeconds(10));
        int before = page.reports.size();

        page.wifi(true);
        page.connect("Lab", "10.1.2.3", -90);
        page.signal(-50);
        // A later registration adds no second receiver.
        WifiStateManager.INSTANCE.init(page.app);
        // A single wifiOpenState('false') at the end shows the message was delivered once, so the
        // second init registered no extra receiver.
        page.wifi(false);

        assertEquals(List.of("javascript:wifiOpenState('true')", "javascript:wifiConnectState('1')",
                "javascript:wifiSignalStrength('4')", "javascript:wifiOpenState('false')"),
                page.reports.subList(before, page.reports.size()));
    }
}
