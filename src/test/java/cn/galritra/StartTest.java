/*
 * Starts the page's Start entry point in a separate JVM on the test classpath, sends it an exitAPP
 * message on standard input and checks what it prints. The child's standard output goes to a temp
 * file and its standard error is discarded, so only the lines Start prints are compared.
 */
package cn.galritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** exitAPP ends the JVM, so it is seen in the start, run in a process of its own. */
public class StartTest {

    @Test
    public void exitAppFinishesTheScreenAndEndsTheProcess() throws Exception {
        File output = File.createTempFile("start", ".out");
        Process start = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Drobolectric.usePreinstrumentedJars=false", "-cp", System.getProperty("java.class.path"),
                "cn.galritra.page.Start")
                .redirectOutput(output)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start();
        // Standard input stays open: only exitAPP ends this run.
        OutputStream page = start.getOutputStream();
        // Start reads one command per line: the word postMessage, then the JSON message.
        page.write("postMessage {\"action\":\"exitAPP\"}\n".getBytes(StandardCharsets.UTF_8));
        page.flush();

        // The long timeout leaves room for the child's own Robolectric startup.
        assertTrue(start.waitFor(3, TimeUnit.MINUTES));
        List<String> lines = Files.readAllLines(output.toPath());
        // Exit code 0 shows the process ended itself normally after finishing the screen.
        assertEquals(0, start.exitValue());
        assertTrue(lines.toString(), lines.contains("page reloaded"));
        // The screen must finish before the process ends, and these must be the last two lines
        // printed.
        assertEquals(List.of("finishing io.dcloud.PandoraEntryActivity", "process ending"),
                lines.subList(lines.size() - 2, lines.size()));
    }
}
