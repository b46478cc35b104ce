/*
 * Copies the device's manufacturer, model, Android release and SDK level from Build into a new
 * object; the context argument is not read.
 */
package cn.galritra;

import android.content.Context;
import android.os.Build;

/** Plain device facts for crash reports. */
public class DeviceInfo {
    public String manufacturer;
    public String model;
    public String release;
    public int sdkInt;

    public static DeviceInfo get(Context context) {
        DeviceInfo info = new DeviceInfo();
        info.manufacturer = Build.MANUFACTURER;
        info.model = Build.MODEL;
        info.release = Build.VERSION.RELEASE;
        info.sdkInt = Build.VERSION.SDK_INT;
        return info;
    }
}
