/*
 * Runs on each scheduled alarm to decide, from timestamps kept in "sedentary.cfg", whether the
 * user has sat too long. During an active sleep guard it only keeps polling. Recent ring activity
 * counts as movement. Otherwise it reminds once seated time reaches 60% of the interval within the
 * allowed hours. Except for the disabled check and a thrown exception, every path calls
 * SedentaryScheduler.sendNextReminder, which keeps the alarm chain going.
 */
package expo.modules.sedentary

import app.sedentary.SedentaryScheduler
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.util.Calendar

/** 设备久坐检测（纯闹钟算力）：距 lastActiveAt ≥ intervalMin 的 60% → 通知 + 震动。 */
class SedentaryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            val prefs = context.getSharedPreferences("sedentary.cfg", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("enabled", false)) return

            val intervalMin = prefs.getInt("intervalMin", 45).coerceIn(15, 240)
            val intervalMs = intervalMin * 60_000L
            val now = System.currentTimeMillis()
            // A missing lastActiveAt defaults to now, so the first run sees zero seated minutes.
            val lastActiveAt = prefs.getLong("lastActiveAt", now)
            val sleepGuardUntil = prefs.getLong("sleepGuardUntil", 0L)

            // 睡眠 → 保持轮询节奏但不计时不提醒，等苏醒。
            if (sleepGuardUntil > now) {
                // With the interval clamped to at least 15, this polls every 15 minutes.
                SedentaryScheduler.sendNextReminder(context, minOf(intervalMin, 15) * 60_000L)
                return
            }

            // 已结束的睡眠守护也算作一次活动起点。
            val seatedMin = ((now - maxOf(lastActiveAt, minOf(sleepGuardUntil, now))) / 60_000L).toInt()

            // 戒指近半个周期内有活动 → 视为活跃，只续命 lastActiveAt 并重排闹钟。
            val ringActiveAt = prefs.getLong("ringActiveAt", 0L)
            // With a 45-minute interval, ring activity within the last 22.5 minutes counts as
            // active.
            if (ringActiveAt > 0L && now - ringActiveAt < intervalMs / 2) {
                if (ringActiveAt > lastActiveAt) {
                    prefs.edit().putLong("lastActiveAt", ringActiveAt).apply()
                }
                SedentaryScheduler.sendNextReminder(context, intervalMs)
                return
            }

            // Example: an interval of 45 needs 45*6/10 = 27 seated minutes; 15 needs 9.
            if (seatedMin >= maxOf(1, intervalMin * 6 / 10)) {
                val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
                if (SedentaryScheduler.isWithinHours(
                        hour,
                        prefs.getInt("startHour", 9),
                        prefs.getInt("endHour", 21)
                    )
                ) {
                    SedentaryScheduler.refreshDay(prefs, now)
                    // 今日统计：提醒次数 +1，久坐分钟数单次最多记 180。
                    prefs.edit()
                        .putInt("todayReminders", prefs.getInt("todayReminders", 0) + 1)
                        .putInt("todaySeatedMin", prefs.getInt("todaySeatedMin", 0) + seatedMin.coerceAtMost(180))
                        .apply()
                    if (prefs.getBoolean("vibrate", true)) SedentaryScheduler.vibratePreview(context)
                    // 第三个参数：12 小时内戒指是否有过活动。
                    SedentaryScheduler.showReminder(
                        context,
                        seatedMin,
                        ringActiveAt > 0L && now - ringActiveAt < 43_200_000L
                    )
                }
            }
            // Reached whether or not a reminder fired, so the next check measures from this
            // moment.
            prefs.edit().putLong("lastActiveAt", now).apply()
            SedentaryScheduler.sendNextReminder(context, intervalMs)
        } catch (e: Exception) { Log.e("Sedentary", "receiver failed", e) }
    }
}
