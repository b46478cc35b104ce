/*
 * Stand-in for the web page, which is not part of this project, and for the device around the
 * app. It runs the app under Robolectric as Android would: the entry screen created, started and
 * resumed, the main thread running posted and delayed work as time passes. The page calls
 * auboJsBridge from a bridge thread of its own and reports each URL the app loads in the page
 * (javascript: calls among them), each activity the app starts, an activity finishing and the
 * process ending. The start (Start) and the tests drive it.
 */
package cn.galritra.page;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Process;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import cn.galritra.AuboApplication;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.common.adapter.ui.webview.SysWebView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWifiInfo;

public class Page {
    public static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final long WAIT_MS = 10_000;

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<PandoraEntryActivity> entry;
    public final SysWebView webView;
    /** Everything reported, in order. */
    public final List<String> reports = new ArrayList<>();
    private final Consumer<String> printer;
    private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor();
    private final ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<Activity> finishReported = new ArrayList<>();
    private final AtomicBoolean ended = new AtomicBoolean();
    private String lastUrl;
    private int reloads;
    private int backs;
    private Intent permissionRequest;

    /** Starts the entry screen; webView is the page's web view. */
    public Page(Consumer<String> printer) {
        this.printer = printer;
        entry = Robolectric.buildActivity(PandoraEntryActivity.class).setup();
        screens.add(entry);
        webView = find(entry.get().findViewById(android.R.id.content), SysWebView.class);
    }

    /** Waits until the app has added auboJsBridge to the page. */
    public Page attached() {
        waitFor(() -> bridge() != null);
        return this;
    }

    public Object bridge() {
        return webView == null ? null : shadowOf(webView).getJavascriptInterface(AuboApplication.JS_OBJECT);
    }

