/*
 * Gathers GoMore sleep records for one request: overview and staging callbacks convert each record
 * with sleepToMap into module.sleepBuffer and restart the sleep watchdog, while dataUploadFinish
 * or noSleepData stop the watchdog and hand a copy of the buffer to sleepPromise before clearing
 * it.
 */
package app.ring

import android.util.Log
import com.lm.sdk.inter.IGoMoreListener
import com.lm.sdk.mode.GoMoreSleep

class GoMoreSleepListener internal constructor(private val module: ChipletRingModule) : IGoMoreListener {
    override fun overviewOfSleep(data: GoMoreSleep?) {
        // A null record adds nothing to the buffer, yet the watchdog is still restarted.
        data?.let { module.sleepBuffer.add(module.sleepToMap(it)) }
        module.armSleepWatchdog()
    }

    override fun sleepStaging(data: GoMoreSleep?) {
        data?.let { module.sleepBuffer.add(module.sleepToMap(it)) }
        module.armSleepWatchdog()
    }

    override fun dataUploadFinish() {
        module.cancelSleepWatchdog()
        Log.d("ChipletRing", "getGoMoreSleep: finish, items=${module.sleepBuffer.size}")
        // toList delivers a copy, so later additions to sleepBuffer do not change the list already
        // handed over.
        module.sleepPromise?.resolve(module.sleepBuffer.toList())
        module.sleepPromise = null
    }

    override fun noSleepData() {
        module.cancelSleepWatchdog()
        Log.d("ChipletRing", "getGoMoreSleep: noSleepData, buffered=${module.sleepBuffer.size}")
        // Records buffered before this callback are still delivered; with none buffered the list
        // is empty.
        module.sleepPromise?.resolve(module.sleepBuffer.toList())
        module.sleepPromise = null
    }
}
