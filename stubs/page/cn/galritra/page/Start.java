/*
 * The start: runs the app under Robolectric (the host that stands in for Android) with the page
 * stand-in. Each line on standard input is a call the page makes on auboJsBridge, the method
 * name, a space and its argument, or, after "!", something the device or its user does:
 *   !stop  !start              the entry screen is stopped, then started and resumed again
 *   !wait SECONDS              time passes before the next line
 *   !wifi on|off  !connect SSID IP RSSI  !disconnect  !signal RSSI
 *   !camera grant|deny|never   the answer to Android's permission dialog
 *   !qr TEXT                   the camera of the scan screen sees a QR code of TEXT
 *   !back                      the back key on the screen in front
 *   !navigate URL              the page opens URL, so that it can go back
 *   !download pending|running|paused|successful|failed BYTES TOTAL
 * What the page stand-in reports goes to standard output, the app's log to standard error. End
 * of input ends the run.
 */
package cn.galritra.page;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final List<String> DOWNLOAD_STATES = List.of("pending", "running", "paused", "successful", "failed");

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private Page page;
    private long last;

    @Test
    public void run() throws Exception {
        page = new Page(line -> {
            System.out.println(line);
            System.out.flush();
        });
        Runtime.getRuntime().addShutdownHook(new Thread(page::processEnding));
        page.attached();

        BlockingQueue<Optional<String>> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(Optional.of(line));
                }
            } catch (Exception ignored) {
                // The end of input, either way.
            }
            lines.add(Optional.empty());
        });
        reader.setDaemon(true);
        reader.start();

        last = System.nanoTime();
        while (!page.ended()) {
            Optional<String> line = lines.poll(10, TimeUnit.MILLISECONDS);
            passTime();
            if (line != null && line.isEmpty()) {
                break;
            }
            if (line == null || line.get().isBlank()) {
                continue;
            }
            try {
                if (line.get().startsWith("!")) {
                    device(line.get().substring(1).trim().split("\\s+"));
                } else {
                    String[] call = line.get().trim().split(" ", 2);
                    page.call(call[0], call.length > 1 ? call[1] : null);
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    /** The main thread's clock keeps up with the real one. */
    private void passTime() {
        long now = System.nanoTime();
        page.advance(Duration.ofNanos(now - last));
        last = now;
    }

    /** Does what the device or its user does. */
    private void device(String[] words) throws Exception {
        switch (words[0]) {
            case "stop":
                page.entry.pause().stop();
                break;
            case "start":
                page.entry.restart().resume();
                break;
            case "wait":
                long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(Long.parseLong(words[1]));
                while (System.nanoTime() < end && !page.ended()) {
                    Thread.sleep(10);
                    passTime();
                }
                break;
            case "wifi":
                page.wifi(words[1].equals("on"));
                break;
            case "connect":
                page.connect(words[1], words[2], Integer.parseInt(words[3]));
                break;
            case "disconnect":
                page.connect(null, null, 0);
                break;
            case "signal":
                page.signal(Integer.parseInt(words[1]));
                break;
            case "camera":
                page.answerPermission(words[1]);
                break;
            case "qr":
                page.cameraFrame(words[1]);
                break;
            case "back":
                page.top().onBackPressed();
                page.tick();
                break;
            case "navigate":
                page.navigate(words[1]);
                break;
            case "download":
                // The download manager's status codes are the powers of two, in this order.
                page.download(1 << DOWNLOAD_STATES.indexOf(words[1]), Long.parseLong(words[2]), Long.parseLong(words[3]));
                break;
            default:
                System.out.println("error: no such device input: " + words[0]);
        }
    }
}
