package cn.galritra;

/** What getWifiInfo tells the page about the connected Wi-Fi network. */
public class WifiInfo {
    public String ssid;
    public int level;
    public String ip;
}
