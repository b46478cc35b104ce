/*
 * Sets up the application process: logging, the crash handler, EventBus delivery and one set of
 * activity lifecycle callbacks. The callbacks make PandoraEntryActivity full screen. While no
 * bridge is attached, each resume searches the window's view tree for a SysWebView, which can
 * happen on any activity. When a SysWebView is found, AuboBridge is attached to it under the name
 * "auboJsBridge" and the page is reloaded. If none is found yet, a layout-change listener retries
 * until one appears. After that, scan results, lifecycle states of PandoraEntryActivity and WiFi
 * changes are pushed to the page through auboBridge.evaluateJavascript. The addJsBridge flag
 * ensures the bridge is attached at most once.
 */
package cn.galritra;

import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.galritra.common.extensions.AnyExtKt;
import cn.galritra.common.log.JsLogger;
import cn.galritra.common.log.Logger;
import cn.galritra.common.utils.AppUtil;
import cn.galritra.keepalive.keepscreenon.KeepScreenOnUtil;
import cn.galritra.model.ActivityLifecycleState;
import cn.galritra.model.AuboBridgeData;
import cn.galritra.model.ScanResultEvent;
import cn.galritra.utils.GsonUtil;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.application.DCloudApplication;
import io.dcloud.common.adapter.ui.webview.SysWebView;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import kotlinx.coroutines.CoroutineStart;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AuboApplication extends DCloudApplication {
    public static final String TAG = "AuboApplication";
    public static final String JS_OBJECT = "auboJsBridge";

    /**
     * Set to true only at the end of addJsBridge. It is read inside callbacks given to
     * AnyExtKt.compute and AnyExtKt.main, and it stops both further searches on resume and
     * repeated attachment.
     */
    private volatile boolean addJsBridge = false;
    /**
     * True between onResume and onPause of PandoraEntryActivity; while true, the fullScreen
     * visibility listener does not re-hide the system bars.
     */
    private boolean isMainPageInForeground;
    private View.OnLayoutChangeListener onLayoutChangeListener;
    private AuboBridge auboBridge;
    /**
     * The FrameLayout at index 1 of the decor view's first child. It is kept so addJsBridge can
     * remove the layout listener it carries.
     */
    private FrameLayout xmlRoot;

    @Override
    public void onCreate() {
        super.onCreate();
        AppUtil.INSTANCE.init(this);
        Logger.init();
        JsLogger.setupLog(getApplicationContext());
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);

        // The handler is constructed before it is installed, so it captures the earlier default
        // handler rather than itself.
        Thread.setDefaultUncaughtExceptionHandler(new AppCrashHandler(this));

        // Registration is what delivers ScanResultEvent to onScanResultEvent.
        EventBus.getDefault().register(this);
    }

    /**
     * Runs on the main thread. It expects auboBridge to be set, meaning the bridge must be
     * attached before any scan result is posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScanResultEvent(ScanResultEvent event) {
        String scanResultData = event.getScanResult();
        int typeSource = event.getTypeSource();
        Logger.i("二维码结果:" + scanResultData);
        //发送给前端
        auboBridge.evaluateJavascript(BridgeMethod.FINISH_SCAN_CODE.getMethodName(),
                GsonUtil.toJson(new AuboBridgeData.FinishScanCode(scanResultData, typeSource)));
    }

    @Override
    public void onTerminate() {
        unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks);
        // Detaches the receiver set in registerWifiStateManager.
        WifiStateManager.INSTANCE.removeWifiStateReceiver();
        super.onTerminate();
    }

    /**
     * Runs for every activity; the PandoraEntryActivity branches match only that exact class, not
     * subclasses.
     */
    private final ActivityLifecycleCallbacks activityLifecycleCallbacks = new ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Logger.i(TAG, "onActivityCreated.");
            KeepScreenOnUtil.keepScreenOn(activity);
            if (activity.getClass() == PandoraEntryActivity.class) {
                Logger.d(TAG, "PandoraEntryActivityCreated.");
                fullScreen(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            Logger.i(TAG, "onActivityStarted.");

            if(activity.getClass() == PandoraEntryActivity.class){
                Logger.i(TAG, "PandoraEntryActivityStarted.");
                if (auboBridge!=null) {
                    // State is sent only once the bridge exists, so the first start before
                    // attachment is not reported to the page.
                    auboBridge.evaluateJavascript(BridgeMethod.WEB_ACTIVITY_STATE.getMethodName(),
                            GsonUtil.toJson(new AuboBridgeData.WebActivityLifecycleState(ActivityLifecycleState.STARTED.name())));
                }
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Logger.i(TAG, "onActivityResumed.");
            if (activity.getClass() == PandoraEntryActivity.class) {
                Logger.d(TAG, "PandoraEntryActivityResumed.");
                isMainPageInForeground = true;
                if (auboBridge != null) {
                    auboBridge.onActivityResume();
                }
            }

            // Until the bridge is attached, every resume of any activity posts a new search and a
            // WiFi registration 10 seconds later. Several resumes before attachment therefore post
            // several of each.
            if (!addJsBridge) {
                Logger.d(TAG, "=====PandoraEntryActivityResumed.");
                // The cast assumes the window's decor view is a FrameLayout.
                FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
                decorView.post(() -> findSysWebViewAndAddJSBridge(activity, decorView));
                decorView.postDelayed(()->registerWifiStateManager(), TimeUnit.SECONDS.toMillis(10));
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Logger.i(TAG, "onActivityPaused.");
            if (activity.getClass() == PandoraEntryActivity.class) {
                Logger.d(TAG, "PandoraEntryActivityResumed.");
                isMainPageInForeground = false;
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            Logger.i(TAG, "onActivityStopped.");
            if (activity.getClass() == PandoraEntryActivity.class) {
                Logger.i(TAG, "PandoraEntryActivityStopped.");
                if (auboBridge!=null) {
                    auboBridge.evaluateJavascript(BridgeMethod.WEB_ACTIVITY_STATE.getMethodName(),
                            GsonUtil.toJson(new AuboBridgeData.WebActivityLifecycleState(ActivityLifecycleState.STOPPED.name())));
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Logger.i(TAG, "onActivityDestroyed.");
            if(activity.getClass() == PandoraEntryActivity.class){
                Logger.d(TAG, "PandoraEntryActivityDestroyed.");
            }
        }

        // Searches in a callback given to AnyExtKt.compute and attaches in one given to
        // AnyExtKt.main. If no SysWebView exists yet, it instead hooks layout changes of the
        // content frame and repeats the search on each one.
        private void findSysWebViewAndAddJSBridge(Activity activity, FrameLayout decorView) {
            AnyExtKt.compute(CoroutineStart.DEFAULT, (scope, continuation) ->{
                SysWebView sysWebView = getSysWebViewV2(activity);
                if (sysWebView != null) {
                    // sysWebView 已经存在，无需再监听
                    AnyExtKt.main(CoroutineStart.DEFAULT, (scope2, continuation2) ->{
                        addJsBridge(sysWebView, activity);
                        // WebView remote debugging is turned on only for debuggable builds, and
                        // only when the view is found on the first search.
                        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                            SysWebView.setWebContentsDebuggingEnabled(true);
                        }
                        return null;
                    });
                } else {
                    // sysWebView 目前还不存在，监听该页面布局变化回调
                    LinearLayout layout = (LinearLayout) decorView.getChildAt(0);
                    xmlRoot = (FrameLayout) layout.getChildAt(1);
                    onLayoutChangeListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                            AnyExtKt.compute(CoroutineStart.DEFAULT, (scope2, continuation2) -> {
                                // The listener fires on every layout pass until addJsBridge
                                // removes it, so later calls stop here once attached.
                                if (addJsBridge) {
                                    return null;
                                }

                                SysWebView sysWebView2 = getSysWebViewV2(activity);
                                AnyExtKt.main(CoroutineStart.DEFAULT, (scope3, continuation3) ->{
                                    // A null sysWebView2 is logged and ignored by addJsBridge,
                                    // leaving the listener in place for the next layout change.
                                    addJsBridge(sysWebView2, activity);
                                    return null;
                                });
                                return null;
                            });
                    xmlRoot.addOnLayoutChangeListener(onLayoutChangeListener);
                }
                return null;
            });
        }
    };

    /**
     * Idempotent because of the flag check. It enables JavaScript, builds the bridge and exposes
     * it as "auboJsBridge". Then it removes the retry listener and sets the flag.
     */
    private void addJsBridge(SysWebView sysWebView, Activity activity) {
        if (addJsBridge) {
            return;
        }
        if (sysWebView == null) {
            Logger.e("addJsBridge, sysWebView == null");
            return;
        }
        Logger.i(TAG,"addJsBridge, sysWebView != null");

        sysWebView.getSettings().setJavaScriptEnabled(true);
        sysWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        auboBridge = new AuboBridge(sysWebView, activity);

        sysWebView.addJavascriptInterface(auboBridge, JS_OBJECT);
        Logger.d(TAG,"addJsBridge");
        if (xmlRoot != null) {
            xmlRoot.removeOnLayoutChangeListener(onLayoutChangeListener);
        }
        addJsBridge = true;
        // Objects added with addJavascriptInterface only become visible to JavaScript on the next
        // page load, so the reload is what lets the current page see the bridge.
        sysWebView.reload();
    }

    /**
     * Follows the same path as the listener setup: decor view, its child 0, then that child's
     * child 1. getChildAt returns null when index 1 does not exist, and that case returns null
     * here.
     */
    private SysWebView getSysWebViewV2(Activity activity) {
        FrameLayout rootView = (FrameLayout) (activity.getWindow().getDecorView());
        LinearLayout linearLayout = (LinearLayout) rootView.getChildAt(0);
        FrameLayout frameLayout = (FrameLayout) linearLayout.getChildAt(1);
        if (frameLayout == null) {
            return null;
        }
        return getSysWebViewInViewGroup(frameLayout);
    }

    /**
     * Breadth-first search that returns the shallowest SysWebView. For example, if the frame holds
     * a ViewGroup A and a SysWebView B, B is returned before any child of A is examined. The
     * levelSize loop only groups views by depth.
     */
    private SysWebView getSysWebViewInViewGroup(FrameLayout frameLayout) {
        if (frameLayout == null) {
            return null;
        }
        Queue<View> queue = new LinkedList<>();
        queue.offer(frameLayout);
        while (!queue.isEmpty()) {
            int levelSize = queue.size();
            for (int i = 0; i < levelSize; i++) {
                View child = queue.poll();
                if (child instanceof SysWebView) {
                    return (SysWebView) child;
                }
                if (child instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) child;
                    for (int j = 0, childCount = viewGroup.getChildCount(); j < childCount; j++) {
                        queue.offer(viewGroup.getChildAt(j));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Hides the action bar and the system bars. It also installs a listener that calls this method
     * again when the status bar reappears, except while the main page is in the foreground.
     */
    private void fullScreen(Activity activity) {
        /**
         * 这里只是尽最大努力保持一个隐藏状态，但开发者并不应该重度依赖这里
         */
        activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (isMainPageInForeground) {
                    return;
                }
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    fullScreen(activity);
                }
            }
        });
        ActionBar ab = activity.getActionBar();
        if (ab != null) {
            ab.hide();
        }
        View decorView = activity.getWindow().getDecorView();
        // API 30 and later use WindowInsetsController; earlier versions use immersive-sticky
        // visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController insetsController = decorView.getWindowInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
            }
        } else {
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // hide nav bar
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    /**
     * Forwards each WiFi callback to the page as a string, for example status 3 becomes "3" and
     * true becomes "true". Events that arrive while auboBridge is null are dropped.
     */
    private void registerWifiStateManager() {
        WifiStateManager.INSTANCE.init(this);
        WifiStateManager.INSTANCE.setWifiStateReceiver(new WifiStateManager.WifiStateReceiver() {
            @Override
            public void connectStateChange(int status) {
                if (auboBridge != null) {
                    auboBridge.evaluateJavascript(BridgeMethod.WIFI_CONNECT_STATE.getMethodName(), Integer.toString(status));
                }
            }

            @Override
            public void openStateChange(boolean status) {
                if (auboBridge != null) {
                    auboBridge.evaluateJavascript(BridgeMethod.WIFI_OPEN_STATE.getMethodName(), Boolean.toString(status));
                }
            }

            @Override
            public void signalStrengthChange(int status) {
                if (auboBridge != null) {
                    auboBridge.evaluateJavascript(BridgeMethod.WIFI_SIGNAL_STRENGTH.getMethodName(), Integer.toString(status));
                }
            }
        });
    }
}
