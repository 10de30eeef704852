/*
 * Gathers the ring's stored records for one readHistory call: each record goes into historyBuffer
 * as a map of its fields and restarts the history watchdog; the end of the upload stops the
 * watchdog and hands a copy of the buffer to historyPromise before clearing both.
 */
package app.ring

import com.lm.sdk.lmApiInter.IHistoryListenerLite
import com.lm.sdk.mode.HistoryDataBean

class HistoryListener internal constructor(private val module: ChipletRingModule) : IHistoryListenerLite {
    override fun historyData(record: HistoryDataBean?) {
        record?.let {
            module.historyBuffer.add(mapOf(
                "time" to it.time,
                "heartRate" to it.heartRate,
                "hrv" to it.hrv,
                "stress" to it.stress,
                "bloodOxygen" to it.bloodOxygen,
                "temperature" to it.temperature,
                "steps" to it.steps,
            ))
        }
        module.armHistoryWatchdog()
    }

    override fun historyFinish() {
        module.cancelHistoryWatchdog()
        module.historyPromise?.resolve(module.historyBuffer.toList())
        module.historyPromise = null
        module.historyBuffer.clear()
    }
}
