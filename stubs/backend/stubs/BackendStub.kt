/*
 * Stand-in for the library's backend, for the tests and the example: a JDK HttpServer on this
 * machine's loopback address, on a free port, that answers .../config with the config JSON it is
 * given and keeps (and prints) the events posted to .../events. Point the SDK at it with
 * System.setProperty("garsavan.endpoint", url).
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class BackendStub(private val config: String = File("stubs/config.json").readText()) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val configRequests = CopyOnWriteArrayList<JSONObject>()
    val events = CopyOnWriteArrayList<JSONObject>()
    val url get() = "http://${server.address.hostString}:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.bufferedReader().readText()
            val path = exchange.requestURI.path
            val response = when {
                path.endsWith("/config") -> config.also { configRequests += JSONObject(body) }
                path.endsWith("/events") -> "{}".also {
                    val posted = JSONArray(body)
                    repeat(posted.length()) { events += posted.getJSONObject(it) }
                    println("Backend got: $posted")
                }
                else -> null
            }
            val bytes = response.orEmpty().toByteArray()
            exchange.sendResponseHeaders(if (response == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    fun eventNames() = events.map { it.getString("name") }

    override fun close() = server.stop(0)
}
