/*
 * Exposes a JavaScript bridge to pages in a WebView. The page sends JSON messages through
 * postMessage, which reads the action field and hands the message to a logging, network, Wi-Fi,
 * download, camera-scan or UDP device-list handler. Replies go back through evaluateJavascript,
 * which builds a javascript: URL that calls a page function named after the action, passes a JSON
 * string argument, and loads the URL on the WebView's thread. Every outgoing call first passes a
 * frequency check, which keeps its counter and window timestamp across threads. The host activity
 * calls onActivityResume on resume and recycle on teardown; after recycle, no script is loaded.
 */
package cn.galritra;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;

import cn.galritra.activity.QRCodeScanActivity;
import cn.galritra.common.log.JsLogger;
import cn.galritra.common.log.Logger;
import cn.galritra.common.utils.DownloadManager;
import cn.galritra.common.utils.NetUtil;
import cn.galritra.connect.DeviceManager;
import cn.galritra.connect.UDPBroadcastData;
import cn.galritra.model.AuboBridgeData.DeviceInfoByUDP;
import cn.galritra.model.AuboBridgeData.DownloadInfo;
import cn.galritra.model.AuboBridgeData.DownloadStatus;
import cn.galritra.model.AuboBridgeData.EvokeScanCode;
import cn.galritra.model.AuboBridgeData.JSPostData;
import cn.galritra.model.AuboBridgeData.NetworkIP;
import cn.galritra.model.AuboBridgeData.SourceChannelInfo;
import cn.galritra.utils.GsonUtil;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Pair;

public class AuboBridge {
    /**
     * Calls allowed in one window. The call that raises the count to this value throws, so at most
     * 49 calls succeed per window.
     */
    public static final int MAX_CALL_COUNT = 50;
    //JS桥调用计数周期， 单位毫秒
    public final static int INTERVAL_UPDATE_TIMESTAMP = 100;
    private static final String TAG = "AuboBridge";
    /**
     * Name of a page function that is called with no argument on each resume; it is null until the
     * page registers one.
     */
    private String activityResumeCallback;
    /**
     * Calls counted in the current window; the first call of a new window resets it to 1.
     */
    private final AtomicInteger jsBridgeCallCounter = new AtomicInteger(0);
    /**
     * Start of the current counting window. It is set at construction, so the first window begins
     * when the bridge is built.
     */
    private long timestamp = System.currentTimeMillis();
    /**
     * The most recently parsed message; each postMessage call overwrites it.
     */
    public JSPostData jsPostData;
    protected Activity context;
    /**
     * Reused buffer for the UDP device reply; each request clears and refills it.
     */
    List<DeviceInfoByUDP> endDevices = new ArrayList<>();
    private WebView webView;

    public AuboBridge(WebView webView, Activity context) {
        this.webView = webView;
        this.context = context;
    }

    /**
     * Calls the page function with no argument, so the function name fn becomes javascript:fn().
     */
    void evaluateJavascript(String functionName) {
        evaluateJavascript(functionName, null);
    }

    public void evaluateJavascript(String functionName, String content) {
        // This runs before the null check, so it counts and can throw even after the WebView is
        // released; an exception here stops the script from loading.
        checkJsBridgeCallFrequency();
        if (null != webView) {
            String loadUrl = null;
            if (null != content) {
                // 转义反斜杠和单引号，避免内容跳出JS字符串字面量
                String escapedContent = content.replace("\\", "\\\\").replace("'", "\\'");
                // Backslashes are doubled before quotes are escaped, so the backslashes added for
                // quotes are not doubled again; for example, function f with content it's gives
                // javascript:f('it\'s').
                loadUrl = String.format("javascript:%s('%s')", functionName, escapedContent);
            } else {
                loadUrl = String.format("javascript:%s()", functionName);
            }

            String finalLoadUrl = loadUrl;
            // The lambda captures local copies because the URL must be effectively final and
            // recycle may null the field before the posted task runs.
            WebView view = webView;
            // Posting moves loadUrl onto the WebView's thread, because replies can come from the
            // bridge thread or from download callbacks.
            view.post(() -> {
                view.loadUrl(finalLoadUrl);
            });
            Logger.d(TAG, String.format("evaluateJavascript， loadUrl=%s", loadUrl));
        }
    }

