/*
 * Drives SedentaryModule through a ModuleHolder under Robolectric, reading its "sedentary.cfg"
 * preferences and the shadow AlarmManager, NotificationManager and Vibrator. Tests set
 * lastActiveAt back in time to act out sitting, then fire the next alarm and idle the main looper
 * so that SedentaryReceiver runs. They then check the new alarm's delay, the notification and the
 * day's counts. Allowed hours are built around the current hour so the outcome does not depend on
 * the time of day.
 */
package app.sedentary

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.sedentary.SedentaryReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class SedentaryModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val prefs = app.getSharedPreferences("sedentary.cfg", Context.MODE_PRIVATE)
  private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
  private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
  private val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
  /**
   * The hour when the test class is built; start's allowed hours are based on it.
   */
  private val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
  private val host = ModuleHolder(SedentaryModule(), AppContext(app)).apply { create() }
  private val minute = 60_000L

  private fun now() = System.currentTimeMillis()

  /** Hours that hold this hour and the next, or, with inside false, neither. */
  private fun start(intervalMin: Int, inside: Boolean = true) =
    if (inside) host.call("start", intervalMin, hour, (hour + 2) % 24, true)
    else host.call("start", intervalMin, (hour + 2) % 24, (hour + 3) % 24, true)

  /**
   * A 2,000 ms tolerance, because now() is read again after the module has set the alarm.
   */
  private fun assertAlarmIn(delayMs: Long) =
    assertEquals(delayMs.toDouble(), (alarms.peekNextScheduledAlarm()!!.triggerAtTime - now()).toDouble(), 2_000.0)

  private fun fireAlarm() {
    // Fires the earliest alarm, then idles so that the broadcast it sends reaches
    // SedentaryReceiver.
    alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Setting lastActiveAt back by minutes makes the module see that many minutes of sitting.
   */
  private fun sitFor(minutes: Long) = prefs.edit().putLong("lastActiveAt", now() - minutes * minute).apply()

  private fun stats() = host.call("getStats") as Map<*, *>

  @Test
  fun startAndStop() {
    assertEquals(false, host.call("isEnabled"))
    // The test expects a 5-minute interval to give an alarm in 15 minutes.
    assertEquals(true, start(5))
    assertEquals(true, host.call("isEnabled"))
    assertAlarmIn(15 * minute)
    assertEquals(true, host.call("stop"))
    assertEquals(false, host.call("isEnabled"))
    assertNull(alarms.peekNextScheduledAlarm())
    // Without a context, start reports false.
    assertEquals(false, ModuleHolder(SedentaryModule(), AppContext(null)).call("start", 45, 9, 21, true))
  }

  @Test
  fun updateConfigAndRescheduleCountFromTheLastActivity() {
    // Both return false before start.
    assertEquals(false, host.call("updateConfig", 45, 9, 21, true))
    assertEquals(false, host.call("reschedule"))
    start(30)
    sitFor(30)
    // 30 of 45 minutes already sat leaves 15; the end hour 25 is not taken, and stats keep 21.
    assertEquals(true, host.call("updateConfig", 45, 8, 25, false))
    assertAlarmIn(15 * minute)
    assertEquals(21, stats()["endHour"])
    sitFor(120)
    // Once the interval is overdue (120 of 45 minutes), the next alarm comes in 5,000 ms.
    assertEquals(true, host.call("reschedule"))
    assertAlarmIn(5_000)
  }

  @Test
  fun markActiveRestartsTheInterval() {
    start(45)
    sitFor(40)
    val at = now() - 2 * minute
    // The time arrives as a Double, as from JavaScript, and is stored as a Long; the alarm
    // restarts the full 45 minutes.
    assertEquals(true, host.call("markActiveAt", at.toDouble()))
    assertEquals(at, prefs.getLong("lastActiveAt", 0))
    assertAlarmIn(45 * minute)
    sitFor(40)
    assertEquals(true, host.call("markActive"))
    assertEquals(0, stats()["currentSeatedMinutes"])
  }

  @Test
  fun ringActivityAndSleepGuard() {
    start(45)
    // Negative steps are stored as 0.
    assertEquals(true, host.call("setRingActivity", 1_000.0, -5))
    assertEquals(1_000L, stats()["ringActiveAt"])
    assertEquals(0, stats()["ringActiveSteps"])

    sitFor(60)
    // While the sleep guard lasts, the alarm comes in 15 minutes and no sitting is counted.
    assertEquals(true, host.call("setSleepGuard", (now() + 60 * minute).toDouble()))
    assertAlarmIn(15 * minute)
    assertEquals(0, stats()["currentSeatedMinutes"])

    val guardEnd = now() - 10 * minute
    prefs.edit().putLong("sleepGuardUntil", guardEnd).apply()
    // Clearing a guard that ended 10 minutes ago moves lastActiveAt to the guard's end, so the
    // alarm restarts the full 45 minutes.
    assertEquals(true, host.call("setSleepGuard", 0.0))
    assertEquals(guardEnd, prefs.getLong("lastActiveAt", 0))
    assertAlarmIn(45 * minute)
  }

  @Test
  fun vibration() {
    vibrator.setHasVibrator(true)
    assertEquals(true, host.call("hasVibrator"))
    assertEquals(true, host.call("vibratePreview"))
    assertTrue(vibrator.isVibrating)
    vibrator.setHasVibrator(false)
    assertEquals(false, host.call("hasVibrator"))
    assertEquals(false, host.call("vibratePreview"))
  }

  @Test
  fun theAlarmRemindsAfterSittingLongEnoughAndCountsToday() {
    vibrator.setHasVibrator(true)
    start(15)
    sitFor(20)
    // 20 minutes of sitting against 15 gives a notification whose text holds 20, a vibration, a
    // fresh 15-minute alarm, one reminder and 20 seated minutes for today.
    fireAlarm()
    val notification = notifications.allNotifications.single()
    assertTrue(notification.extras.getString("android.text")!!.contains("20"))
    assertTrue(vibrator.isVibrating)
    assertAlarmIn(15 * minute)
    assertEquals(1, stats()["todayReminders"])
    assertEquals(20, stats()["todaySeatedMinutes"])
    assertEquals(0, stats()["currentSeatedMinutes"])

    // A time a day later is another local day, so both of today's counts go back to 0.
    SedentaryScheduler.refreshDay(prefs, now() + 24 * 60 * minute)
    assertEquals(0, prefs.getInt("todayReminders", -1))
    assertEquals(0, prefs.getInt("todaySeatedMin", -1))
  }

  @Test
  fun theAlarmHoldsBackTheReminder() {
    start(15)
    sitFor(20)
    val ringActiveAt = now() - 5 * minute
    // Ring activity 5 minutes ago holds back the reminder and becomes the new lastActiveAt.
    host.call("setRingActivity", ringActiveAt.toDouble(), 300)
    fireAlarm()
    assertEquals(ringActiveAt, prefs.getLong("lastActiveAt", 0))
    assertAlarmIn(15 * minute)

    start(45)
    host.call("setRingActivity", 1.0, 0)
    // A ring timestamp of 1 ms is old, and an active sleep guard still keeps lastActiveAt as it
    // was.
    host.call("setSleepGuard", (now() + 60 * minute).toDouble())
    sitFor(60)
    val sitting = prefs.getLong("lastActiveAt", 0)
    fireAlarm()
    assertAlarmIn(15 * minute)
    assertEquals(sitting, prefs.getLong("lastActiveAt", 0))

    // Outside the allowed hours the alarm only reschedules: no notification, no reminder counted,
    // seated minutes 0.
    start(15, inside = false)
    sitFor(20)
    fireAlarm()
    assertAlarmIn(15 * minute)
    assertEquals(0, stats()["currentSeatedMinutes"])
    assertTrue(notifications.allNotifications.isEmpty())
    assertEquals(0, stats()["todayReminders"])

    host.call("stop")
    // After stop, the receiver sets no new alarm.
    app.sendBroadcast(Intent(app, SedentaryReceiver::class.java))
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(alarms.peekNextScheduledAlarm())
  }

  @Test
  fun bootSchedulesAgainOnlyWhenEnabled() {
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    shadowOf(Looper.getMainLooper()).idle()
    assertNull(alarms.peekNextScheduledAlarm())

    start(30)
    host.call("stop")
    prefs.edit().putBoolean("enabled", true).apply()
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    shadowOf(Looper.getMainLooper()).idle()
    assertAlarmIn(30 * minute)
    // On boot, lastActiveAt is reset to about now, so the full 30 minutes run again.
    assertFalse(prefs.getLong("lastActiveAt", 0) < now() - minute)
  }
}
