// Stand-in for the core SDK's log levels.
package com.moengage.core

enum class LogLevel { DEBUG, ERROR }
