/*
 * Names the bridge actions; each string is both the action value the page sends and the page
 * function the bridge calls back with the reply.
 */
package cn.galritra;

public enum BridgeMethod {

    SAVE_LOG("saveLog"),
    MOVE_LOG_FILE_TO_AUBO("moveLogFileToAUBO"),
    GET_WIFI_INFO("getWifiInfo"),
    WIFI_CONNECT_STATE("wifiConnectState"),
    WIFI_OPEN_STATE("wifiOpenState"),
    WIFI_SIGNAL_STRENGTH("wifiSignalStrength"),
    DOWNLOAD_FILE("downloadFile"),
    SOURCE_INFO("sourceInfo"),
    GET_DEVICELIST_BY_UDP("getDeviceListByUDP"),
    FINISH_SCAN_CODE("finishScanCode"),
    EVOKE_SCAN_CODE("evokeScanCode"),
    GO_TO_WIFI_SETTING("goToWifiSetting"),
    EXIT_APP("exitAPP"),
    WEB_ACTIVITY_STATE("webActivityState"),
    GET_NETWORK_IP("getNetworkIP")
    ;

    /**
     * Fixed at construction. postMessage compares it against the incoming action, with or without
     * case depending on the action.
     */
    private String methodName;

    BridgeMethod(String methodName) {
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }
}
