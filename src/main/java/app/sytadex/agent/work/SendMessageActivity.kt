package app.sytadex.agent.work

import android.content.Intent
import android.net.Uri
import app.sytadex.agent.R
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.Session
import app.sytadex.agent.ui.ScreenFrameActivity
import kotlin.concurrent.thread
import org.json.JSONObject

/** Compose a message: the sender taps send in the messaging app themselves. */
class SendMessageActivity : ScreenFrameActivity() {

    private var handedOff = false   // the handoff to the messaging app was recorded

    override fun render() {
        title(R.string.work11_title)
        subtitle(R.string.work11_subtitle)
        if (handedOff) valueRow(R.string.work10_row_send_mode, getString(R.string.work11_status_confirmation_pending))
        // Opens the messaging app's composer, then records the handoff.
        val composer = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
        primary(R.string.work11_cta_open_messaging_app, canHandle(this, composer)) {
            runCatching { startActivity(composer) }
            recordHandoff()
        }
        secondary(R.string.work11_cta_not_now, true) { finish() }
    }

    /** Records the handoff to the message composer app (COMPOSER_HANDOFF). */
    private fun recordHandoff() {
        val secret = Session.secret(this) ?: return
        // Set before the request finishes, so the pending status shows whatever the result.
        handedOff = true
        thread {
            AgentApi.smsDelivery(secret, WorkState.jobId(this),
                "COMPOSER_HANDOFF", "", JSONObject(), WorkState.newId())
            runOnUiThread { redraw() }
        }
    }
}
