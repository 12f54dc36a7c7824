// Stand-in for the core SDK's network client: posts JSON to the instance's base URL.
package com.moengage.core.internal.rest

import com.moengage.core.internal.exception.NetworkRequestDisabledException
import com.moengage.core.internal.model.SdkInstance
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class Response(val code: Int, val body: String)

class RestClient(
    private val sdkInstance: SdkInstance,
    private val interceptorRequestHandlers: List<(HttpURLConnection) -> Unit>
) {
    fun post(path: String, body: JSONObject): Response {
        if (!sdkInstance.isSdkEnabled) throw NetworkRequestDisabledException()
        val connection = URL(sdkInstance.baseUrl + path).openConnection() as HttpURLConnection
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        interceptorRequestHandlers.forEach { it(connection) }
        connection.outputStream.use { it.write(body.toString().toByteArray()) }
        val code = connection.responseCode
        val stream = if (code < 400) connection.inputStream else connection.errorStream
        return Response(code, stream?.bufferedReader()?.use { it.readText() }.orEmpty())
    }
}
