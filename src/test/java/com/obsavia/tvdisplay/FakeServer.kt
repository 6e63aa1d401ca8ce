package com.obsavia.tvdisplay

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * A signage server for tests, on a free port of this machine: each path answers from a route
 * (request body -> JSON reply) or a file; every request is kept.
 */
class FakeServer : AutoCloseable {
    class Request(val method: String, val path: String, val query: String?, val body: ByteArray) {
        val text get() = String(body)
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val requests = CopyOnWriteArrayList<Request>()
    val routes = ConcurrentHashMap<String, (String) -> String>()
    val files = ConcurrentHashMap<String, ByteArray>()
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes()
            val path = exchange.requestURI.path
            requests.add(Request(exchange.requestMethod, path, exchange.requestURI.query, body))
            val reply = files[path] ?: routes[path]?.invoke(String(body))?.toByteArray()
            val length = if (reply == null || reply.isEmpty()) -1L else reply.size.toLong()
            exchange.sendResponseHeaders(if (reply == null) 404 else 200, length)
            exchange.responseBody.use { if (reply != null) it.write(reply) }
        }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun requests(path: String) = requests.filter { it.path == path }

    /** Answers the heartbeat with code 0 and this payload (server_time added). */
    fun heartbeat(data: Map<String, Any?>) {
        val json = Gson().toJson(mapOf("code" to 0, "msg" to "ok", "data" to data + ("server_time" to 0L)))
        routes["/api/device/heartbeat"] = { json }
    }

    fun reply(path: String, code: Int, data: Any? = null, msg: String = "ok") {
        val json = Gson().toJson(mapOf("code" to code, "msg" to msg, "data" to data))
        routes[path] = { json }
    }

    override fun close() = server.stop(0)
}
