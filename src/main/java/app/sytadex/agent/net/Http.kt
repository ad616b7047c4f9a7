/*
 * Sends one JSON request to the agent API and folds every outcome into an ApiResult. The base URL
 * comes from a system property when set, otherwise from the build config, and the final URL is
 * base plus /api/v1 plus the caller's path. Session, installation and idempotency headers are
 * added only when their values are given.
 */
package app.sytadex.agent.net

import app.sytadex.agent.BuildConfig
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object Http {
    const val BASE_PATH = "/api/v1"

    /** A system property that points the app at another agent API, such as one on this machine. */
    const val BASE_URL_PROPERTY = "agent.api.base_url"
    private const val TIMEOUT_MS = 15_000

    fun call(
        method: String,
        path: String,
        body: JSONObject?,
        secret: String? = null,
        installationId: String? = null,
        idempotencyKey: String? = null,
    ): ApiResult {
        val baseUrl = System.getProperty(BASE_URL_PROPERTY) ?: BuildConfig.API_BASE_URL
        if (baseUrl.isBlank()) return ApiResult.Unreachable("")
        val base = baseUrl.trimEnd('/')
        if (base.endsWith(BASE_PATH)) return ApiResult.Unreachable("")
        var conn: HttpURLConnection? = null
        return try {
            val url = URL(base + BASE_PATH + path)
            conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                if (secret != null) setRequestProperty("X-Session-Secret", secret)
                if (installationId != null) setRequestProperty("X-Installation-Id", installationId)
                if (idempotencyKey != null) setRequestProperty("Idempotency-Key", idempotencyKey)
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                }
            }
            if (body != null) {
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // Non-2xx bodies arrive on errorStream, which may be null; the text then becomes
            // empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code in 200..299) ApiResult.Accepted(text) else ApiResult.Refused(code, text)
        } catch (exc: Exception) {
            // Any exception, from a malformed URL to a 15-second connect or read timeout, becomes
            // Unreachable carrying only the exception's simple class name.
            ApiResult.Unreachable(exc.javaClass.simpleName)
        } finally {
            conn?.disconnect()
        }
    }
}
