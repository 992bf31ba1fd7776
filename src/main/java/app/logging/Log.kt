/*
 * Sends debug and info messages to android.util.Log under the single tag TaskSdk.
 */
package app.logging

/** The task SDK's log. */
object Log {
    private const val TAG = "TaskSdk"

    fun d(message: String) {
        android.util.Log.d(TAG, message)
    }

    fun i(message: String) {
        android.util.Log.i(TAG, message)
    }
}
