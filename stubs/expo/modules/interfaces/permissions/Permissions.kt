/*
 * Stand-in for the permission types of expo-modules-core (expo.modules.interfaces.permissions),
 * with only the members that the modules use.
 */
package expo.modules.interfaces.permissions

enum class PermissionsStatus { GRANTED, DENIED }

class PermissionsResponse(val status: PermissionsStatus)

fun interface PermissionsResponseListener {
  fun onResult(result: Map<String, PermissionsResponse>)
}

interface Permissions {
  fun askForPermissions(responseListener: PermissionsResponseListener, vararg permissions: String)
}
