/*
 * Read-only SIM properties in which every value is nullable, so callers must handle each unknown;
 * mccMnc, mccMncJson and mccMncOrNull are separate members.
 */
package core.mobile.sdk.domain.network

/**
 * Facts of one SIM subscription; null where they are unknown.
 */
interface SimInfoProvider {
    val simSlotIndex: Int?
    val subscriptionId: Int?
    val mccMnc: String?
    val mccMncJson: String?
    val mccMncOrNull: String?
    val carrierName: String?
    val isVoiceSubscription: Boolean?
    val activeSubscriptionCount: Int?
    val isDataSubscription: Boolean?
    val isDefaultSubscription: Boolean?
    val isActive: Boolean?
    val displayName: String?
    val dataRoamingState: Int?
}
