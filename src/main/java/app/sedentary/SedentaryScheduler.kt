/*
 * The reminder side of the sedentary service, for SedentaryModule and the two receivers: one alarm,
 * replaced by each call, that wakes SedentaryReceiver; the reminder's notification channel,
 * notification and vibration; the allowed hours; and the roll-over of today's counts in
 * "sedentary.cfg" when a new local day begins.
 */
package app.sedentary

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.VibrationEffect
import android.os.Vibrator
import expo.modules.sedentary.SedentaryReceiver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object SedentaryScheduler {
  private const val CHANNEL_ID = "sedentary"
  private const val NOTIFICATION_ID = 7301

  fun prepareReminders(context: Context) {
    val channel = NotificationChannel(CHANNEL_ID, "久坐提醒", NotificationManager.IMPORTANCE_HIGH)
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
  }

  // 不需要精确闹钟权限：允许系统在休眠时稍作推迟。
  fun sendNextReminder(context: Context, delayMs: Long) {
    (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
      .setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, reminderIntent(context))
  }

  fun cancelReminders(context: Context) {
    (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(reminderIntent(context))
  }

  /** The same PendingIntent each time, so that a new alarm replaces the old one. */
  private fun reminderIntent(context: Context): PendingIntent = PendingIntent.getBroadcast(
    context, 0, Intent(context, SedentaryReceiver::class.java),
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
  )

  /** Returns whether it vibrated: false when the device has no vibrator. */
  fun vibratePreview(context: Context): Boolean {
    val vibrator = vibrator(context)
    if (vibrator?.hasVibrator() != true) return false
    vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 400, 200, 400), -1))
    return true
  }

  fun hasVibrator(context: Context) = vibrator(context)?.hasVibrator() == true

  @Suppress("DEPRECATION")
  private fun vibrator(context: Context) = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

  /** On another local day than the stored one, today's reminders and seated minutes start from 0. */
  fun refreshDay(prefs: SharedPreferences, nowMs: Long) {
    val day = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(nowMs))
    if (prefs.getString("statsDay", null) == day) return
    prefs.edit()
      .putString("statsDay", day)
      .putInt("todayReminders", 0)
      .putInt("todaySeatedMin", 0)
      .apply()
  }

  /** From startHour up to endHour; across midnight when startHour is after endHour (22 to 7). */
  fun isWithinHours(hour: Int, startHour: Int, endHour: Int): Boolean =
    if (startHour <= endHour) hour in startHour until endHour else hour >= startHour || hour < endHour

  fun showReminder(context: Context, seatedMin: Int, ringActiveRecently: Boolean) {
    val text = if (ringActiveRecently) {
      "已连续久坐 $seatedMin 分钟。戒指记录到你近 12 小时有过活动，再起来走动一下吧"
    } else {
      "已连续久坐 $seatedMin 分钟，起来活动一下吧"
    }
    val notification = Notification.Builder(context, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_popup_reminder)
      .setContentTitle("久坐提醒")
      .setContentText(text)
      .setAutoCancel(true)
      .build()
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification)
  }
}
