/*
 * Checks that robots announced over UDP reach the page. Datagrams are sent from chosen loopback
 * addresses to DeviceManager's port until the device list is no longer empty. The page then posts
 * getDeviceListByUDP, and the last URL it reports must be the javascript call listing only R1.
 */
package cn.galritra.connect;

import static org.junit.Assert.assertEquals;

import cn.galritra.page.Page;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    /**
     * The socket is bound to `from` with a free port, so that address becomes the datagram's
     * source. The expected report shows it as the robot's ip.
     */
    private static void send(String from, String text) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(from), 0))) {
            socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), DeviceManager.UDP_PORT));
        }
    }

    @Test
    public void pageGetsTheRobotsHeardAndUnreadableDatagramsAreSkipped() throws Exception {
        Page page = new Page(line -> { }).attached();
        DeviceManager.INSTANCE.getDeviceWithIPs();
        // All three datagrams are sent again on every step, so a datagram sent before the listener
        // is ready is not the only chance.
        page.waitFor(() -> {
            try {
                send("127.0.0.3", "not json");
                send("127.0.0.4", "{\"serverId\":\"S9\"}");
                send("127.0.0.1", "{\"serverId\":\"S1\",\"commonInfo\":{\"name\":\"R1\",\"id\":\"1\",\"runStatus\":2,"
                        + "\"interfaceVersion\":\"1.0\",\"status\":3}}");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return !DeviceManager.INSTANCE.getDeviceWithIPs().isEmpty();
        });

        page.postMessage("{\"action\":\"getDeviceListByUDP\"}");

        // The list holds R1 alone, so neither "not json" nor the datagram without commonInfo added
        // an entry. Its ip comes from the sender and reqMiss starts at 0.
        assertEquals("javascript:getDeviceListByUDP('[{\"name\":\"R1\",\"id\":\"1\",\"ip\":\"127.0.0.1\",\"reqMiss\":0,"
                + "\"runStatus\":2,\"interfaceVersion\":\"1.0\",\"serverId\":\"S1\",\"status\":3}]')",
                page.reports.get(page.reports.size() - 1));
    }
}
