package app.sytadex.agent.rec

import app.sytadex.agent.R
import app.sytadex.agent.ui.ScreenFrameActivity

/**
 * Screen REC06 — choose the matching call for a recording.
 */
class ChooseMatchingCallActivity : ScreenFrameActivity() {
    override fun render() {
        title(R.string.rec06_title)
        subtitle(R.string.rec06_subtitle)

        // Passed false, so the confirm button renders disabled and has no action attached.
        primary(R.string.rec06_cta_confirm_selected_call, false)

        // None of these: leave the screen.
        secondary(R.string.rec06_cta_none_of_these, true) { finish() }
    }
}
