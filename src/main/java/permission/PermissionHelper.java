/*
 * Passes this process's own pid and uid to Context.checkPermission, so the answer says whether the
 * app itself holds the permission.
 */
package permission;

import android.content.Context;
import android.os.Process;

/** Checks a permission for this process (PackageManager.PERMISSION_GRANTED is 0). */
public final class PermissionHelper {
    private PermissionHelper() {}

    public static int checkSelf(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
