package app.sytadex.agent.work

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.telecom.TelecomManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chọn ứng dụng GỌI được duyệt: đối chiếu danh sách được duyệt với các
 * ứng dụng gọi đã cài trên máy.
 */
object PhoneAppChoice {
    const val SINGLE = "SINGLE_APPROVED"
    const val SELECTS = "EMPLOYEE_SELECTS_APPROVED"
    const val UNSUPPORTED = "UNSUPPORTED"

    /** Loại ứng dụng. */
    const val CELLULAR = "CELLULAR"
    const val KIND_UNKNOWN = "UNKNOWN"

    data class Ket(val mode: String, val packages: List<String>) {
        /** Package duy nhất: chỉ khi single_approved. */
        val single: String? get() = if (mode == SINGLE) packages[0] else null
    }

    /** approved_phone_packages, bỏ mục rỗng. */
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
        val dụng = Intent(Intent.ACTION_DIAL, Uri.parse("tel:"))
        return c.packageManager.queryIntentActivities(dụng, 0)
            .mapNotNull { it.activityInfo?.packageName }.toSet()
    }

    /** Kết quả đối chiếu: khớp CHÍNH XÁC tên package approved × installed, không đoán. */
    fun resolve(c: Context, approvedList: List<String>): Ket {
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
        return Ket(mode, matched)
    }

    /** Dialer mặc định của MÁY. */
    fun defaultDialer(c: Context): String? = try {
        (c.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager)?.defaultDialerPackage
            ?.takeIf { it.isNotBlank() }
    } catch (_: Exception) { null }

    /** CELLULAR nếu là dialer mặc định của máy, còn lại UNKNOWN. */
    fun kindOf(c: Context, pkg: String): String = when {
        // If no default dialer can be read, this compares against null and the result is UNKNOWN.
        pkg == defaultDialer(c) -> CELLULAR
        else -> KIND_UNKNOWN
    }

    /** Danh sách ứng dụng gọi đã cài: package, nhãn, phiên bản, loại. */
    fun baoCao(c: Context): JSONArray {
        val out = JSONArray()
        val dialerMặc = defaultDialer(c)
        for (pkg in installedDialers(c)) {
            val label = try {
                c.packageManager.getApplicationLabel(c.packageManager.getApplicationInfo(pkg, 0)).toString()
            } catch (_: Exception) { null }
            // A missing label or version is written as JSON null, not left out.
            out.put(JSONObject().put("package_id", pkg).put("label", label ?: JSONObject.NULL)
                .put("version", versionOf(c, pkg) ?: JSONObject.NULL)
                .put("kind", if (pkg == dialerMặc) CELLULAR else KIND_UNKNOWN))
        }
        return out
    }

    fun versionOf(c: Context, pkg: String): String? = try {
        c.packageManager.getPackageInfo(pkg, 0).versionName
    } catch (_: PackageManager.NameNotFoundException) { null }

    /** Mở đúng ứng dụng gọi đã chọn, kèm số nếu có. */
    fun handoff(pkg: String, e164OrMasked: String?): Intent {
        val intent = Intent(Intent.ACTION_DIAL).apply {
            setPackage(pkg)   // chỉ mở ứng dụng đã chọn, không chung chung
            // Without a number, the chosen app opens with an empty dial pad. A masked number is
            // passed unchanged.
            if (!e164OrMasked.isNullOrBlank()) data = Uri.parse("tel:$e164OrMasked")
        }
        return intent
    }
}
