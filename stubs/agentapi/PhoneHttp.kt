// Stand-in for the phone's HTTP stack. Android's HttpURLConnection sends PATCH, which the app uses
// (PATCH /employees/me and /employees/me/password); the host JDK's refuses it. install() makes
// http: URLs open a connection built on java.net.http.HttpClient that sends any method, so the app's
// net/Http.kt runs here as it does on a phone.
package agentapi

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

class PhoneHttp(url: URL) : HttpURLConnection(url) {
    private val requestBody = ByteArrayOutputStream()
    private var response: HttpResponse<ByteArray>? = null

    override fun setRequestMethod(method: String) {
        this.method = method
    }

    override fun getOutputStream(): OutputStream = requestBody

    override fun connect() {
        if (response != null) return
        val request = HttpRequest.newBuilder(url.toURI()).timeout(Duration.ofMillis(maxOf(readTimeout, 1).toLong()))
        requestProperties.forEach { (name, values) -> values.forEach { request.header(name, it) } }
        val body = if (doOutput) HttpRequest.BodyPublishers.ofByteArray(requestBody.toByteArray())
        else HttpRequest.BodyPublishers.noBody()
        response = client.send(request.method(method, body).build(), HttpResponse.BodyHandlers.ofByteArray())
        connected = true
    }

    override fun getResponseCode(): Int {
        connect()
        return response!!.statusCode()
    }

    override fun getInputStream(): InputStream {
        if (getResponseCode() >= 400) throw IOException("HTTP ${response!!.statusCode()}")
        return ByteArrayInputStream(response!!.body())
    }

    override fun getErrorStream(): InputStream? =
        response?.takeIf { it.statusCode() >= 400 }?.let { ByteArrayInputStream(it.body()) }

    override fun disconnect() = Unit

    override fun usingProxy() = false

    companion object {
        private val client: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build()
        private var installed = false

        /** Once per JVM: http: URLs open a PhoneHttp from then on. */
        @Synchronized
        fun install() {
            if (installed) return
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "http") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) = PhoneHttp(u)
                }
            }
            installed = true
        }
    }
}
