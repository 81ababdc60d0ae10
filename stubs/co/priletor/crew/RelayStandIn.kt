// Stand-in for the relay at relay.example: keeps what is POSTed under /v1/ in memory; GET gives a pairing's last
// response, or a sigchain's entries as a JSON array.
package co.priletor.crew

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class RelayStandIn(port: Int) {
    private val posted = HashMap<String, MutableList<String>>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/v1/") { ex ->
            val path = ex.requestURI.path
            val bodies = posted.getOrPut(path) { mutableListOf() }
            if (ex.requestMethod == "POST") bodies += ex.requestBody.readBytes().decodeToString()
            val answer = if (path.startsWith("/v1/sigchain/")) bodies.joinToString(",", "[", "]") else bodies.lastOrNull()
            val out = (answer ?: "not found").toByteArray()
            ex.sendResponseHeaders(if (answer == null) 404 else 200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
        }
        server.start()
    }

    fun url() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)
}

fun main(args: Array<String>) = println("Relay stand-in at " + RelayStandIn(args[0].toInt()).url())
