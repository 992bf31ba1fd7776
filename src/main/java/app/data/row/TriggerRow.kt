/*
 * Stored form of a trigger. TriggerMapper fills both fields with the event's name.
 */
package app.data.row

data class TriggerRow(val id: String, val event: String)
