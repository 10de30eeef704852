/*
 * Logs the first element of the argument array through RingLogger.
 */
package app.ring

class FirstStringLogger : (Array<Any?>) -> Unit {
    fun logFirstString(args: Array<Any?>) {
        // An empty array throws ArrayIndexOutOfBoundsException; a null or non-String first element
        // throws ClassCastException.
        val first = args[0] as String
        RingLogger.log(first)
    }

    override fun invoke(p1: Array<Any?>) {
        logFirstString(p1)
    }
}
