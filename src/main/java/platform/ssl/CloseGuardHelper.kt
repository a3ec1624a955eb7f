/*
 * Calls Android's dalvik.system.CloseGuard through reflection, so the code still runs where that
 * class is absent. create looks up the three methods once. open gets a guard and opens it with a
 * label, returning the guard for a later warnIfOpen, which reports whether the warning call went
 * through. Reflection failures become a null or false result instead of an exception.
 */
package platform.ssl

import java.lang.reflect.Method

class CloseGuardHelper(
        private val getMethod: Method?,
        private val openMethod: Method?,
        private val warnIfOpenMethod: Method?
) {

    fun open(closer: String): Any? {
        val method = getMethod
        if (method != null) {
            try {
                // The static get is invoked with a null receiver. If openMethod is null or either
                // call throws, the catch drops the guard and null is returned.
                val closeGuardInstance = method.invoke(null)
                openMethod!!.invoke(closeGuardInstance, closer)
                return closeGuardInstance
            } catch (ignored: Exception) {
            }

        }
        return null
    }

    fun warnIfOpen(guardInstance: Any?): Boolean {
        var reported = false

        if (guardInstance != null) {
            try {
                // A null method or a throwing call lands in the catch, so false means no warning
                // was issued and true means the call returned normally.
                warnIfOpenMethod!!.invoke(guardInstance)
                reported = true
            } catch (ignored: Exception) {
            }

        }

        return reported
    }

    companion object Factory {
        fun create(): CloseGuardHelper {
            var getMethod: Method? = null
            var openMethod: Method? = null
            var warnIfOpenMethod: Method? = null

            try {
                val closeGuardClass = Class.forName("dalvik.system.CloseGuard")
                getMethod = closeGuardClass.getMethod("get")
                openMethod = closeGuardClass.getMethod("open", String::class.java)
                warnIfOpenMethod = closeGuardClass.getMethod("warnIfOpen")
            } catch (ignored: Exception) {
                // Without CloseGuard the helper does nothing
                getMethod = null
                openMethod = null
            }


            return CloseGuardHelper(getMethod, openMethod, warnIfOpenMethod)
        }
    }
}
