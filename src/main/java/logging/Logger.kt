/*
 * Sends every message to Android's log at info priority.
 */
package logging

import android.util.Log

/**
 * Writes lines to Android's log under the caller's tag.
 */
object Logger {
    fun log(tag: String, message: String) {
        Log.i(tag, message)
    }
}
