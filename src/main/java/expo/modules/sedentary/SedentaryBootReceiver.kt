/*
 * Restarts the sedentary reminder chain after boot, but only when "enabled" is set in the
 * "sedentary.cfg" preferences. It then schedules the next SedentaryScheduler check, and any exception
 * is logged rather than thrown.
 */
package expo.modules.sedentary

import app.sedentary.SedentaryScheduler
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/** BOOT_COMPLETED 后重新铺排久坐提醒（AlarmManager 重启即丢）。 */
class SedentaryBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        try {
            if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
            val prefs = context.getSharedPreferences("sedentary.cfg", Context.MODE_PRIVATE)
            if (!prefs.getBoolean("enabled", false)) return
            // A missing value gives 45 minutes. A stored 5 becomes 15, and 300 becomes 240.
            val interval = prefs.getInt("intervalMin", 45).coerceIn(15, 240)
            // Resetting lastActiveAt first makes the next check count sitting time from boot
            // onward.
            prefs.edit().putLong("lastActiveAt", System.currentTimeMillis()).apply()
            SedentaryScheduler.sendNextReminder(context, interval * 60_000L)
        } catch (e: Exception) { Log.e("Sedentary", "boot receiver failed", e) }
    }
}
