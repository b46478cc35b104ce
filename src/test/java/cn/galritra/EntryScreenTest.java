/*
 * Drives the entry screen under Robolectric through the Page helper and checks the JavaScript
 * bridge: when it is attached, what the page hears about lifecycle, back and close, and the limit
 * on call rate. Page records each load, reload, JavaScript call and screen change in its reports
 * list, so most checks compare that list. The first two entries are the page URL and the reload
 * that attaching causes, which is why later tests skip them.
 */
package cn.galritra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import cn.galritra.page.Page;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.common.adapter.ui.webview.SysWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EntryScreenTest {

    @Test
    public void bridgeIsAttachedOnResumeAndAnswersThePage() throws Exception {
        // attached() builds and resumes the entry screen, so the bridge is in place before any
        // message is posted.
        Page page = new Page(line -> { }).attached();
        assertTrue(page.webView.getSettings().getJavaScriptEnabled());
        assertTrue((page.entry.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // The answer is checked right after posting, with no looper run in between.
        page.postMessage("{\"action\":\"sourceInfo\"}");

        assertEquals(List.of(PandoraEntryActivity.PAGE_URL, "page reloaded",
                "javascript:sourceInfo('{\"source\":\"webview\"}')"), page.reports);
    }

    @Test
    public void bridgeIsAttachedWhenTheWebViewComesAfterTheSearch() throws Exception {
        ActivityController<PandoraEntryActivity> entry = Robolectric.buildActivity(PandoraEntryActivity.class).create();
        ViewGroup content = entry.get().findViewById(android.R.id.content);
        // The web view is the first child of the content view; removing it before start leaves the
        // search for it with nothing to find.
        SysWebView webView = (SysWebView) content.getChildAt(0);
        content.removeView(webView);
        entry.start().resume().visible();
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // The application's private field is read by reflection, and a non-null value shows the
        // application is waiting for the web view to appear.
        Field listener = AuboApplication.class.getDeclaredField("onLayoutChangeListener");
        listener.setAccessible(true);
        Page.waitFor(() -> listenerOf(listener) != null, mainLooper::idle);
        // While the web view is out of the tree, no JavaScript interface has been added to it.
        assertNull(shadowOf(webView).getJavascriptInterface(AuboApplication.JS_OBJECT));

        content.addView(webView);
        // Each round forces a layout pass, so the waiting listener runs and can find the web view
        // that was added back.
        Page.waitFor(() -> shadowOf(webView).getJavascriptInterface(AuboApplication.JS_OBJECT) != null, () -> {
            content.requestLayout();
            mainLooper.idle();
        });

        // Exactly one reload shows the bridge was attached once, not on every layout pass.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    private static Object listenerOf(Field field) {
        try {
            return field.get(org.robolectric.RuntimeEnvironment.getApplication());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pageHearsTheScreenStopStartAndResume() throws Exception {
        Page page = new Page(line -> { }).attached();
        // The page registers pageResumed to be called by name when the screen resumes.
        page.call("registerActivityResumeCallback", "pageResumed");

        // Pausing and stopping, then restarting and resuming, stands for leaving the screen and
        // coming back to it.
        page.entry.pause().stop();
        page.entry.restart().resume();
        // tick runs pending work, so the resume callback, which follows the STARTED message, is
        // delivered.
        page.tick();

        assertEquals(List.of("javascript:webActivityState('{\"state\":\"STOPPED\"}')",
                "javascript:webActivityState('{\"state\":\"STARTED\"}')", "javascript:pageResumed()"),
                page.reports.subList(2, page.reports.size()));
    }

    @Test
    public void fiftiethCallWithinAWindowThrowsAndTheCountStartsAgain() throws Exception {
        // The interface object is cast to AuboBridge to reach its counting evaluateJavascript.
        AuboBridge bridge = (AuboBridge) new Page(line -> { }).attached().bridge();
        for (int window = 0; window < 2; window++) {
            // Sleeping one full interval starts a fresh counting window for each round.
            Thread.sleep(AuboBridge.INTERVAL_UPDATE_TIMESTAMP);
            // Starting at 1 lets MAX_CALL_COUNT - 1 calls pass, so the next call is the one that
            // must throw; the second round shows the count was reset.
            for (int call = 1; call < AuboBridge.MAX_CALL_COUNT; call++) {
                bridge.evaluateJavascript("ping", null);
            }
            assertThrows(RuntimeException.class, () -> bridge.evaluateJavascript("ping", null));
        }
    }

    @Test
    public void backOnlyWhenThePageCanAndCloseFinishesTheScreen() throws Exception {
        Page page = new Page(line -> { }).attached();
        // With nothing in the history, back must not go back.
        page.call("onBackPressed", null);
        assertFalse(page.reports.contains("page went back"));

        // Navigating gives the web view one history entry to return to.
        page.navigate("https://example.invalid/next");
        page.call("onBackPressed", null);
        page.call("closeWebviewByJs", null);

        // Closing finishes the entry screen, which then reports STOPPED to the page.
        assertEquals(List.of("https://example.invalid/next", "page went back", "finishing io.dcloud.PandoraEntryActivity",
                "javascript:webActivityState('{\"state\":\"STOPPED\"}')"), page.reports.subList(2, page.reports.size()));
    }

    @Test
    public void backFromTheBridgeThreadUsesTheWebViewOnTheMainThread() throws Exception {
        List<Boolean> onMainThread = new ArrayList<>();
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The overrides record which thread each WebView method is called on.
        WebView webView = new WebView(activity) {
            @Override
            public boolean canGoBack() {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
                return true;
            }

            @Override
            public void goBack() {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }
        };
        activity.setContentView(webView);
        // The bridge method runs on a plain thread, as JavaScript interface calls do, so it must
        // post its WebView work to the main looper.
        Thread bridgeThread = new Thread(new AuboBridge(webView, activity)::onBackPressed);
        bridgeThread.start();
        bridgeThread.join();
        // This runs the posted work; both recorded calls must then have happened on the main
        // thread.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(true, true), onMainThread);
    }
}
