package app.sytadex.agent.perm

import app.sytadex.agent.R
import app.sytadex.agent.ui.ScreenFrameActivity

/** PERM-09. Health check, diagnostics bundle and sending it to an admin. */
class DeviceDiagnosticsActivity : ScreenFrameActivity() {

    override fun render() {
        title(R.string.perm09_title)
        subtitle(R.string.perm09_subtitle)
        // None of these three buttons is passed an action.
        primary(R.string.perm09_cta_run_health_check)
        secondary(R.string.perm09_cta_create_bundle)
        tertiary(R.string.perm09_cta_send_to_admin)
    }
}
