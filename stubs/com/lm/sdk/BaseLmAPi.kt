/*
 * Stand-in for the ring vendor's SDK (no registry serves it): the GoMore commands, answered from
 * SimulatedRing on the main looper. The ring holds no key to check an authorisation against, so
 * it refuses every one that is written.
 */
package com.lm.sdk

import com.lm.sdk.SimulatedRing.reply
import com.lm.sdk.inter.IGoMoreKeyListener
import com.lm.sdk.inter.IGoMoreListener
import com.lm.sdk.inter.IGoMoreUserListener

@Suppress("FunctionName")
object BaseLmAPi {
  private val ring = SimulatedRing

  @JvmStatic fun GET_GOMORE_AUTHORIZATION(listener: IGoMoreKeyListener) = reply {
    listener.getGoMoreAuthorization(ring.goMoreAuthorized, ring.mcuId)
  }

  @JvmStatic fun SET_GOMORE_AUTHORIZATION(authData: String, listener: IGoMoreKeyListener) = reply {
    listener.setGoMoreAuthorization(false, ring.mcuId)
  }

  /** Stored when height, weight and age are above 0. */
  @JvmStatic fun SET_GOMORE_USER(heightCm: Int, weightKg: Int, age: Int, gender: Int, p5: Int, p6: Int, p7: Int, listener: IGoMoreUserListener) = reply {
    val ok = heightCm > 0 && weightKg > 0 && age > 0
    if (ok) ring.goMoreUser = listOf(heightCm, weightKg, age, gender)
    listener.setUserInfoResult(ok)
  }

  /** Each record, a staging when it has stages, else an overview, then the end of the upload. */
  @JvmStatic fun GET_GOMORE_SLEEP(listener: IGoMoreListener) {
    if (ring.sleep.isEmpty()) return reply { listener.noSleepData() }
    for (record in ring.sleep.toList()) reply { if (record.stages != null) listener.sleepStaging(record) else listener.overviewOfSleep(record) }
    reply { listener.dataUploadFinish() }
  }
}
