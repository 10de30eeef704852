/*
 * Drives ChipletRingModule through a ModuleHolder under Robolectric, with SimulatedRing standing
 * in for the ring, and checks each promise's value or rejection code and the events the module
 * emits. setUp resets the simulated ring, empties RingLogger, grants the three permissions, turns
 * the adapter on and builds a fresh host whose onEvent appends to events. Most tests then put a
 * ring in range and connect before they call commands. Simulated time moves only through idle, so
 * timer tests step to one millisecond before a deadline and then one more, which pins the
 * deadline's exact length.
 */
package app.ring

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import com.lm.sdk.SimulatedRing
import com.lm.sdk.mode.GoMoreSleep
import com.lm.sdk.mode.HistoryDataBean
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.SettledPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChipletRingModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val permissions = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
  private val address = "C0:FF:EE:00:00:01"
  /**
   * Every emitted event as its name and body, in order; connect() clears it so later asserts see
   * only what the test itself caused.
   */
  private val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  /**
   * Reassigned by tests that need a module built without a context.
   */
  private lateinit var host: ModuleHolder<ChipletRingModule>

  @Before
  fun setUp() {
    // SimulatedRing is reached through its type, not through an instance, so its settings (silent,
    // worn, charging, history, and so on) carry over from test to test unless reset here.
    SimulatedRing.reset()
    // RingLogger is an object whose lines outlive each test; collecting here drains them so
    // crashStagesAreCollectedOnce sees only its own lines.
    RingLogger.collect(app)
    shadowOf(app).grantPermissions(*permissions)
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    host = newHost(app)
  }

  /**
   * A null context gives a module whose commands reject with ERR_RING_SDK_INIT and whose
   * getInstalledVersionCode resolves to -1, as the tests below expect.
   */
  private fun newHost(context: android.content.Context?) =
    ModuleHolder(ChipletRingModule(), AppContext(context)).apply {
      onEvent = { name, body -> events += name to body }
      create()
    }

  /**
   * Moves the main looper's clock forward by ms and runs every task due by then; with 0 it runs
   * only tasks that are already due.
   */
  private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /**
   * Runs only what is due right away, so a promise that waits on the ring or on a timer can still
   * be unsettled when this returns.
   */
  private fun call(name: String, vararg args: Any?): SettledPromise = host.callAsync(name, *args).also { idle() }

  /**
   * A null name still gets an advert built from "", and every ring reports RSSI -58, the value the
   * scan events carry.
   */
  private fun inRange(address: String, name: String?, advert: ByteArray = SimulatedRing.advertOf(name ?: "")) {
    val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
    shadowOf(device).setName(name)
    SimulatedRing.inRange += SimulatedRing.Advert(device, -58, advert)
  }

  /**
   * 700 ms is enough for the simulated ring to answer: connectAndDisconnect sees the promise
   * unsettled before this wait and settled after it. Clearing events drops the connection-state
   * events.
   */
  private fun connect() {
    inRange(address, "Ring")
    call("connect", address)
    idle(700)
    events.clear()
  }

  /**
   * The type has the form "done:heartRate" or "error:temperature"; the !! assumes every
   * onMeasurement event carries a body.
   */
  private fun measurements(type: String) = events.filter { it.first == "onMeasurement" && it.second!!["type"] == type }.map { it.second!! }

  /**
   * A resolved promise has a null code, so this fails both for a resolve and for the wrong
   * rejection.
   */
  private fun assertRejected(code: String, promise: SettledPromise) = assertEquals(code, promise.code)

  /**
   * In connectAndDisconnect a disconnect yields both "disconnected" and "failed"; after destroy
   * the test expects only "disconnected".
   */
  @Test
  fun destroyRemovesTheConnectionListener() {
    connect()
    host.destroy()
    call("disconnect")
    assertEquals(listOf("disconnected"), events.map { it.second!!["state"] })
  }

  @Test
  fun everyCommandRejectsWhenTheSdkFailedToInitialise() {
    host = newHost(null)
    for (name in listOf("startScan", "getBattery", "measureHeartRate", "readHistory")) {
      // readHistory takes a start time, passed here as null.
      val promise = if (name == "readHistory") call(name, null) else call(name)
      assertRejected("ERR_RING_SDK_INIT", promise)
    }
  }

  @Test
  fun getInstalledVersionCode() {
    // Robolectric lets the test write the version code straight into the package info that the
    // module reads.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 42
    assertEquals(42L, call("getInstalledVersionCode").value)
    // callAsync is read without idle: the value is expected at once.
    assertEquals(-1L, newHost(null).callAsync("getInstalledVersionCode").value)
  }

  @Test
  fun permissionsAreCheckedAndRequested() {
    // Denying one of the three permissions is enough for hasPermissions, requestPermissions,
    // startScan and connect to fail, and regranting them turns both checks back to true.
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
    assertEquals(false, call("hasPermissions").value)
    assertEquals(false, call("requestPermissions").value)
    assertRejected("ERR_RING_PERMISSION", call("startScan"))
    assertRejected("ERR_RING_PERMISSION", call("connect", address))
    shadowOf(app).grantPermissions(*permissions)
    assertEquals(true, call("hasPermissions").value)
    assertEquals(true, call("requestPermissions").value)
  }

  @Test
  fun scanReportsRingsOnly() {
    inRange(address, "Ring")
    // Only the ring named "Ring" may be reported: the device whose advert has extra bytes and the
    // device with no name are both left out.
    inRange("C0:FF:EE:00:00:02", "Headphones", SimulatedRing.advertOf("Headphones", byteArrayOf(0x4C, 0x00)))
    inRange("C0:FF:EE:00:00:03", null)
    assertTrue(call("startScan").settled)
    assertEquals(listOf(mapOf("name" to "Ring", "address" to address, "rssi" to -58)), events.map { it.second })

    events.clear()
    // With no idle between start and stop, stopScan runs before any result is delivered, and the
    // test expects no event at all.
    host.callAsync("startScan")
    host.callAsync("stopScan")
    idle()
    assertTrue(events.isEmpty())
  }

  @Test
  fun scanAndConnectNeedBluetooth() {
    // With the adapter off, both calls reject with ERR_BLUETOOTH_OFF.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
    assertRejected("ERR_BLUETOOTH_OFF", call("startScan"))
    assertRejected("ERR_BLUETOOTH_OFF", call("connect", address))
  }

  @Test
  fun connectAndDisconnect() {
    inRange(address, "Ring")
    val promise = call("connect", address)
    assertFalse(promise.settled)
    idle(700)
    assertTrue(promise.settled)
    assertNull(promise.code)
    assertEquals(true, call("isConnected").value)
    call("disconnect")
    assertEquals(false, call("isConnected").value)
    // The state sequence for one connect and one disconnect; "failed" follows "disconnected".
    assertEquals(listOf("connecting", "connected", "disconnected", "failed"), events.map { it.second!!["state"] })

    // A silent ring never answers, so connect stays pending until the disconnect rejects it as
    // cancelled.
    SimulatedRing.silent = true
    val pending = call("connect", address)
    call("disconnect")
    assertRejected("ERR_RING_CONNECT_CANCELLED", pending)
  }

  @Test
  fun connectFailures() {
    // "12:34" is rejected as an address; a valid address with no ring in range fails and emits the
    // "failed" state.
    assertRejected("ERR_RING_ADDRESS", call("connect", "12:34"))
    assertRejected("ERR_RING_CONNECT", call("connect", address))
    assertEquals("failed", events.last().second!!["state"])

    inRange(address, "Ring")
    // Two connects with no idle between them: the first is rejected as superseded at once. SILENT
    // is set before the looper runs, so the second never gets an answer and times out at exactly
    // 20,000 ms.
    val first = host.callAsync("connect", address)
    val second = host.callAsync("connect", address)
    assertRejected("ERR_RING_CONNECT_SUPERSEDED", first)
    SimulatedRing.silent = true
    idle(19_999)
    assertFalse(second.settled)
    idle(1)
    assertRejected("ERR_RING_CONNECT_TIMEOUT", second)
  }

  @Test
  fun switchingToARingThatNeverAnswersTimesOut() {
    connect()
    inRange("C0:FF:EE:00:00:02", "Ring")
    SimulatedRing.silent = true
    val promise = call("connect", "C0:FF:EE:00:00:02")
    idle(19_999)
    assertFalse(promise.settled)
    idle(1)
    assertRejected("ERR_RING_CONNECT_TIMEOUT", promise)
  }

  @Test
  fun commandsNeedAConnectedRing() {
    // Each of these rejects without a connection; checkWearing instead resolves with a map whose
    // reason is RING_NOT_CONNECTED.
    for (name in listOf("getBattery", "getCapabilities", "getVersion", "getBluetoothName", "getCollectionPeriod",
      "factoryReset", "restartDevice", "flashLed", "measureHeartRate", "getGoMoreMcuId", "getGoMoreSleep")) {
      assertRejected("ERR_RING_NOT_CONNECTED", call(name))
    }
    assertRejected("ERR_RING_NOT_CONNECTED", call("setGoMoreUser", 170, 65, 30, 1))
    assertRejected("ERR_RING_NOT_CONNECTED", call("readHistory", null))
    assertEquals(mapOf("connected" to false, "wearing" to false, "reason" to "RING_NOT_CONNECTED"), call("checkWearing").value)
  }

  @Test
  fun deviceQueries() {
    connect()
    // Battery and charging come from SimulatedRing; getCapabilities also reports the battery and
    // the default collection interval of 600.
    SimulatedRing.battery = 55
    assertEquals(55, call("getBattery").value)

    SimulatedRing.charging = true
    val caps = call("getCapabilities").value as Map<*, *>
    assertEquals(true, caps["heartRate"])
    assertEquals(false, caps["ecg"])
    assertEquals(true, caps["charging"])
    assertEquals(55, caps["battery"])
    assertEquals(600, caps["collectionInterval"])

    assertEquals(mapOf("software" to "2.3.1", "hardware" to "R02"), call("getVersion").value)
  }

  /**
   * With a silent ring, each query waits for its own deadline: 10,000 ms for most, 12,000 for
   * getVersion and 15,000 for factoryReset.
   */
  @Test
  fun eachWaitingCommandTimesOutWithItsOwnCode() {
    connect()
    SimulatedRing.silent = true
    val calls = listOf(
      Triple(host.callAsync("getBattery"), 10_000L, "ERR_RING_BATTERY_TIMEOUT"),
      Triple(host.callAsync("getCapabilities"), 10_000L, "ERR_RING_CMD_TIMEOUT"),
      Triple(host.callAsync("getVersion"), 12_000L, "ERR_RING_CMD_TIMEOUT"),
      Triple(host.callAsync("getGoMoreMcuId"), 10_000L, "ERR_RING_CMD_TIMEOUT"),
      Triple(host.callAsync("setGoMoreUser", 170, 65, 30, 1), 10_000L, "ERR_RING_CMD_TIMEOUT"),
      Triple(host.callAsync("factoryReset"), 15_000L, "ERR_RING_CMD_TIMEOUT"),
    )
    // Sorted by delay, the loop starts at 9,999: the 10,000 entries are checked unsettled, the
    // clock moves 1 ms and all of them are rejected. Then 2,000 more for getVersion and 3,000 more
    // for factoryReset. sortedBy keeps equal delays in their listed order.
    var elapsed = 9_999L
    idle(elapsed)
    for ((promise, delay, code) in calls.sortedBy { it.second }) {
      if (delay > elapsed) {
        assertFalse(promise.settled)
        idle(delay - elapsed)
        elapsed = delay
      }
      assertRejected(code, promise)
    }
    // A write gets its own 10,000 ms timeout.
    val write = host.callAsync("setGoMoreAuthorization", "key")
    idle(10_000)
    assertRejected("ERR_RING_CMD_TIMEOUT", write)
  }

  @Test
  fun getVersionResolvesWithAHalfAnswerWhenTheSecondNeverComes() {
    connect()
    val promise = host.callAsync("getVersion")
    // Lets exactly one queued main-looper task run before the ring goes silent; the test expects
    // it to have delivered only the software version, so after 12,000 ms the promise resolves with
    // hardware as "".
    shadowOf(Looper.getMainLooper()).runOneTask()
    SimulatedRing.silent = true
    idle(12_000)
    assertEquals(mapOf("software" to "2.3.1", "hardware" to ""), promise.value)
  }

  @Test
  fun aNewQuerySupersedesTheOneWaiting() {
    connect()
    // A second call of the same query rejects the waiting one with a superseded code, while the
    // second resolves; getBattery has its own code.
    for ((name, code) in listOf("getBattery" to "ERR_RING_BATTERY_SUPERSEDED", "getVersion" to "ERR_RING_CMD_SUPERSEDED",
      "getGoMoreSleep" to "ERR_RING_CMD_SUPERSEDED", "getBluetoothName" to "ERR_RING_CMD_SUPERSEDED")) {
      val first = host.callAsync(name)
      val second = call(name)
      assertRejected(code, first)
      assertTrue(second.settled && second.code == null)
    }
  }

  @Test
  fun settingsAreWrittenReadBackAndReset() {
    connect()
    assertEquals("ChipletRing", call("getBluetoothName").value)
    // The name is stored trimmed. factoryReset brings back the name and the period of 600.
    assertEquals(true, call("setBluetoothName", "  My ring ").value)
    assertEquals("My ring", call("getBluetoothName").value)
    assertEquals(600, call("getCollectionPeriod").value)
    assertEquals(true, call("setCollectionPeriod", 900).value)
    assertEquals(900, call("getCollectionPeriod").value)

    assertEquals(true, call("factoryReset").value)
    assertEquals("ChipletRing", call("getBluetoothName").value)
    assertEquals(600, call("getCollectionPeriod").value)

    // restartDevice settles, and the ring then counts as not connected, with "failed" as the last
    // state.
    assertTrue(call("restartDevice").settled)
    assertEquals(false, call("isConnected").value)
    assertEquals("failed", events.last().second!!["state"])
  }

  @Test
  fun settingsAreChecked() {
    connect()
    // A blank name counts as empty. 59 and 14,401 are out of range, while 600 and 900 are
    // accepted. While a measurement runs, even reading the period is busy.
    assertRejected("ERR_RING_NAME_EMPTY", call("setBluetoothName", "   "))
    assertRejected("ERR_RING_NAME_TOO_LONG", call("setBluetoothName", "戒指戒指戒指戒指戒指戒指"))
    assertRejected("ERR_RING_PERIOD_RANGE", call("setCollectionPeriod", 59))
    assertRejected("ERR_RING_PERIOD_RANGE", call("setCollectionPeriod", 14_401))
    call("measureHeartRate")
    assertRejected("ERR_RING_BUSY", call("setCollectionPeriod", 600))
    assertRejected("ERR_RING_BUSY", call("getCollectionPeriod"))
  }

  @Test
  fun flashLedLightsTheRingForThreeSeconds() {
    connect()
    // The ring starts its find feedback at once; FlashLedFinishTask turns it off and resolves at
    // exactly 3,000 ms.
    val promise = call("flashLed")
    assertTrue(SimulatedRing.findingRing)
    idle(2_999)
    assertFalse(promise.settled)
    idle(1)
    assertTrue(promise.settled)
    assertFalse(SimulatedRing.findingRing)
  }

  @Test
  fun heartRateMeasurementStreamsOnlyWhenAsked() {
    connect()
    // measureHeartRate settles at once; its results come over the next 30,000 ms as one progress
    // event at 50, one done event, one onRri and one onWaveform with count 4.
    assertEquals(true, call("setWaveformStreaming", true, 300).value)
    assertTrue(call("measureHeartRate").settled)
    idle(30_000)
    assertEquals(50, measurements("progress:heartRate").single()["progress"])
    val done = measurements("done:heartRate").single()
    assertEquals(72.0, done["value"])
    assertEquals(48.0, done["hrv"])
    assertEquals(listOf(833, 843, 823), events.single { it.first == "onRri" }.second!!["intervals"])
    assertEquals(4, events.single { it.first == "onWaveform" }.second!!["count"])

    events.clear()
    // With streaming off, the done event still comes, but no onRri or onWaveform events.
    call("setWaveformStreaming", false, 0)
    call("measureHeartRate")
    idle(30_000)
    assertEquals(1, measurements("done:heartRate").size)
    assertTrue(events.none { it.first == "onRri" || it.first == "onWaveform" })
  }

  @Test
  fun aSecondMeasurementIsBusyUntilStopped() {
    connect()
    call("measureHeartRate")
    // One measurement at a time: the others are busy, and checkWearing answers MEASURING without
    // waiting. After stopMeasure no done event comes and a new measurement starts.
    assertRejected("ERR_RING_BUSY", call("measureBloodOxygen"))
    assertRejected("ERR_RING_BUSY", call("measureTemperature"))
    assertEquals(mapOf("connected" to true, "wearing" to false, "reason" to "MEASURING"), call("checkWearing").value)
    call("stopMeasure")
    idle(30_000)
    assertTrue(measurements("done:heartRate").isEmpty())
    assertNull(call("measureBloodOxygen").code)
  }

  @Test
  fun bloodOxygenAndTemperature() {
    connect()
    call("setWaveformStreaming", true, 0)
    call("measureBloodOxygen")
    idle(30_000)
    assertEquals(98.0, measurements("done:bloodOxygen").single()["value"])
    // The waveform's source names the measurement that sent it, as BloodOxygenListener passes
    // "bloodOxygen".
    assertEquals("bloodOxygen", events.single { it.first == "onWaveform" }.second!!["source"])

    call("measureTemperature")
    idle(5_000)
    assertEquals(36.5, measurements("done:temperature").single()["value"])
  }

  @Test
  fun measurementsOnARingThatIsNotWornEndInAnError() {
    connect()
    SimulatedRing.worn = false
    // On a ring that is not worn, each measurement ends with a NOT_WORN error that is already
    // present after the first idle; a charging ring gives CHARGING for temperature.
    for ((name, metric) in listOf("measureHeartRate" to "heartRate", "measureBloodOxygen" to "bloodOxygen", "measureTemperature" to "temperature")) {
      call(name)
      assertEquals("NOT_WORN", measurements("error:$metric").single()["reason"])
    }
    SimulatedRing.worn = true
    SimulatedRing.charging = true
    call("measureTemperature")
    assertEquals("CHARGING", measurements("error:temperature").last()["reason"])
  }

  @Test
  fun checkWearing() {
    connect()
    // A worn ring answers within 20,000 ms with its heart rate of 72, while a ring that is not
    // worn resolves NOT_WORN at once.
    val worn = call("checkWearing")
    idle(20_000)
    assertEquals(mapOf("connected" to true, "wearing" to true, "reason" to "WORN", "heartRate" to 72), worn.value)

    SimulatedRing.worn = false
    assertEquals(mapOf("connected" to true, "wearing" to false, "reason" to "NOT_WORN"), call("checkWearing").value)

    SimulatedRing.worn = true
    SimulatedRing.silent = true
    val silent = call("checkWearing")
    // A silent ring settles at exactly 25,000 ms as TIMEOUT, without a heartRate key, and the
    // heart-rate measurement that follows is not busy.
    idle(24_999)
    assertFalse(silent.settled)
    idle(1)
    assertEquals(mapOf("connected" to true, "wearing" to false, "reason" to "TIMEOUT"), silent.value)
    assertNull(call("measureHeartRate").code)
  }

  @Test
  fun readHistoryFromTheStartTimeOn() {
    connect()
    SimulatedRing.history += HistoryDataBean(1_000, 60, 40, 20, 97, 3600, 100)
    SimulatedRing.history += HistoryDataBean(2_000, 70, 45, 25, 98, 3620, 250)
    // The start time 1,500 leaves out the record at 1,000. A second readHistory while one is
    // gathering is busy; with null, both records come back.
    val promise = host.callAsync("readHistory", 1_500L)
    assertRejected("ERR_RING_BUSY", host.callAsync("readHistory", null))
    idle()
    assertEquals(listOf(mapOf<String, Any>("time" to 2_000L, "heartRate" to 70, "hrv" to 45, "stress" to 25, "bloodOxygen" to 98, "temperature" to 3620, "steps" to 250)), promise.value)
    assertEquals(2, (call("readHistory", null).value as List<*>).size)
  }

  @Test
  fun goMoreAuthorisationAndUser() {
    connect()
    // An unauthorised ring still reports its MCU id, and setGoMoreAuthorization resolves ok false
    // with that id instead of rejecting.
    assertEquals(mapOf("authorized" to false, "mcuId" to "A1B2C3D4"), call("getGoMoreMcuId").value)
    assertEquals(mapOf("ok" to false, "mcuId" to "A1B2C3D4"), call("setGoMoreAuthorization", "key").value)
    SimulatedRing.goMoreAuthorized = true
    assertEquals(true, (call("getGoMoreMcuId").value as Map<*, *>)["authorized"])
    assertEquals(true, call("setGoMoreUser", 170, 65, 30, 1).value)
    assertEquals(listOf(170, 65, 30, 1), SimulatedRing.goMoreUser)
  }

  @Test
  fun goMoreSleep() {
    connect()
    assertEquals(emptyList<Any>(), call("getGoMoreSleep").value)
    // A record with no stages gives an empty list; the stage bytes come back as a list of Ints.
    SimulatedRing.sleep += GoMoreSleep().apply { startTs = 100; endTs = 200; score = 80 }
    SimulatedRing.sleep += GoMoreSleep().apply { type = 1; stages = byteArrayOf(1, 2, 3) }
    val sleep = call("getGoMoreSleep").value as List<*>
    assertEquals(80, (sleep[0] as Map<*, *>)["score"])
    assertEquals(emptyList<Int>(), (sleep[0] as Map<*, *>)["stages"])
    assertEquals(listOf(1, 2, 3), (sleep[1] as Map<*, *>)["stages"])
  }

  @Test
  fun crashStagesAreCollectedOnce() {
    // consumeNativeCrashLogs returns each line only once.
    call("setCrashStage", "scan")
    assertEquals(listOf("scan"), call("consumeNativeCrashLogs").value)
    assertEquals(emptyList<String>(), call("consumeNativeCrashLogs").value)

    val promise = SettledPromise()
    // The test expects calling a PromiseHandler with no arguments to log exactly the promise's
    // string form.
    PromiseHandler()(emptyArray(), promise)
    assertEquals(listOf(promise.toString()), call("consumeNativeCrashLogs").value)
  }
}
