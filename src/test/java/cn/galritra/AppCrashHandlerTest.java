/*
 * Checks under Robolectric that AppCrashHandler turns an uncaught exception, whether thrown by a
 * thread or reported to RxJava's error hook, into one error log. That log holds the stack trace,
 * the app version and the device facts, and then the process is killed. The first test also checks
 * that the throwable is handed on to the handler that was installed before.
 */
package cn.galritra;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import rx.plugins.RxJavaHooks;

@RunWith(RobolectricTestRunner.class)
public class AppCrashHandlerTest {

    private static String log() {
        return ShadowLog.getLogs().stream().map(item -> item.tag + " " + item.msg).collect(Collectors.joining("\n"));
    }

    private static void assertCrashLogged(String message) {
        String log = log();
        // The stack trace is in the log text, so the message must be followed by a tab-indented
        // frame.
        assertTrue(log, log.contains("java.lang.IllegalStateException: " + message + "\n\tat "));
        assertTrue(log, log.contains("\"version\":\"1.0.0\""));
        assertTrue(log, log.contains("\"deviceInfo\":{\"manufacturer\":\"" + Build.MANUFACTURER + "\",\"model\":\"" + Build.MODEL));
        // Robolectric's shadow records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void uncaughtExceptionIsLoggedEndsTheProcessAndReachesTheEarlierHandler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<Throwable> earlier = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> earlier.add(throwable));
        // The crash handler is built while the collecting lambda is the default handler, so that
        // lambda is the earlier handler it must pass the crash to.
        Thread.setDefaultUncaughtExceptionHandler(new AppCrashHandler(app));
        IllegalStateException crash = new IllegalStateException("worker failed");

        Thread worker = new Thread(() -> {
            throw crash;
        });
        worker.start();
        // join waits until the thread's uncaught handler has run, so the log is complete before
        // the asserts.
        worker.join();

        assertCrashLogged("worker failed");
        assertSame(crash, earlier.get(0));
    }

    @Test
    public void rxJavaErrorIsLoggedAndEndsTheProcess() {
        // Nothing in this test installs a handler, so the hook must already be set once the
        // application has started.
        RxJavaHooks.onError(new IllegalStateException("stream failed"));

        assertCrashLogged("stream failed");
    }
}
