/*
 * Records details of crashes, both uncaught thread exceptions and errors passed to the RxJava
 * error hook, and then ends the process. Both paths go through handleUncaughtException. It logs
 * the stack trace, then logs a JSON object with the time, app version and device info. The
 * constructor installs the RxJava hook itself, so building an instance is enough to change how
 * RxJava errors are handled.
 */
package cn.galritra;

import android.content.Context;

import cn.galritra.common.log.Logger;
import cn.galritra.utils.VersionUtils;

import com.google.gson.Gson;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;
import rx.plugins.RxJavaHooks;

/**
 * @description 应用崩溃捕获
 * 崩溃信息处理
 **/
public class AppCrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "AppCrashHandler";

    private Context context;

    /**
     * Read in the constructor. AuboApplication builds this object before passing it to
     * setDefaultUncaughtExceptionHandler, so this holds the previously installed handler, not this
     * instance, and delegating to it cannot loop back here.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public class AppCrashPayload {
        public String exception;
        public String callstack;
        public String date;
    }

    public AppCrashHandler(Context context) {
        this.context = context;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // RxJava errors routed through this hook end the process as well.
        RxJavaHooks.setOnError(new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // The exception is logged the same way as a thread crash, but no earlier handler
                // is consulted before the process is killed.
                handleUncaughtException(throwable);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // Logging runs first so the trace is recorded before the earlier handler gets the
        // exception.
        handleUncaughtException(throwable);

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
        // Ends the process once the earlier handler has had the exception.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Fills the payload with the exception class name, the full printed stack trace and a
     * formatted timestamp. Only the call stack is logged directly; the timestamp is reused in the
     * JSON extra message.
     */
    private void handleUncaughtException(Throwable throwable) {
        AppCrashPayload payload = new AppCrashPayload();
        payload.exception = throwable.getClass().getName();

        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        payload.callstack = trace.toString();

        // A new formatter is made on each call, using the default locale and time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String time = dateFormat.format(new Date(System.currentTimeMillis()));
        payload.date = time;

        Logger.e("Crash Exception: %s", payload.callstack);

        String suffix = "text"; //附带日志信息的缓存文件类型

        JSONObject extraMsg = new JSONObject();
        try {
            extraMsg.put("date", time);
            extraMsg.put("suffix", suffix);
            extraMsg.put("version", VersionUtils.getVersionName(context));

            DeviceInfo deviceInfo = DeviceInfo.get(context);
            // Gson serializes DeviceInfo to a string, which is parsed back into a JSONObject so
            // that "deviceInfo" nests as an object rather than as a quoted string.
            JSONObject infoJson = new JSONObject(new Gson().toJson(deviceInfo));
            extraMsg.put("deviceInfo", infoJson);
            Logger.e("CRASH extra msg: " + extraMsg.toString());

        } catch (JSONException e) {
            // If any put fails, the extra message is not logged; only this error is.
            Logger.e("handleUncaughtException", e);
        }
    }
}
