package app.sytadex.agent.perm

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * The single place that answers "what is this worker's permission situation".
 *
 * "Permanently denied" here means: not granted, the system gives no rationale
 * to show, and the permission has been asked for at least once.
 *
 * The only record kept here is of what was asked for.
 */
object PermissionProbe {

    private const val PREFS = "sytadex_permission_probe"
    private const val KEY_ASKED = "asked"

    /**
     * Remember that [permission] has been asked for, so a later DENIED for it
     * can be told apart from "permanently denied".
     */
    fun markAsked(context: Context, permission: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Copied into a new set, because the set returned by getStringSet must not be modified in
        // place.
        val asked = prefs.getStringSet(KEY_ASKED, emptySet()).orEmpty().toMutableSet()
        // Writes only when the permission is new, so repeated calls leave the preferences
        // untouched.
        if (asked.add(permission)) prefs.edit().putStringSet(KEY_ASKED, asked).apply()
    }

    private fun wasAsked(context: Context, permission: String): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY_ASKED, emptySet()).orEmpty()
            .contains(permission)

    /**
     * Whether [permission] exists at all on this Android version:
     * READ_EXTERNAL_STORAGE up to Android 12L, READ_MEDIA_AUDIO and
     * POST_NOTIFICATIONS from Android 13 on. One table, not a Build.VERSION
     * check repeated on every screen.
     */
    fun existsOnThisVersion(permission: String): Boolean = when (permission) {
        // S_V2 is API 32 and TIRAMISU is API 33, so each permission exists on exactly one side of
        // that boundary.
        Manifest.permission.READ_EXTERNAL_STORAGE -> Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2
        Manifest.permission.READ_MEDIA_AUDIO,
        Manifest.permission.POST_NOTIFICATIONS -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        else -> true
    }

    /**
     * [applicable] tells whether the permission applies to the worker; pass
     * null when that is not known, which is reported as UNKNOWN.
     */
    fun state(activity: Activity, permission: String, applicable: Boolean?): AccessState {
        // The version check comes first, so a permission missing on this Android is NOT_APPLICABLE
        // even when applicable is null.
        if (!existsOnThisVersion(permission)) return AccessState.NOT_APPLICABLE
        if (applicable == false) return AccessState.NOT_APPLICABLE
        if (applicable == null) return AccessState.UNKNOWN

        if (ContextCompat.checkSelfPermission(activity, permission) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return AccessState.GRANTED
        }
        // Only once it has been asked for at all, and only when the system
        // itself will not say why.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) &&
            wasAsked(activity, permission)
        ) {
            return AccessState.DENIED_PERMANENTLY
        }
        return AccessState.DENIED
    }

    /**
     * The worst state present in a list, ignoring NOT_APPLICABLE; UNKNOWN for
     * an empty list and NOT_APPLICABLE when nothing else is left.
     */
    fun worst(states: List<AccessState>): AccessState {
        if (states.isEmpty()) return AccessState.UNKNOWN
        // Ordered from worst to best, and minByOrNull picks the lowest index. For example,
        // [GRANTED, DENIED, UNKNOWN] gives UNKNOWN.
        val severity = listOf(
            AccessState.UNKNOWN,
            AccessState.RESTRICTED_BY_INSTALLER,
            AccessState.DENIED_PERMANENTLY,
            AccessState.SETTINGS_REQUIRED,
            AccessState.DENIED,
            AccessState.NOT_APPLICABLE,
            AccessState.GRANTED,
        )
        // [NOT_APPLICABLE, NOT_APPLICABLE] is emptied by the filter and so falls back to
        // NOT_APPLICABLE.
        return states.filterNot { it == AccessState.NOT_APPLICABLE }
            .minByOrNull { severity.indexOf(it) } ?: AccessState.NOT_APPLICABLE
    }
}
