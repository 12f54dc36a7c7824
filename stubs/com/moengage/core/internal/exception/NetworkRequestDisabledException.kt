// Stand-in for the core SDK's exception for a disabled account or SDK.
package com.moengage.core.internal.exception

class NetworkRequestDisabledException : Exception()