    @JavascriptInterface
    public void postMessage(String query) {
        Logger.d("postMessage, queryAction: " + query);
        // The data field is itself a JSON string, which is decoded a second time for downloads and
        // scans.
        jsPostData = GsonUtil.fromJson(query, JSPostData.class);

        // This check sits apart from the chain below; no other action has this name, so only the
        // log is written.
        if (BridgeMethod.SAVE_LOG.getMethodName().equals(jsPostData.action)) {
            JsLogger.print(jsPostData.data);
        }

        // The actions from here on are exclusive: the first five compare case-sensitively, while
        // download and the later ones ignore case.
        if (BridgeMethod.GET_NETWORK_IP.getMethodName().equals(jsPostData.action)) {

            String ipAddr = NetUtil.INSTANCE.getWifiIpAddress(context);
            NetworkIP ipInfo = new NetworkIP();
            ipInfo.wifiIP = ipAddr;
            // The reply goes to the page function getNetworkIP as a JSON object holding wifiIP.
            evaluateJavascript(BridgeMethod.GET_NETWORK_IP.getMethodName(), GsonUtil.toJson(ipInfo));
        } else if (BridgeMethod.MOVE_LOG_FILE_TO_AUBO.getMethodName().equals(jsPostData.action)) {
            JsLogger.copyLogFileToRootAuboFolder(context);
        } else if (BridgeMethod.GET_WIFI_INFO.getMethodName().equals(jsPostData.action)) {

            WifiInfo wifiInfo = WifiStateManager.INSTANCE.getWifiInfo(context);
            evaluateJavascript(BridgeMethod.GET_WIFI_INFO.getMethodName(), GsonUtil.toJson(wifiInfo));
        } else if (BridgeMethod.GO_TO_WIFI_SETTING.getMethodName().equals(jsPostData.action)) {

            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // Opens the system Wi-Fi settings screen; nothing is sent back to the page.
            context.startActivity(intent);
        } else if (BridgeMethod.EXIT_APP.getMethodName().equals(jsPostData.action)) {

            exitAPP();
        } else if (BridgeMethod.DOWNLOAD_FILE.getMethodName().equalsIgnoreCase(jsPostData.action)) {
            DownloadInfo downloadInfo = GsonUtil.fromJson(jsPostData.data, DownloadInfo.class);
            // Each stage is reported to the page function downloadFile as DownloadStatus JSON that
            // carries the timestamp the download manager hands back.
            DownloadManager.get().downloadToExternalStorage(context, downloadInfo.url, downloadInfo.url, "", downloadInfo.timestamp, downloadInfo.httpMethod, downloadInfo.path, downloadInfo.outputName, new DownloadManager.OnDownloadListener() {
                @Override
                public void onStart(long total, String timestamp) {
                    // The start update reports only the total; download stays at its default of 0.
                    DownloadStatus downloadStatus = new DownloadStatus();
                    downloadStatus.status = DownloadStatus.DOWNLOAD_STATUS_START;
                    downloadStatus.total = total;
                    downloadStatus.timestamp = timestamp;
                    evaluateJavascript(BridgeMethod.DOWNLOAD_FILE.getMethodName(), GsonUtil.toJson(downloadStatus));
                }

                @Override
                public void onDownloading(int progress, long download, long total, String timestamp) {
                    DownloadStatus downloadStatus = new DownloadStatus();
                    downloadStatus.status = DownloadStatus.DOWNLOAD_STATUS_DOWNLOADING;
                    downloadStatus.total = total;
                    downloadStatus.download = download;
                    downloadStatus.timestamp = timestamp;
                    evaluateJavascript(BridgeMethod.DOWNLOAD_FILE.getMethodName(), GsonUtil.toJson(downloadStatus));
                }

                @Override
                public void onDownloadSuccess(long download, long total, String timestamp, String filePath) {
                    DownloadStatus downloadStatus = new DownloadStatus();
                    downloadStatus.status = DownloadStatus.DOWNLOAD_STATUS_SUCCESS;
                    downloadStatus.total = total;
                    downloadStatus.download = download;
                    downloadStatus.timestamp = timestamp;
                    evaluateJavascript(BridgeMethod.DOWNLOAD_FILE.getMethodName(), GsonUtil.toJson(downloadStatus));
                }

                @Override
                public void onDownloadFailed(String timestamp, Throwable e) {
                    // A failure sends only the status and timestamp, so total and download stay 0.
                    DownloadStatus downloadStatus = new DownloadStatus();
                    downloadStatus.status = DownloadStatus.DOWNLOAD_STATUS_FAILED;
                    downloadStatus.timestamp = timestamp;
                    evaluateJavascript(BridgeMethod.DOWNLOAD_FILE.getMethodName(), GsonUtil.toJson(downloadStatus));
                }
            });

        } else if (BridgeMethod.SOURCE_INFO.getMethodName().equalsIgnoreCase(jsPostData.action)) {
            // Replies with source set to webview.
            SourceChannelInfo sourceChannelInfo = new SourceChannelInfo("webview");
            String sourceChannelInfoJsonText = GsonUtil.toJson(sourceChannelInfo);

            evaluateJavascript(BridgeMethod.SOURCE_INFO.getMethodName(), sourceChannelInfoJsonText);
        } else if (BridgeMethod.EVOKE_SCAN_CODE.getMethodName().equalsIgnoreCase(jsPostData.action)) {

            //调起相机
            EvokeScanCode evokeScanCode = GsonUtil.fromJson(jsPostData.data, EvokeScanCode.class);
            Logger.i("evokeScanCode.typeSource" + evokeScanCode.typeSource);
            Logger.i("EVOKE_SCAN_CODE  调起相机");
            // The camera permission is requested first, and the scan activity starts only after it
            // is granted.
            XXPermissions.with(context)
                    .permission(Manifest.permission.CAMERA)
                    .request(new OnPermissionCallback() {
                        @Override
                        public void onGranted(@NonNull List<String> permissions, boolean all) {
                            // A partial grant returns without launching the scanner.
                            if (!all) {
                                Logger.i("获取部分权限成功，但部分权限未正常授予");
                                return;
                            }
                            Logger.i("获相机权限成功");

                            Intent intent = new Intent(context, QRCodeScanActivity.class);
                            // typeSource reaches the scan activity as the evokeScanCode extra.
                            intent.putExtra("evokeScanCode", evokeScanCode.typeSource);
                            context.startActivity(intent);

                        }

                        @Override
                        public void onDenied(@NonNull List<String> permissions, boolean never) {
                            // A permanent denial sends the user to the app's permission settings;
                            // any other denial is only logged.
                            if (never) {
                                Logger.i("被永久拒绝授权，请手动授予相机权限");
                                // 如果是被永久拒绝就跳转到应用权限系统设置页面
                                XXPermissions.startPermissionActivity(context, permissions);
                            } else {
                                Logger.i("获取相机权限失败");
                            }
                        }
                    });


        } else if (BridgeMethod.GET_DEVICELIST_BY_UDP.getMethodName().equalsIgnoreCase(jsPostData.action)) {
            //UDP获取设备列表
            endDevices.clear();

            // Each entry pairs a sender IP with its broadcast data. The reply is a JSON array of
            // DeviceInfoByUDP, which is empty when no devices are known.
            for (Pair<String, UDPBroadcastData> broadcastDataPair : DeviceManager.INSTANCE.getDeviceWithIPs()) {
                String ip = broadcastDataPair.getFirst();
                UDPBroadcastData udpData = broadcastDataPair.getSecond();

                DeviceInfoByUDP devNode = new DeviceInfoByUDP();
                devNode.name = udpData.getCommonInfo().getName();
                devNode.id = udpData.getCommonInfo().getId();
                devNode.ip = ip;
                // reqMiss always starts at 0 in this reply.
                devNode.reqMiss = 0;
                devNode.runStatus = udpData.getCommonInfo().getRunStatus();
                devNode.interfaceVersion = udpData.getCommonInfo().getInterfaceVersion();
                devNode.serverId = udpData.getServerId();
                devNode.status = udpData.getCommonInfo().getStatus();

                endDevices.add(devNode);

            }

            evaluateJavascript(BridgeMethod.GET_DEVICELIST_BY_UDP.getMethodName(), GsonUtil.toJson(endDevices));
        }

    }


