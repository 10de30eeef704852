/*
 * Stand-in for expo-modules-core's AppContext: the Android context that React Native gives the
 * modules, or null when it has none, and the permissions service, which stands in for the system's
 * prompt by answering each permission with its grant state in that context at that moment.
 */
package expo.modules.kotlin

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsResponseListener
import expo.modules.interfaces.permissions.PermissionsStatus

class AppContext(val reactContext: Context?) {
  val permissions: Permissions? = reactContext?.let { context ->
    object : Permissions {
      override fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String) {
        responseListener.onResult(permissions.associateWith {
          val granted = ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
          PermissionsResponse(if (granted) PermissionsStatus.GRANTED else PermissionsStatus.DENIED)
        })
      }
    }
  }
}
