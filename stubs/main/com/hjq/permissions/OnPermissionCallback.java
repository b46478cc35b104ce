/*
 * Small working replacement for XXPermissions (com.hjq.permissions), which Maven Central does not
 * serve: the answer to a permission request.
 */
package com.hjq.permissions;

import androidx.annotation.NonNull;

import java.util.List;

public interface OnPermissionCallback {
    /** all is false when only some of the permissions were granted. */
    void onGranted(@NonNull List<String> permissions, boolean all);

    /** never is true when Android will no longer ask for them. */
    void onDenied(@NonNull List<String> permissions, boolean never);
}
