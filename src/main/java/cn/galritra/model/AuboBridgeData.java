/*
 * Groups the plain public-field holders that travel as JSON across the WebView bridge. postMessage
 * decodes JSPostData from the page, then decodes its data string into DownloadInfo or
 * EvokeScanCode. NetworkIP, DownloadStatus, SourceChannelInfo and lists of DeviceInfoByUDP are
 * encoded and sent back as a page function's argument, so their field names are what the page
 * reads.
 */
package cn.galritra.model;

public class AuboBridgeData {
    public static class ActivityData {
        public String title;
        public String url;
    }

    public static class BodyData<T> {
        public T data;
        public String action;
        public String response;
    }

    public static class Data {
        public String authorization;
        public String appId;
        public String userId;
        public String deviceId;
        public int code;
    }

    public static class DownloadInfo {
        public String url;
        public String timestamp;
        public String httpMethod;
        public String path;
        public String outputName;
    }

    /**
     * status holds one of the four constants below. Fields a given stage does not set keep their
     * default of 0 or null.
     */
    public static class DownloadStatus {
        public int status;
        public long total;
        public long download;
        public String timestamp;
        public static final int DOWNLOAD_STATUS_START = 1;
        public static final int DOWNLOAD_STATUS_DOWNLOADING = 2;
        public static final int DOWNLOAD_STATUS_SUCCESS = 3;
        public static final int DOWNLOAD_STATUS_FAILED = 4;
    }

    /**
     * Filled from one UDP broadcast entry plus its sender IP; reqMiss is set to 0 when the bridge
     * builds it.
     */
    public static class DeviceInfoByUDP {
        public String name;
        public String id;
        public String ip;
        public int reqMiss;
        public int runStatus;
        public String interfaceVersion;
        public String serverId;
        public int status;
    }

    public static class EvokeScanCode {
        /**
         * Forwarded unchanged to the scan activity as an intent extra.
         */
        public int typeSource;
    }

    public static class FinishScanCode {
        public String scanResult;
        public int typeSource;

        public FinishScanCode(String scanResult, int typeSource) {
            this.scanResult = scanResult;
            this.typeSource = typeSource;
        }
    }

    /**
     * action selects the handler, and data carries a nested JSON string whose shape depends on the
     * action.
     */
    public static class JSPostData {
        public String action;
        public String id;
        public String data;
        public String response;
        public int code;
    }

    public static class NetworkIP {
        public String wifiIP;
    }

    public static class SourceChannelInfo {
        public String source;

        public SourceChannelInfo(String source) {
            this.source = source;
        }
    }

    public static class WebActivityLifecycleState {
        public String state;

        public WebActivityLifecycleState(String state) {
            this.state = state;
        }
    }
}
