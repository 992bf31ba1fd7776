package core.mobile.sdk.domain.network

/**
 * Marks what hands out the TrafficStatTagger that downloads use.
 */
interface TrafficStatTaggerFactory
