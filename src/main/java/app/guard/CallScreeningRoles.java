/*
 * Reports whether this device offers the call screening role to apps.
 */
package app.guard;

import android.app.role.RoleManager;

public abstract class CallScreeningRoles {
    public static boolean isCallScreeningAvailable(RoleManager roleManager) {
        return roleManager.isRoleAvailable("android.app.role.CALL_SCREENING");
    }
}
