package cn.galritra.model;

/**
 * Posted on EventBus by the scan screen with the decoded text and the page's typeSource.
 */
public class ScanResultEvent {
    private final String scanResult;
    private final int typeSource;

    public ScanResultEvent(String scanResult, int typeSource) {
        this.scanResult = scanResult;
        this.typeSource = typeSource;
    }

    public String getScanResult() {
        return scanResult;
    }

    public int getTypeSource() {
        return typeSource;
    }
}
