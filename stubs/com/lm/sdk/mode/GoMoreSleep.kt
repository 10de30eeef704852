/*
 * Stand-in for the ring vendor's SDK (no registry serves it): one GoMore sleep record, an overview
 * or a staging (stages: one sleep stage a minute).
 */
package com.lm.sdk.mode

class GoMoreSleep {
  var resType = 0
  var type = 0
  var startTs = 0L
  var endTs = 0L
  var totalSleepTime = 0
  var waso = 0
  var efficiency = 0
  var wakeNumMinutes = 0
  var remNumMinutes = 0
  var lightNumMinutes = 0
  var deepNumMinutes = 0
  var score = 0
  var stages: ByteArray? = null
}
