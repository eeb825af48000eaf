/*
 * Answers a permission request with the permission and whether it was granted.
 */
package app.bluetooth;

/** The answer to one runtime permission the plugin asked for before an action. */
public interface PermissionCallback {
    void onPermissionResult(String permission, boolean granted);
}
