// Replacement for the store's cloud (a server that can't be had here): the three endpoints that
// RfidBridgeService calls, on 127.0.0.1, for one store with its reader token and print token.
package com.belrotix.rfidpos.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves three JSON endpoints on a free loopback port, answering 401 when the store or token does
 * not match. A reads POST is recorded in readPosts. A jobs GET moves up to limit (default 1)
 * queued jobs into claimed and returns them with Base64 payloads. An ack is recorded only when its
 * jobId and claimToken match a claimed job, otherwise 409.
 */
class StoreCloudStandIn(
    private val storeId: String,
    private val readerToken: String,
    private val printToken: String,
) : Closeable {
    data class Job(val id: String, val orderNo: String, val payload: ByteArray, val claimToken: String = "claim-$id")

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    /** Every accepted reads POST, its reads as EPC to RSSI; the latest is the store's set. */
    val readPosts = CopyOnWriteArrayList<Map<String, Double>>()
    private val queued = ArrayList<Job>()
    private val claimed = HashMap<String, Job>()
    val acks = CopyOnWriteArrayList<JSONObject>()

    init {
        server.createContext("/api/reader/bridge/reads") { ex ->
            val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            if (body.optString("storeId") != storeId || body.optString("token") != readerToken) return@createContext reply(ex, 401)
            val reads = body.getJSONArray("reads")
            readPosts.add((0 until reads.length()).map { reads.getJSONObject(it) }
                .associate { it.getString("epc") to it.getDouble("rssi") })
            reply(ex, 200)
        }
        server.createContext("/api/bridge/print/jobs") { ex ->
            val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            if (!printAuthorized(ex) || query["store"] != storeId) return@createContext reply(ex, 401)
            val jobs = JSONArray()
            synchronized(queued) {
                repeat(minOf(query["limit"]?.toIntOrNull() ?: 1, queued.size)) {
                    val job = queued.removeAt(0)
                    claimed[job.id] = job
                    jobs.put(JSONObject().put("id", job.id).put("claimToken", job.claimToken).put("orderNo", job.orderNo)
                        .put("payloadBase64", Base64.getEncoder().encodeToString(job.payload)))
                }
            }
            reply(ex, 200, JSONObject().put("jobs", jobs))
        }
        server.createContext("/api/bridge/print/ack") { ex ->
            val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
            if (!printAuthorized(ex) || body.optString("storeId") != storeId) return@createContext reply(ex, 401)
            val job = synchronized(queued) { claimed[body.optString("jobId")] }
            if (job == null || job.claimToken != body.optString("claimToken")) return@createContext reply(ex, 409)
            acks.add(body)
            reply(ex, 200)
        }
        server.start()
    }

    fun queue(job: Job) = synchronized(queued) { queued.add(job) }

    private fun printAuthorized(ex: HttpExchange) = ex.requestHeaders.getFirst("X-Bridge-Token") == printToken

    private fun reply(ex: HttpExchange, code: Int, body: JSONObject = JSONObject().put("ok", code == 200)) {
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("content-type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
