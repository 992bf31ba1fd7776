/*
 * Checks the data source's current location with the validator. The improved type is satisfied by
 * a valid location and the expired type by an invalid one, so for the same location the two always
 * give opposite answers.
 */
package app.trigger

import app.constraint.Constraint
import app.datasource.LocationDataSource
import app.location.LocationValidator

class LocationTrigger (private val locationTriggerType: LocationTriggerType,
                       private val dataSource: LocationDataSource,
                       private val locationValidator: LocationValidator) : Constraint(dataSource) {
    private val triggerType = locationTriggerType.triggerType

    override fun getTriggerType(): ReceiverEvent {
        return triggerType
    }

    override fun isSatisfied(): Boolean {
        // The when covers every enum value, so adding a type requires a new branch here.
        return when(locationTriggerType) {
            LocationTriggerType.LOCATION_HAS_IMPROVED -> locationValidator.isValid(dataSource.getValue().location)
            LocationTriggerType.LOCATION_EXPIRED -> {
                !locationValidator.isValid(dataSource.getValue().location)
            }
        }
    }
}
