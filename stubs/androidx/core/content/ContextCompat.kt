/*
 * Stand-in for AndroidX's ContextCompat, which no registry here serves: only checkSelfPermission,
 * handed on to Context.checkPermission for this process.
 */
package androidx.core.content

import android.content.Context
import android.os.Process

object ContextCompat {
  @JvmStatic
  fun checkSelfPermission(context: Context, permission: String): Int =
    context.checkPermission(permission, Process.myPid(), Process.myUid())
}
