/*
 * Finishes the two-step version query: merges the second reply into the refs shared with
 * VersionListener, cancels versionTimeout, and resolves versionPromise with a software and
 * hardware map before clearing it.
 */
package app.ring

import com.lm.sdk.lmApiInter.IVersionListenerLite
import kotlin.jvm.internal.Ref

class HardwareVersionListener internal constructor(
    private val hardwareRef: Ref.ObjectRef<String>,
    private val softwareRef: Ref.ObjectRef<String>,
    private val module: ChipletRingModule
) : IVersionListenerLite {
    override fun versionResult(software: String?, hardware: String?) {
        // The second query only fills in the software version if the first one left it empty
        if (!hardware.isNullOrEmpty()) hardwareRef.element = hardware
        if (softwareRef.element.isEmpty() && !software.isNullOrEmpty()) softwareRef.element = software
        module.versionTimeout?.let { module.handler.removeCallbacks(it) }
        module.versionTimeout = null
        // Example: first reply software S1 with no hardware, second reply software S2 and hardware
        // H1, gives software S1 and hardware H1.
        module.versionPromise?.resolve(
            mapOf("software" to softwareRef.element, "hardware" to hardwareRef.element)
        )
        module.versionPromise = null
    }
}
