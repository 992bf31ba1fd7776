/*
 * Serves as a TrafficStatTaggerFactory by holding the single TrafficStatTagger given at
 * construction.
 */
package network.download

import core.mobile.sdk.domain.network.TrafficStatTagger
import core.mobile.sdk.domain.network.TrafficStatTaggerFactory

class TrafficStatTaggerHolder(val trafficStatTagger: TrafficStatTagger) :
        TrafficStatTaggerFactory
