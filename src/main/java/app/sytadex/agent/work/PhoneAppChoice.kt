package app.sytadex.agent.work

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telecom.TelecomManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chooses the approved CALLING app: matches the approved list against the
 * calling apps installed on the phone.
 */
object PhoneAppChoice {
    const val SINGLE = "SINGLE_APPROVED"
    const val SELECTS = "EMPLOYEE_SELECTS_APPROVED"
    const val UNSUPPORTED = "UNSUPPORTED"

    /** App kinds. */
    const val CELLULAR = "CELLULAR"
    const val KIND_UNKNOWN = "UNKNOWN"

    data class Resolution(val mode: String, val packages: List<String>) {
        /** The only package: only when single_approved. */
        val single: String? get() = if (mode == SINGLE) packages[0] else null
    }

    /** approved_phone_packages, without blank entries. */
    fun approved(json: JSONObject?): List<String> {
        val arr = json?.optJSONArray("approved_phone_packages") ?: return emptyList()
        val out = mutableListOf<String>()
        // Blank entries are dropped and duplicates are kept.
        for (i in 0 until arr.length()) arr.optString(i, "").takeIf { it.isNotBlank() }?.let { out += it }
        return out
    }

    fun installedDialers(c: Context): Set<String> {
        // An empty tel: URI matches every activity that handles dial intents, so only dialers are
        // listed.
        val dial = Intent(Intent.ACTION_DIAL, Uri.parse("tel:"))
        return c.packageManager.queryIntentActivities(dial, 0)
            .mapNotNull { it.activityInfo?.packageName }.toSet()
    }

    /** The match result: EXACT package names, approved × installed, no guessing. */
    fun resolve(c: Context, approvedList: List<String>): Resolution {
        val installed = installedDialers(c)
        // Keeps the approved-list order. Example: approved [a, b, c] with installed {b, x} gives
        // [b], so the mode is SINGLE. A package listed twice in approved yields two matches, so
        // the mode is SELECTS.
        val matched = approvedList.filter { it in installed }
        val mode = when {
            matched.isEmpty() -> UNSUPPORTED
            matched.size == 1 -> SINGLE
            else -> SELECTS
        }
        return Resolution(mode, matched)
    }

    /** The PHONE's default dialer. */
    fun defaultDialer(c: Context): String? = try {
        (c.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager)?.defaultDialerPackage
            ?.takeIf { it.isNotBlank() }
    } catch (_: Exception) { null }

    /** CELLULAR for the phone's default dialer, otherwise UNKNOWN. */
    fun kindOf(c: Context, pkg: String): String = when {
        // If no default dialer can be read, this compares against null and the result is UNKNOWN.
        pkg == defaultDialer(c) -> CELLULAR
        else -> KIND_UNKNOWN
    }

    /** The installed calling apps: package, label, version, kind. */
    fun dialerReport(c: Context): JSONArray {
        val out = JSONArray()
        val defaultPackage = defaultDialer(c)
        for (pkg in installedDialers(c)) {
            val label = try {
                c.packageManager.getApplicationLabel(c.packageManager.getApplicationInfo(pkg, 0)).toString()
            } catch (_: Exception) { null }
            // A missing label or version is written as JSON null, not left out.
            out.put(JSONObject().put("package_id", pkg).put("label", label ?: JSONObject.NULL)
                .put("version", versionOf(c, pkg) ?: JSONObject.NULL)
                .put("kind", if (pkg == defaultPackage) CELLULAR else KIND_UNKNOWN))
        }
        return out
    }

    fun versionOf(c: Context, pkg: String): String? = try {
        c.packageManager.getPackageInfo(pkg, 0).versionName
    } catch (_: PackageManager.NameNotFoundException) { null }

    /** Opens exactly the chosen calling app, with the number if there is one. */
    fun handoff(pkg: String, e164OrMasked: String?): Intent {
        val intent = Intent(Intent.ACTION_DIAL).apply {
            setPackage(pkg)   // opens only the chosen app, not any app
            // Without a number, the chosen app opens with an empty dial pad. A masked number is
            // passed unchanged.
            if (!e164OrMasked.isNullOrBlank()) data = Uri.parse("tel:$e164OrMasked")
        }
        return intent
    }
}
