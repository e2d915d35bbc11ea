// Stand-in for the app's backends, which can't be had here: the AppSync API and the vendor's web server.
// It answers the news query getNewsItemsForAppId(app_id) with the items of <data>/news.json that carry
// that app_id, and serves any other request by its path from <data>. It listens on loopback only; the
// app reaches it as its HTTP proxy (http.proxyHost / http.proxyPort), with no constant of the app changed.
package backend

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class BackendServer(private val dataDir: File, port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { exchange ->
            val body = if (exchange.requestMethod == "POST") {
                answerQuery(JSONObject(exchange.requestBody.bufferedReader().readText()))
            } else {
                File(dataDir, exchange.requestURI.path).takeIf { it.isFile }?.readBytes()
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        server.start()
    }

    /** Makes this server the JVM's HTTP proxy, the way the app is pointed at it. */
    fun useAsProxy() = apply {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
    }

    private fun answerQuery(request: JSONObject): ByteArray {
        val appId = request.getJSONObject("variables").getString("app_id")
        val all = JSONArray(File(dataDir, "news.json").readText())
        val items = JSONArray()
        for (i in 0 until all.length()) {
            if (all.getJSONObject(i).getString("app_id") == appId) items.put(all.getJSONObject(i))
        }
        return JSONObject().put("data", JSONObject().put("getNewsItemsForAppId", items)).toString().toByteArray()
    }
}
