/*
 * A Parcelable job that reports whether it is ready and can be run.
 */
package app.ipc

import android.os.Parcelable

internal interface ParcelableJob: Parcelable {
    fun isReady(): Boolean
    fun run()
}
