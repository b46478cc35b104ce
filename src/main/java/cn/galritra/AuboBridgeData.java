package cn.galritra;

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
    }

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

    public static class JSPostData {
        public String action;
        public String id;
        public String data;
        public String response;
        public int code;
    }
}
