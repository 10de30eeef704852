/*
 * Returns the result of BLEService.isGetToken() for any call and ignores the argument array.
 */
package app.ring

import com.lm.sdk.BLEService

class TokenChecker : (Array<Any?>) -> Any? {
    fun checkToken(args: Array<Any?>): Any? {
        return BLEService.isGetToken()
    }

    override fun invoke(p1: Array<Any?>): Any? {
        return checkToken(p1)
    }
}
