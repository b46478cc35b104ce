/*
 * The two screen states sent to the page in webActivityState messages.
 */
package cn.galritra.model;

public enum ActivityLifecycleState {
    STARTED,
    STOPPED
}
