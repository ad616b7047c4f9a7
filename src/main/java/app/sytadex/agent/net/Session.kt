/*
 * Keeps session state in one private SharedPreferences file: the session secret and installation
 * id pulled from server responses, plus a locally generated device code. Writes use apply, so they
 * land asynchronously, and clear wipes all of them together.
 */
package app.sytadex.agent.net

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import java.util.UUID
import org.json.JSONObject

object Session {
    private const val PREFS_NAME = "agent_session"
    private const val SECRET_KEY = "session_secret"
    private const val DEVICE_CODE_KEY = ""
    private const val INSTALLATION_ID_KEY = "installation_id"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun secret(context: Context): String? = prefs(context).getString(SECRET_KEY, null)

    fun installationId(context: Context): String? = prefs(context).getString(INSTALLATION_ID_KEY, null)

    fun saveSession(context: Context, body: String): Boolean {
        // Returns false and leaves any stored secret untouched when the body has no non-blank
        // session_secret.
        val secret = extractField(body, SECRET_KEY) ?: return false
        prefs(context).edit().putString(SECRET_KEY, secret).apply()
        return true
    }

    /**
     * Generates a random UUID on first call and returns that same stored value until clear runs.
     */
    fun deviceCode(context: Context): String {
        val existing = prefs(context).getString(DEVICE_CODE_KEY, null)
        if (existing != null) return existing
        val new = UUID.randomUUID().toString()
        prefs(context).edit().putString(DEVICE_CODE_KEY, new).apply()
        return new
    }

    @SuppressLint("HardwareIds")
    fun deviceIdentity(context: Context): String {
        val id = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        // A null ANDROID_ID comes back as an empty string.
        return id ?: ""
    }

    fun saveInstallationId(context: Context, body: String): Boolean {
        // Falls back to a device_id field when installation_id is absent or blank.
        val id = extractField(body, INSTALLATION_ID_KEY) ?: extractField(body, "device_id") ?: return false
        prefs(context).edit().putString(INSTALLATION_ID_KEY, id).apply()
        return true
    }

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }

    /**
     * Looks in the data object first, then the root; optString yields blank for missing keys, so a
     * body with an empty data object and a root k of v gives v, and unparseable JSON gives null.
     */
    private fun extractField(body: String, key: String): String? {
        return try {
            val root = JSONObject(body)
            val data = root.optJSONObject("data")
            data?.optString(key)?.takeIf { it.isNotBlank() }
                ?: root.optString(key).takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            null
        }
    }
}
