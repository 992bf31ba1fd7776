package app.core.data

import app.trigger.TriggerListenerHolder

/** The Wi-Fi state as a trigger data source; a Wi-Fi state broadcast notifies its listener. */
class WifiStateSource : TriggerListenerHolder()
