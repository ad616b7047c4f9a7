/*
 * Shows the POST_NOTIFICATIONS state as one row and asks for it in-app while it is DENIED. Once
 * the state is one that may open settings, it offers this app's notification settings page. The
 * request callback records the ask and redraws, so the next render can report DENIED_PERMANENTLY.
 */
package app.sytadex.agent.perm

import android.Manifest
import android.content.Intent
import android.provider.Settings
import androidx.activity.result.contract.ActivityResultContracts
import app.sytadex.agent.R
import app.sytadex.agent.ui.ScreenFrameActivity

/** PERM-04. Notifications, so a work alert is seen at all. */
class NotificationsActivity : ScreenFrameActivity() {

    private val perm = Manifest.permission.POST_NOTIFICATIONS

    private val ask = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        PermissionProbe.markAsked(this, perm)
        redraw()
    }

    override fun render() {
        title(R.string.perm04_title)
        subtitle(R.string.perm04_subtitle)

        // Below Android 13 the probe returns NOT_APPLICABLE, which disables both buttons.
        val state = PermissionProbe.state(this, perm, applicable = true)
        row(R.string.perm04_row_work_alerts, state)

        primary(R.string.perm04_cta_allow, enabled = state == AccessState.DENIED) {
            ask.launch(perm)
        }

        val settings = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        secondary(
            R.string.perm04_cta_open_notification_settings,
            enabled = state.mayOpenSettings && canHandle(this, settings),
        ) { startActivity(settings) }
    }
}
