/*
 * Stand-in for the ring vendor's SDK (no registry serves it): one stored record of the ring (time
 * in seconds, temperature in 0.01 degrees).
 */
package com.lm.sdk.mode

class HistoryDataBean(
  val time: Long,
  val heartRate: Int,
  val hrv: Int,
  val stress: Int,
  val bloodOxygen: Int,
  val temperature: Int,
  val steps: Int,
)
