/*
 * Callback that reports either a grant or a list of denied permission names.
 */
package cc.dorledex.major.callback;

import java.util.List;

public interface PermissionListener {
    void onGranted();
    void onDenied(List<String> deniedPermission);
}
