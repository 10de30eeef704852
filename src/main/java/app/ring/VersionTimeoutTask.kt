/*
 * Ends a version query that got no final reply: it resolves versionPromise with whatever partial
 * values the refs hold, or rejects it if both are empty, and clears both module fields.
 */
package app.ring

import kotlin.jvm.internal.Ref

internal class VersionTimeoutTask(
    private val module: ChipletRingModule,
    private val softwareRef: Ref.ObjectRef<String>,
    private val hardwareRef: Ref.ObjectRef<String>
) : Runnable {
    override fun run() {
        module.versionTimeout = null
        // Example: software S1 with empty hardware resolves with hardware as an empty string,
        // while two empty refs lead to a reject.
        if (softwareRef.element.isNotEmpty() || hardwareRef.element.isNotEmpty()) {
            module.versionPromise?.resolve(
                mapOf("software" to softwareRef.element, "hardware" to hardwareRef.element)
            )
        } else {
            module.versionPromise?.reject("ERR_RING_CMD_TIMEOUT", "查询版本超时", null)
        }
        module.versionPromise = null
    }
}
