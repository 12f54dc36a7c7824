// Stand-in for the core SDK's instance registry and internal helper.
package com.moengage.core.internal

import android.content.Context
import android.content.SharedPreferences
import com.moengage.core.internal.model.SdkInstance
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap

object SdkInstanceManager {
    val allInstances = ConcurrentHashMap<String, SdkInstance>()
}

object CoreInternalHelper {
    fun getInterceptorRequestHandlers(context: Context, sdkInstance: SdkInstance) =
        emptyList<(HttpURLConnection) -> Unit>()

    fun getDataAccessor(context: Context, sdkInstance: SdkInstance): SharedPreferences =
        context.getSharedPreferences("moe_${sdkInstance.instanceMeta.instanceId}", Context.MODE_PRIVATE)
}
