/*
 * First step of a version query: stores the software value, with null becoming an empty string,
 * and a non-empty hardware value into the shared refs, then issues a second GET_VERSION whose
 * HardwareVersionListener settles versionPromise.
 */
package app.ring

import com.lm.sdk.LmAPILite
import com.lm.sdk.lmApiInter.IVersionListenerLite
import kotlin.jvm.internal.Ref

class VersionListener internal constructor(
    private val softwareRef: Ref.ObjectRef<String>,
    private val hardwareRef: Ref.ObjectRef<String>,
    private val module: ChipletRingModule
) : IVersionListenerLite {
    override fun versionResult(software: String?, hardware: String?) {
        softwareRef.element = software ?: ""
        // An empty or null hardware reply keeps whatever the ref already held.
        if (!hardware.isNullOrEmpty()) hardwareRef.element = hardware
        LmAPILite.GET_VERSION(false, HardwareVersionListener(hardwareRef, softwareRef, module))
    }
}
