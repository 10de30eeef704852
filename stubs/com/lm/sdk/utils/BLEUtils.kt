/*
 * Stand-in for the ring vendor's SDK (no registry serves it): scanning, connecting and
 * disconnecting, against SimulatedRing, and the link's token and connecting flags.
 */
package com.lm.sdk.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import com.lm.sdk.SimulatedRing

object BLEUtils {
  private var token = false
  internal var connecting = false
    private set

  @JvmStatic fun isGetToken() = token
  @JvmStatic fun setGetToken(value: Boolean) { token = value }
  @JvmStatic fun setConnecting(value: Boolean) { connecting = value }

  @JvmStatic fun startLeScan(context: Context, callback: BluetoothAdapter.LeScanCallback) = SimulatedRing.startScan(callback)
  @JvmStatic fun stopLeScan(context: Context, callback: BluetoothAdapter.LeScanCallback) = SimulatedRing.stopScan(callback)

  /** Connecting is ignored while a connect is under way, until setConnecting(false). */
  @JvmStatic fun connectLockByBLE(context: Context, device: BluetoothDevice) = SimulatedRing.connect(device)
  @JvmStatic fun disconnectBLE(context: Context) = SimulatedRing.dropLink()
}
