/*
 * Keeps each line that the ring module logs, such as the crash stages that setCrashStage records,
 * and writes it to Logcat; collect hands back the lines kept since the last collect and forgets
 * them.
 */
package app.ring

import android.content.Context
import android.util.Log

object RingLogger {
    private val lines = mutableListOf<String>()

    fun log(message: String) {
        synchronized(lines) { lines.add(message) }
        Log.i("ChipletRing", message)
    }

    fun collect(context: Context): List<String> = synchronized(lines) {
        lines.toList().also { lines.clear() }
    }
}
