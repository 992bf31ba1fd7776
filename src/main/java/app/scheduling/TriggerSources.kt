/*
 * Groups a boot-time tracker, a Wi-Fi state source and a power-connected constraint.
 */
package app.scheduling

import app.core.data.WifiStateSource
import app.task.store.BootTimeTracker
import app.constraint.Constraint

class TriggerSources(
        val dateTimeRepository: BootTimeTracker,
        val wifiConnectedStateTriggerDataSource: WifiStateSource,
        val powerConnectedTrigger: Constraint
)
