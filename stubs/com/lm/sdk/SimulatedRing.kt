/*
 * Stand-in for the ring itself (a device) behind the stand-in of the vendor's SDK: the state of one
 * simulated ring, which the example and the tests set, and the Bluetooth link to it. The SDK's
 * commands answer from this state on the main looper, as the ring's replies would arrive; a command
 * that sets something changes it. Only a linked ring answers, and a silent one answers nothing.
 */
package com.lm.sdk

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.os.Handler
import android.os.Looper
import com.lm.sdk.lmApiInter.IResponseListenerLite
import com.lm.sdk.mode.GoMoreSleep
import com.lm.sdk.mode.HistoryDataBean
import com.lm.sdk.mode.SystemControlLiteBean
import com.lm.sdk.utils.BLEUtils

object SimulatedRing {
  /** A device in range: what it advertises, and how strongly. */
  class Advert(val device: BluetoothDevice, val rssi: Int, val scanRecord: ByteArray)

  /** The manufacturer data that a ring advertises: the company id 0xFFFF (reserved for tests), then "RING". */
  val RING_DATA = byteArrayOf(-1, -1) + "RING".toByteArray()

  val inRange = mutableListOf<Advert>()
  var silent = false
  var battery = 0
  var charging = false
  var worn = true
  var software = ""
  var hardware = ""
  var mcuId = ""
  var goMoreAuthorized = false
  /** The capability flags; battery, charging, collection period and authorisation are filled in when the ring sends them. */
  var features = SystemControlLiteBean()
  var heartRate = 0
  var hrv = 0
  var stress = 0
  var bloodOxygen = 0
  /** In 0.01 degrees: 3650 is 36.5. */
  var temperature = 0
  val history = mutableListOf<HistoryDataBean>()
  val sleep = mutableListOf<GoMoreSleep>()

  // What a factory reset brings back.
  var bluetoothName = ""
  var collectionPeriod = 0
  var goMoreUser: List<Int> = emptyList()
  /** Whether the ring flashes and vibrates to be found. */
  var findingRing = false

  /** The address of the ring that the phone is linked to. */
  private var linkedAddress: String? = null
  internal var listener: IResponseListenerLite? = null
  private var scanCallback: BluetoothAdapter.LeScanCallback? = null
  private var main = Handler(Looper.getMainLooper())

  /** A new ring, worn and out of range, with no link, no listener and nothing on its way. */
  fun reset() {
    main.removeCallbacksAndMessages(null)
    main = Handler(Looper.getMainLooper())
    inRange.clear()
    silent = false
    battery = 80
    charging = false
    worn = true
    software = "2.3.1"
    hardware = "R02"
    mcuId = "A1B2C3D4"
    goMoreAuthorized = false
    features = SystemControlLiteBean().apply {
      heartRate = 1; blood = 1; variability = 1; pressure = 1; temperature = 1; stepCounting = 1; gomoreSleep = 1
    }
    heartRate = 72
    hrv = 48
    stress = 30
    bloodOxygen = 98
    temperature = 3650
    history.clear()
    sleep.clear()
    factoryReset()
    linkedAddress = null
    listener = null
    scanCallback = null
    BLEUtils.setGetToken(false)
    BLEUtils.setConnecting(false)
  }

  internal fun factoryReset() {
    bluetoothName = "ChipletRing"
    collectionPeriod = 600
    goMoreUser = emptyList()
    findingRing = false
  }

  /** An advert with a complete local name (AD type 0x09) and manufacturer data (AD type 0xFF). */
  fun advertOf(name: String, manufacturerData: ByteArray = RING_DATA): ByteArray {
    val nameBytes = name.toByteArray()
    return byteArrayOf((nameBytes.size + 1).toByte(), 0x09) + nameBytes +
      byteArrayOf((manufacturerData.size + 1).toByte(), -1) + manufacturerData
  }

  /** A reply of the linked ring, delayMs from now; token groups the replies of one measurement. */
  internal fun reply(delayMs: Long = 0L, token: Any? = null, answer: () -> Unit) {
    main.postDelayed({ if (linkedAddress != null && !silent) answer() }, token, delayMs)
  }

  /** Stops the replies of one measurement that are still on their way. */
  internal fun cancel(token: Any) = main.removeCallbacksAndMessages(token)

  /**
   * A measurement of the given length: an error at once when the ring is charging or not worn;
   * otherwise midway halfway through and result at the end.
   */
  internal fun measure(token: Any, seconds: Int, notWornCode: Int, chargingCode: Int, error: (Int) -> Unit, midway: () -> Unit, result: () -> Unit) {
    cancel(token)
    when {
      charging -> reply(token = token) { error(chargingCode) }
      !worn -> reply(token = token) { error(notWornCode) }
      else -> {
        reply(seconds * 500L, token, midway)
        reply(seconds * 1000L, token, result)
      }
    }
  }

  internal fun startScan(callback: BluetoothAdapter.LeScanCallback) {
    scanCallback = callback
    for (advert in inRange.toList()) {
      main.post { if (scanCallback === callback) callback.onLeScan(advert.device, advert.rssi, advert.scanRecord) }
    }
  }

  internal fun stopScan(callback: BluetoothAdapter.LeScanCallback) {
    if (scanCallback === callback) scanCallback = null
  }

  /** The phone reports connecting, then success (code 7) from a ring in range, or failure. */
  internal fun connect(device: BluetoothDevice) {
    if (BLEUtils.connecting) return
    BLEUtils.setConnecting(true)
    val ring = inRange.firstOrNull {
      it.device.address.equals(device.address, ignoreCase = true) &&
        LogicalApi.getBleDeviceInfoWhenBleScan(it.device, it.rssi, it.scanRecord, false) != null
    }
    main.post { listener?.lmBleConnecting(0) }
    if (ring == null) {
      main.post { listener?.lmBleConnectionFailed(-1) }
      return
    }
    main.post {
      if (silent) return@post
      linkedAddress = ring.device.address
      listener?.lmBleConnectionSucceeded(7)
    }
  }

  /** The end of the link, reported as a failure; the ring's replies still on their way are lost. */
  internal fun dropLink() {
    if (linkedAddress == null) return
    linkedAddress = null
    main.removeCallbacksAndMessages(null)
    main.post { listener?.lmBleConnectionFailed(0) }
  }

  init {
    reset()
  }
}
