/*
 * Stand-in for a robot on the network: sends the robot's UDP announcement, one JSON datagram,
 * every second, as the app's DeviceManager reads it. JDK only; run it on its own, beside the
 * start:
 *   java stubs/robot/Robot.java name=R1 id=1 [runStatus=0] [interfaceVersion=1.0] [serverId=S1]
 *        [status=0] [from=127.0.0.2] [host=127.0.0.1] [port=9877]
 * from is the local address it sends from (127.0.0.2 gives a second robot on this machine);
 * host and port default to this machine's loopback and DeviceManager's port.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class Robot {
    public static void main(String[] args) throws Exception {
        Map<String, String> settings = new HashMap<>(Map.of("runStatus", "0", "interfaceVersion", "1.0", "serverId", "S1",
                "status", "0", "from", "127.0.0.1", "host", "127.0.0.1", "port", "9877"));
        for (String arg : args) {
            String[] pair = arg.split("=", 2);
            settings.put(pair[0], pair[1]);
        }
        String json = String.format("{\"serverId\":\"%s\",\"commonInfo\":{\"name\":\"%s\",\"id\":\"%s\",\"runStatus\":%s,"
                        + "\"interfaceVersion\":\"%s\",\"status\":%s}}", settings.get("serverId"), settings.get("name"), settings.get("id"),
                Integer.parseInt(settings.get("runStatus")), settings.get("interfaceVersion"), Integer.parseInt(settings.get("status")));
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        InetSocketAddress to = new InetSocketAddress(settings.get("host"), Integer.parseInt(settings.get("port")));
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(settings.get("from")), 0))) {
            System.out.println("Announcing " + json + " from " + settings.get("from") + " to " + to);
            while (true) {
                socket.send(new DatagramPacket(data, data.length, to));
                Thread.sleep(1000);
            }
        }
    }
}
