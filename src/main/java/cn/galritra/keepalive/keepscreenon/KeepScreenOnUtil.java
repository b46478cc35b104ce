package cn.galritra.keepalive.keepscreenon;

import android.app.Activity;
import android.view.WindowManager;

public final class KeepScreenOnUtil {
    private KeepScreenOnUtil() {
    }

    /** Keeps the screen on while the activity's window is shown. */
    public static void keepScreenOn(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