    /** The page calls auboJsBridge.method(argument) from its bridge thread; argument may be null. */
    public void call(String method, String argument) throws Exception {
        Object bridge = bridge();
        Method target = null;
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(JavascriptInterface.class)
                    && m.getParameterCount() == (argument == null ? 0 : 1)) {
                target = m;
            }
        }
        if (target == null) {
            throw new IllegalArgumentException("auboJsBridge has no " + method);
        }
        Method found = target;
        try {
            bridgeThread.submit(() -> argument == null ? found.invoke(bridge) : found.invoke(bridge, argument)).get();
        } catch (ExecutionException e) {
            throw (Exception) e.getCause().getCause();
        } finally {
            tick();
        }
    }

    public void postMessage(String json) throws Exception {
        call("postMessage", json);
    }

    /** Runs the main-thread work that is due, one task at a time, reporting what each did. */
    public void tick() {
        report();
        while (!mainLooper.isIdle()) {
            mainLooper.runOneTask();
            report();
        }
    }

    /** Lets time pass on the main thread's clock. */
    public void advance(Duration duration) {
        ShadowSystemClock.advanceBy(duration);
        tick();
    }

    /** Runs due work until the condition holds, for background threads to finish theirs. */
    public void waitFor(BooleanSupplier condition) {
        waitFor(condition, this::tick);
    }

    public static void waitFor(BooleanSupplier condition, Runnable step) {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out");
            }
            step.run();
            Thread.yield();
        }
    }

    public boolean ended() {
        return ended.get();
    }

    private void print(String line) {
        synchronized (reports) {
            reports.add(line);
        }
        printer.accept(line);
    }

    private void report() {
        if (webView != null) {
            ShadowWebView page = shadowOf(webView);
            String url = page.getLastLoadedUrl();
            // Each load is a new string, so two equal calls in a row are two reports.
            if (url != null && url != lastUrl) {
                lastUrl = url;
                print(url);
            }
            for (; reloads < page.getReloadInvocations(); reloads++) {
                print("page reloaded");
            }
            for (; backs < page.getGoBackInvocations(); backs++) {
                print("page went back");
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            print("start " + intent);
            if (REQUEST_PERMISSIONS.equals(intent.getAction())) {
                permissionRequest = intent;
            } else if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                open(intent);
            }
        }
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (reportFinishing(screen.get())) {
                screen.pause().stop().destroy();
                screens.remove(screen);
                if (screen != entry && screens.contains(entry)) {
                    entry.restart().resume();
                }
            }
        }
        if (ShadowProcess.wasKilled(Process.myPid())) {
            processEnding();
        }
    }

    /** Reported once, when the process is killed or the JVM exits. */
    public void processEnding() {
        if (ended.compareAndSet(false, true)) {
            screens.forEach(screen -> reportFinishing(screen.get()));
            print("process ending");
        }
    }

    /** Reports an activity that has begun to finish, once; true if it was reported now. */
    private boolean reportFinishing(Activity activity) {
        if (!activity.isFinishing() || finishReported.contains(activity)) {
            return false;
        }
        finishReported.add(activity);
        print("finishing " + activity.getClass().getName());
        return true;
    }

    /** An activity of the app comes in front of the entry screen; its surfaces are created. */
    private void open(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        entry.pause();
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        entry.stop();
        screens.add(screen);
        SurfaceView surface = find(screen.get().findViewById(android.R.id.content), SurfaceView.class);
        if (surface != null) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
    }

    public Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /** The person answers Android's permission dialog: grant, deny, or never (deny, don't ask again). */
    public void answerPermission(String answer) {
        String[] names = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            if (answer.equals("grant")) {
                shadowOf(app).grantPermissions(names[i]);
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], answer.equals("deny"));
            }
        }
        Intent result = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(entry.get()).receiveResult(permissionRequest, Activity.RESULT_OK, result);
        permissionRequest = null;
        tick();
    }

    /** The camera of the top screen takes a frame showing a QR code of the text. */
    public void cameraFrame(String text) throws Exception {
        Field field = top().getClass().getDeclaredField("camera");
        field.setAccessible(true);
        android.hardware.Camera camera = (android.hardware.Camera) field.get(top());
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
        // NV21: the luminance plane, then the chroma plane at half resolution, grey.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0x80);
        for (int i = 0; i < size.width * size.height; i++) {
            frame[i] = code.get(i % size.width, i / size.width) ? (byte) 16 : (byte) 235;
        }
        shadowOf(camera).invokePreviewCallback(frame);
        tick();
    }

    /** The page opens url, so that it can go back. */
    public void navigate(String url) {
        ShadowWebView page = shadowOf(webView);
        if (!webView.canGoBack()) {
            page.pushEntryToHistory(PandoraEntryActivity.PAGE_URL);
        }
        page.pushEntryToHistory(url);
        webView.loadUrl(url);
        tick();
    }

    /** Android turns Wi-Fi on or off. */
    public void wifi(boolean on) {
        wifiManager().setWifiEnabled(on);
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
                on ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
        tick();
    }

    /** Android joins the network ssid with this IPv4 address and signal, or leaves it (ssid null). */
    public void connect(String ssid, String ip, int rssi) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
            shadowOf(info).setRssi(rssi);
        }
        shadowOf(wifiManager()).setConnectionInfo(info);
        NetworkInfo.State state = ssid != null ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo network = ShadowNetworkInfo.newInstance(ssid != null ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, 1, 0, true, state);
        app.sendStickyBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
        tick();
    }

    /** The connected network's signal changes. */
    public void signal(int rssi) {
        shadowOf(wifiManager().getConnectionInfo()).setRssi(rssi);
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, rssi));
        tick();
    }

    private WifiManager wifiManager() {
        return (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
    }

    /** Android's download manager updates its newest record and tells its observers. */
    public void download(int status, long bytes, long total) {
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Application.DOWNLOAD_SERVICE));
        DownloadManager.Request request = null;
        for (long id = 0; id < 1000; id++) {
            request = downloads.getRequest(id) != null ? downloads.getRequest(id) : request;
        }
        ShadowDownloadManager.ShadowRequest record = shadowOf(request);
        record.setStatus(status);
        record.setBytesSoFar(bytes);
        record.setTotalSize(total);
        app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
        tick();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
