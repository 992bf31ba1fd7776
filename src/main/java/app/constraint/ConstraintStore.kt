/*
 * Declares storage for triggers: listing them, testing membership, and adding and removing one.
 */
package app.constraint

interface ConstraintStore {
    fun getTriggers(): List<Constraint>

    fun containsTrigger(trigger: Constraint): Boolean

    fun removeTrigger(trigger: Constraint)

    fun addTrigger(trigger: Constraint)
}
