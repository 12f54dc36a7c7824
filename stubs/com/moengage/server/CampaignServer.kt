// Stand-in for the trigger campaign server on 127.0.0.1. Its file holds the campaigns, the global delay and
// "answers": each campaign's payload answer, by id.
package com.moengage.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class CampaignServer(file: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        val campaigns = JSONObject(file.readText())
        val answers = campaigns.remove("answers") as JSONObject? ?: JSONObject()
        server.createContext("/v1/rtt/sync") { reply(it, campaigns) }
        server.createContext("/v1/rtt/payload") {
            reply(it, answers.optJSONObject(JSONObject(it.requestBody.reader().readText()).getString("campaign_id")))
        }
        server.start()
    }

    private fun reply(exchange: HttpExchange, body: JSONObject?) {
        val bytes = (body ?: "{}").toString().toByteArray()
        exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    fun stop() = server.stop(0)
}
