/*
 * Stand-in for the web-app runtime's entry screen: its content frame holds a SysWebView that
 * loads the app's web page. The runtime's own page loading, splash and plug-ins are not rebuilt,
 * and the page itself is not part of this project.
 */
package io.dcloud;

import android.app.Activity;
import android.os.Bundle;

import io.dcloud.common.adapter.ui.webview.SysWebView;

public class PandoraEntryActivity extends Activity {
    public static final String PAGE_URL = "file:///android_asset/apps/www/index.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysWebView webView = new SysWebView(this);
        setContentView(webView);
        webView.loadUrl(PAGE_URL);
    }
}