    @JavascriptInterface
    public void closeWebviewByJs() {
        Logger.d("closeWebviewByJs");
        // Once recycle has run, the WebView is null and the activity is not finished.
        if (webView != null) {
            context.finish();
        }
    }

    @JavascriptInterface
    public void onBackPressed() {
        // Called on the page's bridge thread; the WebView is used on its own (main) thread only.
        WebView view = webView;
        if (view != null) {
            view.post(() -> {
                // canGoBack is checked inside the posted task, so the history is read on the
                // WebView's own thread.
                if (view.canGoBack()) {
                    view.goBack();
                }
            });
        }
    }

    @JavascriptInterface
    public void registerActivityResumeCallback(String activityResumeCallback) {
        // Replaces any earlier registration; passing null turns off resume calls.
        this.activityResumeCallback = activityResumeCallback;
    }

    /**
     * The host activity calls this on resume; it invokes the registered page function with no
     * argument.
     */
    public void onActivityResume() {
        if (activityResumeCallback != null) {
            evaluateJavascript(activityResumeCallback);
        }
    }

    /**
     * Drops the WebView and activity references; later outgoing calls still pass the frequency
     * check but load nothing.
     */
    public void recycle() {
        webView = null;
        context = null;
    }


    /**
     * Finishes the activity and then ends the whole process; because context is dereferenced here,
     * this cannot run after recycle.
     */
    public void exitAPP() {
        context.finish();
        int currentPid = android.os.Process.myPid();
        android.os.Process.killProcess(currentPid);
        System.exit(0);
    }

    //进行频率控制，使用原子计数+100ms周期时间戳
    public synchronized void checkJsBridgeCallFrequency() {
        long currentTime = System.currentTimeMillis();
        // For example, if the window started at 1000, a call at 1099 increments the count, while a
        // call at 1100 opens a new window with a count of 1.
        if (currentTime - timestamp >= INTERVAL_UPDATE_TIMESTAMP) {
            jsBridgeCallCounter.set(1);
            timestamp = currentTime;
        } else {
            // The increment is atomic, and the method is also synchronized, so the timestamp and
            // the counter change together.
            int callCount = jsBridgeCallCounter.incrementAndGet();
            if (callCount >= MAX_CALL_COUNT) {
                throw new RuntimeException("调用频率过高");
            }
        }
    }


}
