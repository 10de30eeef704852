/*
 * Stand-in for the ring vendor's SDK (no registry serves it): tells a ring's advert from another
 * device's by the manufacturer data that a ring sends.
 */
package com.lm.sdk

import android.bluetooth.BluetoothDevice

object LogicalApi {
  /** The device when its advert is a ring's, else null. */
  @JvmStatic
  fun getBleDeviceInfoWhenBleScan(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray?, connectable: Boolean): BluetoothDevice? {
    if (scanRecord == null) return null
    var i = 0
    // Each AD structure: its length, its type, then length - 1 bytes of data.
    while (i < scanRecord.size) {
      val length = scanRecord[i].toInt() and 0xFF
      if (length == 0 || i + length >= scanRecord.size) return null
      if (scanRecord[i + 1] == 0xFF.toByte() &&
        scanRecord.copyOfRange(i + 2, i + 1 + length).contentEquals(SimulatedRing.RING_DATA)
      ) return device
      i += length + 1
    }
    return null
  }
}
