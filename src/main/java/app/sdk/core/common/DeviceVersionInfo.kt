/*
 * Answers version and feature questions from an SDK level, which defaults to the running device's
 * level. Passing another level tests that level instead: e.g. 28 gives isOreoOrLater true and
 * isPhoneIdentityRestricted false.
 */
package app.sdk.core.common

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * What this device's Android version and hardware allow.
 */
class DeviceVersionInfo(private val context: Context, private val sdkInt: Int = Build.VERSION.SDK_INT) {
    fun isOreoOrLater(): Boolean = sdkInt >= Build.VERSION_CODES.O

    /** From Android 10 on, apps can no longer read the IMEI or MEID. */
    fun isPhoneIdentityRestricted(): Boolean = sdkInt >= Build.VERSION_CODES.Q

    /**
     * Asks the package manager on each call and does not use sdkInt.
     */
    fun isTelephonyCapable(): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)

    /** Before Android 5.1 there are no subscriptions per SIM slot. */
    fun isLegacyDevice(): Boolean = sdkInt < Build.VERSION_CODES.LOLLIPOP_MR1
}
