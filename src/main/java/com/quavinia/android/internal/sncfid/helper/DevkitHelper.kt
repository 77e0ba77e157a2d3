/*
 * Sends log calls to an optional logging library that is reached only through reflection, so the
 * app runs whether or not that class is present. The companion object looks up the class by name
 * when first needed, then builds and caches one instance with its no-arg constructor. A shared
 * reflexionFailed flag turns off all later lookups and calls once it is set. init configures and
 * starts that instance. The w, e, i and d methods each look up the matching method on every call
 * and invoke it, doing nothing when lookup failed and discarding any exception.
 */
package com.quavinia.android.internal.sncfid.helper

import android.content.Context
import android.util.Log

/**
 * Forwards logs to the optional SNCFLog SDK, looked up by reflection.
 */
internal class DevkitHelper {
    companion object {
        /**
         * Cached results of the lookups, shared by every method; they stay null until the first
         * successful lookup.
         */
        private var instanceClass: Class<*>? = null
        private var instanceObj: Any? = null
        /**
         * Once true it is never reset, so a single failure disables the helper for the rest of the
         * process.
         */
        private var reflexionFailed: Boolean = false
        private const val className: String = "fr.sncf.cem.dev_kit_mobile.logs.SNCFLog"

        /**
         * Tries Class.forName at most once before the first failure; after a
         * ClassNotFoundException it returns null without retrying.
         */
        private fun getInstanceClass(): Class<*>? {
            if (!reflexionFailed && instanceClass == null) {
                try {
                    instanceClass = Class.forName(className)
                } catch (e: ClassNotFoundException) {
                    reflexionFailed = true
                    Log.w("SNCFLogs", "SDK SNCFLogs non trouvé.")
                }
            }
            return instanceClass
        }

        /**
         * Builds the instance with the class's no-arg constructor and caches it; if the class is
         * missing, getInstanceClass returns null and this returns null too.
         */
        private fun getInstanceObj(): Any? {
            if (!reflexionFailed && instanceObj == null) {
                try {
                    instanceObj = getInstanceClass()?.newInstance()
                } catch (e: IllegalAccessException) {
                    reflexionFailed = true
                } catch (e: InstantiationException) {
                    reflexionFailed = true
                }

            }
            return instanceObj
        }

        /**
         * Starts from obj's runtime class and climbs through its superclasses, so it can also set
         * private fields declared in a parent class; it returns false when obj is null or no class
         * declares the field.
         */
        fun set(obj: Any?, fieldName: String?, fieldValue: Any?): Boolean {
            var clazz: Class<*>? = obj?.javaClass
            // Walk up the hierarchy until the field is found
            while (clazz != null) {
                try {
                    val field = clazz.getDeclaredField(fieldName!!)
                    field.isAccessible = true
                    field.set(obj, fieldValue)
                    return true
                } catch (e: NoSuchFieldException) {
                    clazz = clazz.superclass
                } catch (e: Exception) {
                    // Any failure other than a missing field is wrapped and rethrown, and init's
                    // catch then sets reflexionFailed.
                    throw IllegalStateException(e)
                }

            }
            return false
        }

        fun init(context: Context, name: String) {
            try {
                if (getInstanceClass() != null && getInstanceObj() != null && !reflexionFailed) {

                    // The $ separator is the JVM binary name for the nested LogConfig class.
                    val configClazz = Class.forName(className + "\$LogConfig")
                    val logConfigInstance = configClazz?.newInstance()
                    // Both flags are switched off before init is invoked, so the library starts
                    // with its own logcat output and default file turned off.
                    DevkitHelper.set(logConfigInstance, "displayInLogcat", false)
                    DevkitHelper.set(logConfigInstance, "useDefaultFile", false)

                    val methodInit =
                        getInstanceClass()?.getMethod(
                            "init",
                            Context::class.java,
                            String::class.java,
                            configClazz
                        )
                    methodInit?.invoke(getInstanceObj(), context, name, logConfigInstance)
                }

            } catch (e: Exception) {
                // Any exception here, including one raised by set, turns off every later logging
                // call.
                reflexionFailed = true
            }
        }

        /**
         * The code does not check that init has run, so calls made before it go to an instance
         * that was never initialised.
         */
        fun w(message: String) {
            try {
                if (getInstanceClass() != null && getInstanceObj() != null && !reflexionFailed) {
                    // The method is looked up again on every call and never cached; an exception
                    // is discarded without setting reflexionFailed.
                    val methodW = getInstanceClass()?.getMethod("w", String::class.java)
                    methodW?.invoke(getInstanceObj(), message)
                }
            } catch (e: Exception) {
            }
        }

        fun e(message: String) {
            try {
                if (getInstanceClass() != null && getInstanceObj() != null && !reflexionFailed) {
                    val methodE = getInstanceClass()?.getMethod("e", String::class.java)
                    methodE?.invoke(getInstanceObj(), message)
                }
            } catch (e: Exception) {
            }
        }

        /**
         * Picks the two-argument e overload, so the throwable is passed on to the library.
         */
        fun e(message: String, throwable: Throwable) {
            try {
                if (getInstanceClass() != null && getInstanceObj() != null && !reflexionFailed) {
                    val methodE = getInstanceClass()?.getMethod("e", String::class.java, Throwable::class.java)
                    methodE?.invoke(getInstanceObj(), message,throwable)
                }
            } catch (e: Exception) {
            }
        }

        fun i(message: String) {
            try {
                if (getInstanceClass() != null && getInstanceObj() != null && !reflexionFailed) {
                    val methodI = getInstanceClass()?.getMethod("i", String::class.java)
                    methodI?.invoke(getInstanceObj(), message)
                }
            } catch (e: Exception) {
            }
        }

        /**
         * The name methodW is reused here, but the lookup targets the library's d method.
         */
        fun d(message: String) {
            try {
                if (getInstanceClass() != null && getInstanceObj() != null && !reflexionFailed) {
                    val methodW = getInstanceClass()?.getMethod("d", String::class.java)
                    methodW?.invoke(getInstanceObj(), message)
                }
            } catch (e: Exception) {
            }
        }
    }
}
