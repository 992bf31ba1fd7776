/*
 * Reads network, SIM, phone-type and data-connection details from an optional telephony manager.
 * When the manager is absent, each read returns null, false or an unknown data state. The
 * device-identifier lookup is gated by permission and platform checks, and it chooses which
 * identifier to return from the label that getPhoneTypeName produces.
 */
package app.telephony

import android.annotation.SuppressLint
import android.telephony.TelephonyManager
import app.sdk.core.common.DeviceVersionInfo
import app.logging.CrashReporter
import app.logging.Mode
import core.mobile.sdk.domain.permission.PermissionChecker
import core.mobile.sdk.domain.network.SimInfoProvider

class TelephonyInfoProvider(private val deviceSdk: DeviceVersionInfo, private val telephonyManager: TelephonyManager?, private val permissionChecker: PermissionChecker, private val telephonySubscriptions: SimInfoProvider,
                            private val crashReporter: CrashReporter, private val serviceStateMonitor: ServiceStateMonitor) {
    fun getNetworkOperator(): String? {
        return telephonyManager?.networkOperator
    }

    fun getNetworkOperatorName(): String? {
        return telephonyManager?.networkOperatorName
    }

    fun isNetworkRoaming(): Boolean {
        return telephonyManager?.isNetworkRoaming ?: false
    }

    @SuppressLint("MissingPermission", "NewApi", "HardwareIds")
    fun getDeviceIdentifier(): String? {
        // Returns null when the phone-state permission is missing or the platform restricts
        // identity access.
        return if (!permissionChecker.hasPhoneStatePermission() || deviceSdk.isPhoneIdentityRestricted()) {
            null
        } else {
            // These string tests rely on the exact labels from getPhoneTypeName. CDMA gives the
            // MEID and GSM the IMEI; any other type, or a device that is not telephony capable,
            // falls back to the generic device ID.
            if (deviceSdk.isTelephonyCapable() && getPhoneTypeName() == "CDMA") {
                telephonyManager?.meid
            } else if (deviceSdk.isTelephonyCapable() && getPhoneTypeName() == "GSM") {
                telephonyManager?.imei
            } else {
                telephonyManager?.deviceId
            }
        }
    }

    fun getPhoneTypeName(): String? {
        // Known type constants map to labels. An unrecognised value becomes its decimal string,
        // and a null manager gives "null", because toString on a null Int? returns that.
        return when (telephonyManager?.phoneType) {
            TelephonyManager.PHONE_TYPE_CDMA -> "CDMA"
            TelephonyManager.PHONE_TYPE_GSM -> "GSM"
            TelephonyManager.PHONE_TYPE_SIP -> "SIP"
            TelephonyManager.PHONE_TYPE_NONE -> "None"
            else -> telephonyManager?.phoneType.toString()
        }
    }

    fun getSimOperator(): String? {
        return telephonyManager?.simOperator
    }

    fun getSimOperatorName(): String? {
        return telephonyManager?.simOperatorName
    }

    fun getDataState(): Int {
        // Starting from DATA_UNKNOWN means a null manager and a SecurityException both return that
        // value.
        var dataState = TelephonyManager.DATA_UNKNOWN
        try {
            dataState = telephonyManager?.dataState ?: TelephonyManager.DATA_UNKNOWN
        } catch (e: SecurityException) {
            // The exception is logged and not rethrown.
            crashReporter.log(Mode.IMPORTANT, e.toString())
        }
        return dataState
    }
}
