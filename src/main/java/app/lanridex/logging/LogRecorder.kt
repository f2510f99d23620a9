package app.lanridex.logging

import java.util.Collections
import logging.Logger

/**
 * Logs lanridex state lines and, when recording is on, keeps them in a list.
 * Always forwards to [Logger.log].
 */
class LogRecorder(private val recording: Boolean) {

    private companion object {
        private const val TAG = "LanridexReact"
    }

    /**
     * A synchronized list, so record can be called from several threads without losing entries.
     */
    private val records: MutableList<String> =
        Collections.synchronizedList(mutableListOf())

    /**
     * Write a state line through [Logger.log] under [TAG] and remember it when recording is on.
     */
    fun record(state: String) {
        // Logging happens on every call, whether or not recording is on.
        Logger.log(TAG, state)
        if (recording) records += state
    }
}
