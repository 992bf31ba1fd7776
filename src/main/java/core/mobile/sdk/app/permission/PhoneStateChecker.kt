/*
 * Implements PermissionChecker against this process's own pid and uid. It also adds a telephony
 * check that needs both the hardware feature and the grant.
 */
package core.mobile.sdk.app.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import core.mobile.sdk.domain.permission.PermissionChecker

/**
 * Checks the phone-state permission against this app's grants.
 */
class PhoneStateChecker(private val context: Context) : PermissionChecker {
    /**
     * Passing the app's own pid and uid answers for this app itself, whoever called in.
     */
    override fun hasPhoneStatePermission(): Boolean =
            context.checkPermission(Manifest.permission.READ_PHONE_STATE, Process.myPid(), Process.myUid()) ==
                    PackageManager.PERMISSION_GRANTED

    /** SIM facts can be read only on a device with telephony and with the permission. */
    fun isTelephonyAvailable(): Boolean =
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && hasPhoneStatePermission()
}
