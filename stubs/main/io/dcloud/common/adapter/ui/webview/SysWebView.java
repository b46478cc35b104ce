/*
 * Stand-in for the web-app runtime's web view: a plain WebView, so that the app can find it in
 * the entry screen and add its JavaScript bridge.
 */
package io.dcloud.common.adapter.ui.webview;

import android.content.Context;
import android.webkit.WebView;

public class SysWebView extends WebView {
    public SysWebView(Context context) {
        super(context);
    }
}
