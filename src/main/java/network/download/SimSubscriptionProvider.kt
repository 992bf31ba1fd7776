/*
 * Answers SIM and subscription queries for one slot by asking SubscriptionManager on each property
 * read. Most properties go through subscriptionInfo, which returns null when telephony is
 * unavailable, when a legacy device has slot Int.MAX_VALUE, or when the lookup throws
 * NoClassDefFoundError. The voice, data, default and active flags compare the constructor's ids
 * with the looked-up subscriptionId. Only mccMncJson is cached per instance.
 */
package network.download

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.os.Build
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import core.mobile.sdk.app.permission.PhoneStateChecker
import app.sdk.core.common.DeviceVersionInfo
import core.mobile.sdk.domain.network.SimInfoProvider
import core.mobile.sdk.domain.permission.PermissionChecker
import org.json.JSONArray

@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
@SuppressLint("MissingPermission")
internal class SimSubscriptionProvider(val deviceSdk: DeviceVersionInfo,
                                       val permissionChecker: PermissionChecker,
                                       val subscriptionManager: SubscriptionManager,
                                       val defaultSubscriptionId: Int?,
                                       val subscriptionSlot: Int,
                                       val dataSubscriptionId: Int?,
                                       val voiceSubscriptionId: Int?) : SimInfoProvider {
    /**
     * Backing field for mccMncJson. isInitialized tells whether it has been computed yet.
     */
    lateinit var _mccMncJson: String

    // Computed once; empty when no active subscription yields an MCC/MNC
    override val mccMncJson: String?
        get() {
            if (!this::_mccMncJson.isInitialized) {
                val activeSubscriptionInfoList = subscriptionManager.activeSubscriptionInfoList
                var json = ""
                if (activeSubscriptionInfoList != null) {
                    // Builds a JSON array of strings from every active subscription. Two
                    // subscriptions give a two-element array, and an empty or null list leaves the
                    // value empty.
                    val mccMncList = activeSubscriptionInfoList.mapNotNull { mccMncOf(it) }
                    if (mccMncList.isNotEmpty()) {
                        json = JSONArray(mccMncList).toString()
                    }
                }
                _mccMncJson = json
            }
            return _mccMncJson
        }

    override val isVoiceSubscription: Boolean?
        get() = voiceSubscriptionId == subscriptionId

    override val activeSubscriptionCount: Int?
        get() = if ((permissionChecker as PhoneStateChecker).isTelephonyAvailable()) {
            subscriptionManager.activeSubscriptionInfoCount
        } else {
            null
        }

    override val isDataSubscription: Boolean?
        get() = dataSubscriptionId == subscriptionId

    override val isDefaultSubscription: Boolean?
        get() = defaultSubscriptionId == subscriptionId

    override val isActive: Boolean?
        get() = subscriptionId == subscriptionSlot

    override val displayName: String?
        get() = subscriptionInfo?.displayName?.toString()

    override val dataRoamingState: Int?
        get() = subscriptionInfo?.dataRoaming

    override val carrierName: String?
        get() = subscriptionInfo?.carrierName?.toString()

    override val simSlotIndex: Int?
        get() = subscriptionInfo?.simSlotIndex

    override val subscriptionId: Int?
        get() = subscriptionInfo?.subscriptionId

    override val mccMncOrNull: String?
        get() {
            var value: String? = null
            if (subscriptionInfo != null) {
                // On Android 10 and later, a null mccString or mncString is written into the
                // template as the text "null".
                val formattedValue = mccMncOf(subscriptionInfo)
                // A result is dropped only when it equals exactly "null". Any other text is
                // returned unchanged.
                if (formattedValue != "null") {
                    value = formattedValue
                }
            }
            return value
        }

    val subscriptionInfo: SubscriptionInfo?
        get() {
            if (!(permissionChecker as PhoneStateChecker).isTelephonyAvailable()) return null
            // The legacy check runs before the lookup, so for that slot value SubscriptionManager
            // is never called.
            if (deviceSdk.isLegacyDevice() && subscriptionSlot == Int.MAX_VALUE) return null
            return try {
                subscriptionManager.getActiveSubscriptionInfo(subscriptionSlot)
            } catch (err: NoClassDefFoundError) {
                null
            }
        }

    override val mccMnc: String?
        get() = mccMncOf(subscriptionInfo)

    // From Android 10 the codes are read as text, so an MNC such as "01" keeps its leading zero;
    // older releases give them only as numbers.
    fun mccMncOf(info: SubscriptionInfo?): String? =
            if (info == null) null
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "${info.mccString}${info.mncString}"
            else "${info.mcc}${info.mnc}"
}
