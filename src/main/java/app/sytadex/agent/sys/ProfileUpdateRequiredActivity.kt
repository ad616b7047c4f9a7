/*
 * Screen whose primary button fetches the effective configuration from AgentApi on a worker
 * thread, using the session secret and installation id; an accepted result closes the screen, and
 * any other result redraws it with a support line.
 */
package app.sytadex.agent.sys

import app.sytadex.agent.R
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.ui.ScreenFrameActivity
import kotlin.concurrent.thread

class ProfileUpdateRequiredActivity : ScreenFrameActivity() {

    private enum class ProfileSyncState { CHO, DANG_CHAY, XONG, HONG }

    private var state = ProfileSyncState.CHO

    override fun render() {
        title(R.string.sys03_title)
        subtitle(R.string.sys03_subtitle)
        // Disabled while DANG_CHAY, so a second tap cannot start another request before the first
        // returns.
        primary(R.string.sys03_cta_sync_profile, enabled = state != ProfileSyncState.DANG_CHAY) { sync() }
        secondary(R.string.sys03_cta_run_device_test)
        secondary(R.string.sys01_cta_contact_admin)
        if (state == ProfileSyncState.HONG) support(R.string.sys03_subtitle)
    }

    private fun sync() {
        // If either value is missing, sync returns without changing state or redrawing.
        val secret = Session.secret(this) ?: return
        val id = Session.installationId(this) ?: return
        state = ProfileSyncState.DANG_CHAY
        redraw()
        thread {
            val result = AgentApi.effectiveConfig(secret, id)
            runOnUiThread {
                state = if (result is ApiResult.Accepted) ProfileSyncState.XONG else ProfileSyncState.HONG
                if (state == ProfileSyncState.XONG) finish() else redraw()
            }
        }
    }
}
