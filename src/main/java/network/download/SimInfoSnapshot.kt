/*
 * Plain holder for SIM and subscription details in which every property starts null. Callers set
 * whichever values they have, and anything left unset reads as null. Unlike
 * SimSubscriptionProvider, nothing here is computed or looked up.
 */
package network.download

import core.mobile.sdk.domain.network.SimInfoProvider

class SimInfoSnapshot : SimInfoProvider {
    override var simSlotIndex: Int? = null
    override var subscriptionId: Int? = null

    override var mccMnc: String? = null
    override var mccMncJson: String? = null

    override var mccMncOrNull: String ? = null
    override var carrierName: String? = null
    override var isVoiceSubscription: Boolean? = null
    override var activeSubscriptionCount: Int? = null

    override var isDataSubscription: Boolean? = null
    override var isDefaultSubscription: Boolean? = null
    override var isActive: Boolean? = null
    override var displayName: String? = null
    override var dataRoamingState: Int? = null
}
