/*
 * Stand-in for the web-app runtime's Application (the runtime is not served by any registry
 * reachable here). It is a plain Application: the app's AuboApplication builds on it.
 */
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
