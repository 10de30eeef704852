/*
 * Stand-in for the ring vendor's SDK (no registry serves it): the ring's commands that the module
 * sends. Each answers its listener from SimulatedRing on the main looper, as the ring's reply
 * would arrive.
 */
package com.lm.sdk

import android.app.Application
import android.content.Context
import com.lm.sdk.lmApiInter.IBatteryListenerLite
import com.lm.sdk.lmApiInter.IBindConnectRefreshListenerLite
import com.lm.sdk.lmApiInter.IBloodOxygenListenerLite
import com.lm.sdk.lmApiInter.IHeartListenerLite
import com.lm.sdk.lmApiInter.IHistoryListenerLite
import com.lm.sdk.lmApiInter.IResponseListenerLite
import com.lm.sdk.lmApiInter.ISystemControlListenerLite
import com.lm.sdk.lmApiInter.ITemperatureListenerLite
import com.lm.sdk.lmApiInter.IVersionListenerLite
import com.lm.sdk.SimulatedRing.reply

@Suppress("FunctionName")
object LmAPILite {
  private const val HEART = "heart"
  private const val Q2 = "q2"
  private const val TEMPERATURE = "temperature"
  private const val TEMPERATURE_SECONDS = 5

  private val ring = SimulatedRing

  /** The stand-in needs no Bluetooth service bound. */
  @JvmStatic fun init(application: Application) {}

  /** The stand-in has no debug output. */
  @JvmStatic fun setDebug(debug: Boolean) {}

  @JvmStatic fun addWLSCmdListener(context: Context, listener: IResponseListenerLite) { ring.listener = listener }
  @JvmStatic fun removeWLSCmdListener(context: Context) { ring.listener = null }

  @JvmStatic fun GET_BATTERY(type: Int, listener: IBatteryListenerLite) = reply { listener.battery(0, ring.battery) }

  @JvmStatic fun APP_CONNECT(time: Long, listener: IBindConnectRefreshListenerLite) = reply {
    listener.appConnect(ring.features.apply {
      battery = ring.battery
      chargingStatus = if (ring.charging) 1 else 0
      collectionInterval = ring.collectionPeriod
      gomoreAuthorization = if (ring.goMoreAuthorized) 1 else 0
    })
  }

  /** The software version first, the hardware version when software is false. */
  @JvmStatic fun GET_VERSION(software: Boolean, listener: IVersionListenerLite) = reply {
    if (software) listener.versionResult(ring.software, null) else listener.versionResult(null, ring.hardware)
  }

  @JvmStatic fun Get_BlueTooth_Name(listener: ISystemControlListenerLite) = reply { listener.readBlueToolName(0, ring.bluetoothName) }

  @JvmStatic fun Set_BlueTooth_Name(name: String, listener: ISystemControlListenerLite) = reply {
    ring.bluetoothName = name
    listener.setBlueToolName(true)
  }

  @JvmStatic fun GET_COLLECTION(listener: ISystemControlListenerLite) = reply { listener.getCollection(ring.collectionPeriod) }

  @JvmStatic fun SET_COLLECTION(seconds: Int, listener: ISystemControlListenerLite) = reply {
    ring.collectionPeriod = seconds
    listener.setCollection(true)
  }

  @JvmStatic fun RESET(listener: ISystemControlListenerLite) = reply {
    ring.factoryReset()
    listener.reset()
  }

  /** The ring restarts, which ends the link. */
  @JvmStatic fun SET_DEVICE_RESTART() = reply { ring.dropLink() }

  @JvmStatic fun START_FIND_RING() = reply { ring.findingRing = true }
  @JvmStatic fun STOP_FIND_RING() = reply { ring.findingRing = false }

  @JvmStatic fun GET_HEART_ROTA(type: Int, seconds: Int, listener: IHeartListenerLite) = ring.measure(
    HEART, seconds, notWornCode = 0, chargingCode = 2,
    error = { listener.error(it, if (it == 0) "not worn" else "charging") },
    midway = {
      listener.progress(50)
      val interval = 60_000 / ring.heartRate
      listener.rriData(1, 3, "rri:$interval\nrri:${interval + 10}\nrri:${interval - 10}")
      val green = List(4) { 2000 + ring.heartRate * it }
      listener.waveformData(1, green.size, green.joinToString("\n") { "green:$it;accX:0;accY:0;accZ:1000" }, green)
    },
    result = { listener.resultData(ring.heartRate, ring.hrv, ring.stress, ring.temperature) },
  )

  @JvmStatic fun GET_HEART_Q2_WITH_TIME(type: Byte, seconds: Byte, listener: IBloodOxygenListenerLite) = ring.measure(
    Q2, seconds.toInt(), notWornCode = 0, chargingCode = 2,
    error = { listener.error(it, if (it == 0) "not worn" else "charging") },
    midway = {
      listener.progress(50)
      val red = List(4) { 1500 + ring.bloodOxygen * it }
      listener.waveformData(1, red.size, red.joinToString("\n") { "red:$it;ied:${it / 2};accX:0;accY:0;accZ:1000" }, red)
    },
    result = { listener.resultData(ring.heartRate, ring.bloodOxygen, ring.temperature) },
  )

  @JvmStatic fun READ_TEMP(listener: ITemperatureListenerLite) = ring.measure(
    TEMPERATURE, TEMPERATURE_SECONDS, notWornCode = 2, chargingCode = 4,
    error = { listener.error(it) },
    midway = {},
    result = { listener.resultData(ring.temperature) },
  )

  @JvmStatic fun STOP_HEART(listener: IHeartListenerLite) {
    ring.cancel(HEART)
    reply { listener.stopHeart() }
  }

  @JvmStatic fun STOP_Q2(listener: IBloodOxygenListenerLite) {
    ring.cancel(Q2)
    reply { listener.stopQ2() }
  }

  /** The records from startTime (seconds) on, one reply each, then the end of the upload. */
  @JvmStatic fun READ_HISTORY(type: Int, startTime: Long, listener: IHistoryListenerLite) {
    for (record in ring.history.filter { it.time >= startTime }) reply { listener.historyData(record) }
    reply { listener.historyFinish() }
  }
}
