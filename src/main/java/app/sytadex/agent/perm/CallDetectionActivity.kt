/*
 * Shows one row per call-detection permission, read from PermissionProbe, plus an installer row
 * fixed at UNKNOWN, and requests the still-askable permissions together. When the system dialog
 * returns, every permission in the group is marked as asked and the screen is redrawn. A later
 * DENIED with no rationale is then read as DENIED_PERMANENTLY.
 */
package app.sytadex.agent.perm

import android.Manifest
import androidx.activity.result.contract.ActivityResultContracts
import app.sytadex.agent.R
import app.sytadex.agent.ui.ScreenFrameActivity

/**
 * PERM-02. The permissions automatic call detection needs, each shown as its
 * own row.
 */
class CallDetectionActivity : ScreenFrameActivity() {

    /**
     * Order matters: render reads the states by index 0 to 2 to match the three rows.
     */
    private val group = listOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.CALL_PHONE,
    )

    private val ask = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        group.forEach { PermissionProbe.markAsked(this, it) }
        redraw()
    }

    override fun render() {
        title(R.string.perm02_title)
        subtitle(R.string.perm02_subtitle)

        val states = group.map { PermissionProbe.state(this, it, applicable = true) }
        row(R.string.perm02_row_phone_state, states[0])
        row(R.string.perm02_row_call_log, states[1])
        row(R.string.perm02_row_place_calls, states[2])
        row(R.string.perm02_row_installer, AccessState.UNKNOWN)

        primary(R.string.perm02_cta_allow, enabled = states.any { it == AccessState.DENIED }) {
            // Ask only for what can still be asked for at the moment of the tap.
            val needed = group.filter {
                PermissionProbe.state(this, it, applicable = true) == AccessState.DENIED
            }
            ask.launch(needed.toTypedArray())
        }
        // Enabled when any row is DENIED_PERMANENTLY, RESTRICTED_BY_INSTALLER or
        // SETTINGS_REQUIRED. For example, a permanently denied READ_CALL_LOG enables it even while
        // the other two are granted.
        secondary(
            R.string.perm02_cta_open_app_settings,
            enabled = states.any { it.mayOpenSettings },
        ) { openAppSettings() }
        tertiary(R.string.perm02_cta_contact_admin)
    }
}
