/*
 * Stand-in for the ring vendor's SDK (no registry serves it): whether the link holds its token,
 * the same one that BLEUtils reads and sets.
 */
package com.lm.sdk

import com.lm.sdk.utils.BLEUtils

object BLEService {
  @JvmStatic
  fun isGetToken() = BLEUtils.isGetToken()
}
