/*
 * Exposes a sedentary-reminder service to JavaScript as an Expo module, keeping all state in one
 * private SharedPreferences store named "sedentary.cfg". Calls that change configuration or
 * activity write keys such as enabled, intervalMin and lastActiveAt, then ask SedentaryScheduler
 * to queue the next reminder with a delay derived from those keys. start must run first, because
 * updateConfig, reschedule, markActive and setSleepGuard only schedule while enabled is true.
 * getStats reads the same keys back and does not count time under the sleep guard as seated.
 */
package app.sedentary

import android.content.Context
import android.content.SharedPreferences

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import kotlin.math.max
import kotlin.math.min

class SedentaryModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("Sedentary")

    // Saves the config, resets lastActiveAt to now and schedules a full interval ahead. For
    // example, intervalMin 5 is raised to 15, so the first reminder comes 900000 ms later. Returns
    // false if there is no React context.
    Function("start") { intervalMin: Int, startHour: Int, endHour: Int, vibrate: Boolean ->
      val prefs = getPreferences() ?: return@Function false
      val context = appContext.reactContext ?: return@Function false

      SedentaryScheduler.prepareReminders(context)
      saveConfig(prefs, intervalMin, startHour, endHour, vibrate)
      prefs.edit().putLong("lastActiveAt", System.currentTimeMillis()).apply()
      SedentaryScheduler.sendNextReminder(context, intervalMin.coerceIn(15, 240) * 60_000L)
      true
    }

    // Does nothing unless start already set enabled. Unlike start, it keeps lastActiveAt, so the
    // new interval counts from the last recorded activity.
    Function("updateConfig") { intervalMin: Int, startHour: Int, endHour: Int, vibrate: Boolean ->
      val prefs = getPreferences() ?: return@Function false
      if (!prefs.getBoolean("enabled", false)) return@Function false
      val context = appContext.reactContext ?: return@Function false

      SedentaryScheduler.prepareReminders(context)
      saveConfig(prefs, intervalMin, startHour, endHour, vibrate)
      val nextDelayMs = intervalMin.coerceIn(15, 240) * 60_000L
      val nowMs = System.currentTimeMillis()
      val lastActiveAt = prefs.getLong("lastActiveAt", nowMs)
      // Example: with a 45-minute interval and the last activity 30 minutes ago, 2700000 - 1800000
      // gives 900000 ms left. If the reminder is already overdue, the max below schedules it 5
      // seconds out instead of using a negative delay.
      val remainingDelayMs = lastActiveAt + nextDelayMs - nowMs
      SedentaryScheduler.sendNextReminder(context, max(remainingDelayMs, 5_000L))
      true
    }

    Function("stop") {
      val prefs = getPreferences() ?: return@Function false
      // enabled is cleared before cancelling, so later markActive or setSleepGuard calls no longer
      // reschedule. Cancellation only happens when a context exists.
      prefs.edit().putBoolean("enabled", false).apply()
      appContext.reactContext?.let { SedentaryScheduler.cancelReminders(it) }
      true
    }

    Function("markActive") {
      markActive(getPreferences(), System.currentTimeMillis())
    }

    Function("markActiveAt") { activeAt: Double ->
      val timestamp = if (activeAt > 0) activeAt.toLong() else System.currentTimeMillis()
      markActive(getPreferences(), timestamp)
    }

    Function("reschedule") {
      val prefs = getPreferences() ?: return@Function false
      if (!prefs.getBoolean("enabled", false)) return@Function false

      // The default of 45 applies only when start was never called. coerceIn keeps the delay in
      // the same 15 to 240 minute range that saveConfig uses.
      val intervalMin = prefs.getInt("intervalMin", 45)
      val delayMs = intervalMin.coerceIn(15, 240) * 60_000L
      val nowMs = System.currentTimeMillis()
      val lastActiveAt = prefs.getLong("lastActiveAt", nowMs)
      val remainingDelayMs = lastActiveAt + delayMs - nowMs
      appContext.reactContext?.let { SedentaryScheduler.sendNextReminder(it, max(remainingDelayMs, 5_000L)) }
      true
    }

    Function("isEnabled") {
      getPreferences()?.getBoolean("enabled", false) ?: false
    }

    // Only records the ring timestamp and step count, storing negative steps as 0. It does not
    // change lastActiveAt or the schedule.
    Function("setRingActivity") { activeAt: Double, steps: Int ->
      val prefs = getPreferences() ?: return@Function false
      val activeAtMs = if (activeAt > 0) activeAt.toLong() else System.currentTimeMillis()
      prefs.edit()
        .putLong("ringActiveAt", activeAtMs)
        .putInt("ringActiveSteps", max(steps, 0))
        .apply()
      true
    }

    Function("setSleepGuard") { guardUntil: Double ->
      val prefs = getPreferences() ?: return@Function false
      val guardUntilMs = if (guardUntil > 0) guardUntil.toLong() else 0L
      val nowMs = System.currentTimeMillis()
      // This is the end of the guard being replaced, read before the editor overwrites
      // sleepGuardUntil.
      val previousGuardUntil = prefs.getLong("sleepGuardUntil", 0L)

      val editor = prefs.edit().putLong("sleepGuardUntil", guardUntilMs)
      // Clearing an already expired guard counts the guarded time as active.
      if (guardUntilMs == 0L && previousGuardUntil in 1..nowMs) {
        val lastActiveAt = prefs.getLong("lastActiveAt", 0L)
        // max keeps a later real activity from moving backwards. For example, a last activity at
        // 23:00 and a guard that ended at 07:00 give 07:00.
        val newActiveAt = max(lastActiveAt, previousGuardUntil)
        editor.putLong("lastActiveAt", newActiveAt)
      }
      editor.apply()

      if (prefs.getBoolean("enabled", false)) {
        appContext.reactContext?.let {
          val delayMs = prefs.getInt("intervalMin", 45).coerceIn(15, 240) * 60_000L
          // While a guard lies in the future, the next check is held to at most 15 minutes, so a
          // 45-minute interval becomes 900000 ms.
          val finalDelayMs = if (guardUntilMs > nowMs) minOf(delayMs, 15L * 60_000L) else delayMs
          SedentaryScheduler.sendNextReminder(it, finalDelayMs)
        }
      }
      true
    }

    Function("vibratePreview") {
      val context = appContext.reactContext ?: return@Function false
      SedentaryScheduler.vibratePreview(context)
    }

    Function("hasVibrator") {
      val context = appContext.reactContext ?: return@Function false
      SedentaryScheduler.hasVibrator(context)
    }

    Function("getStats") {
      val prefs = getPreferences() ?: return@Function null
      val currentMs = System.currentTimeMillis()
      // Runs before todayReminders and todaySeatedMin are read, so those reads see its result for
      // currentMs.
      SedentaryScheduler.refreshDay(prefs, currentMs)
      val sleepGuardUntil = prefs.getLong("sleepGuardUntil", 0L)
      // Time spent under the sleep guard does not count as seated.
      val lastActiveAt = max(prefs.getLong("lastActiveAt", currentMs), min(sleepGuardUntil, currentMs))
      // Example: active at 10:00, guard until 10:20, now 10:50 gives 30 minutes. Integer division
      // drops partial minutes, and a future lastActiveAt gives a negative value that is clamped to
      // 0 below.
      val seatedMin = ((currentMs - lastActiveAt) / 60_000L).toInt()
      mapOf(
        "enabled" to prefs.getBoolean("enabled", false),
        "intervalMin" to prefs.getInt("intervalMin", 45),
        "startHour" to prefs.getInt("startHour", 9),
        "endHour" to prefs.getInt("endHour", 21),
        "vibrate" to prefs.getBoolean("vibrate", true),
        "todayReminders" to prefs.getInt("todayReminders", 0),
        "todaySeatedMinutes" to prefs.getInt("todaySeatedMin", 0),
        "currentSeatedMinutes" to max(seatedMin, 0),
        "lastActiveAt" to prefs.getLong("lastActiveAt", 0L),
        "ringActiveAt" to prefs.getLong("ringActiveAt", 0L),
        "ringActiveSteps" to prefs.getInt("ringActiveSteps", 0),
        "sleepGuardUntil" to sleepGuardUntil
      )
    }
  }

  /**
   * Returns null without a React context, and each Function treats that as failure by returning
   * false or null.
   */
  private fun getPreferences(): SharedPreferences? {
    val context = appContext.reactContext ?: return null
    return context.getSharedPreferences("sedentary.cfg", Context.MODE_PRIVATE)
  }

  private fun markActive(prefs: SharedPreferences?, activeAt: Long): Boolean {
    if (prefs == null) return false
    prefs.edit().putLong("lastActiveAt", activeAt).apply()
    if (prefs.getBoolean("enabled", false)) {
      appContext.reactContext?.let {
        // The stored interval is used without coerceIn, and values written by saveConfig are
        // already within 15 to 240.
        val delayMs = prefs.getInt("intervalMin", 45) * 60_000L
        SedentaryScheduler.sendNextReminder(it, delayMs)
      }
    }
    return true
  }

  private fun saveConfig(
    prefs: SharedPreferences,
    intervalMin: Int,
    startHour: Int,
    endHour: Int,
    vibrate: Boolean
  ) {
    // Always sets enabled to true. Hours outside 0 to 23 fall back to 9 and 21, so a startHour of
    // 25 is stored as 9.
    prefs.edit()
      .putBoolean("enabled", true)
      .putInt("intervalMin", intervalMin.coerceIn(15, 240))
      .putInt("startHour", if (startHour in 0..23) startHour else 9)
      .putInt("endHour", if (endHour in 0..23) endHour else 21)
      .putBoolean("vibrate", vibrate)
      .apply()
  }

}
