/*
 * The start: plays the Expo host's part, and no more, with Robolectric as Android. It creates both
 * modules as the host would, runs OnCreate, puts one simulated ring in range, makes the calls that
 * the app would make and prints each result and event. It asserts nothing and is not one of the
 * tests: JUnit only starts it inside Robolectric, through `mvn -Pexample test`.
 */
package app.example

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import app.ring.ChipletRingModule
import app.sedentary.SedentaryModule
import com.lm.sdk.SimulatedRing
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    // The phone: Bluetooth on, and the permissions that the user granted.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    // One ring in range.
    val address = "C0:FF:EE:00:00:01"
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    shadowOf(device).setName("ChipletRing")
    SimulatedRing.inRange += SimulatedRing.Advert(device, -58, SimulatedRing.advertOf("ChipletRing"))

    val ring = ModuleHolder(ChipletRingModule(), AppContext(app))
    ring.onEvent = { name, body -> println("    event $name $body") }
    ring.create()
    fun call(name: String, vararg args: Any?, waitMs: Long = 0) {
      println("ChipletRing.$name(${args.joinToString()})")
      val promise = ring.callAsync(name, *args)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMs))
      println("    -> $promise")
    }
    call("startScan")
    call("stopScan")
    call("connect", address, waitMs = 1_000)
    call("getBattery")
    call("measureHeartRate", waitMs = 30_000)
    call("disconnect")
    ring.destroy()

    val sedentary = ModuleHolder(SedentaryModule(), AppContext(app))
    sedentary.create()
    println("Sedentary.start(45, 9, 21, true)\n    -> ${sedentary.call("start", 45, 9, 21, true)}")
    println("Sedentary.getStats()\n    -> ${sedentary.call("getStats")}")
  }
}
