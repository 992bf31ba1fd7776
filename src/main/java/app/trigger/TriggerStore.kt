/*
 * Stores constraints as rows of a trigger table and turns the rows back into constraints on read,
 * skipping any row the mapper cannot convert. Lookups and writes lock on the data source, so the
 * check-then-insert in addTrigger runs as one step relative to the other locked calls. Reading all
 * triggers takes no lock.
 */
package app.trigger

import app.constraint.Constraint
import app.constraint.ConstraintStore
import app.data.DataSource
import app.data.row.TriggerRow
import app.data.table.Table
import app.database.mapping.TriggerMapper

class TriggerStore(private val dataSource: DataSource, private val triggerMapper: TriggerMapper, private val triggerTable: Table<TriggerRow>) : ConstraintStore {

     override fun getTriggers(): List<Constraint> = dataSource.query(triggerTable)
            .mapNotNull(triggerMapper::toTrigger)

     override fun containsTrigger(trigger: Constraint): Boolean = synchronized(dataSource) {
        dataSource.find(triggerTable, trigger.getId()) != null
     }

    override fun removeTrigger(trigger: Constraint): Unit = synchronized(dataSource) {
        dataSource.delete(triggerTable, trigger.getId())
    }

    override fun addTrigger(trigger: Constraint): Unit = synchronized(dataSource) {
        // A constraint whose ID is already stored is ignored. The nested containsTrigger call
        // takes the same lock again, which JVM monitors allow.
        if (!containsTrigger(trigger)) {
            val row = triggerMapper.toRow(trigger)
            if (row != null) {
                dataSource.insert(triggerTable, triggerTable.toContentValues(row))
            } else {
                log("Unable to map trigger table row. " + row)
            }
        }
    }

}
