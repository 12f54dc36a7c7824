// Stand-in for the core SDK's logger: prints to standard output.
package com.moengage.core.internal.logger

import com.moengage.core.LogLevel

class Logger {

    fun log(level: LogLevel = LogLevel.DEBUG, e: Throwable? = null, message: () -> String) = print(level, e, message)

    companion object {
        fun print(level: LogLevel = LogLevel.DEBUG, e: Throwable? = null, message: () -> String) {
            println("$level ${message()}")
            e?.printStackTrace(System.out)
        }
    }
}
