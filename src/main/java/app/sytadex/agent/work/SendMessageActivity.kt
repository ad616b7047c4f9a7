package app.sytadex.agent.work

import android.content.Intent
import android.net.Uri
import app.sytadex.agent.R
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.Session
import app.sytadex.agent.ui.ScreenFrameActivity
import kotlin.concurrent.thread
import org.json.JSONObject

/** Soạn tin: người gửi tự bấm gửi trong ứng dụng nhắn tin. */
class SendMessageActivity : ScreenFrameActivity() {

    private var daBanGiao = false   // đã ghi lượt bàn giao sang app nhắn

    override fun render() {
        title(R.string.work11_title)
        subtitle(R.string.work11_subtitle)
        if (daBanGiao) valueRow(R.string.work10_row_send_mode, getString(R.string.work11_status_confirmation_pending))
        // Opens the messaging app's composer, then records the handoff.
        val composer = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"))
        primary(R.string.work11_cta_open_messaging_app, canHandle(this, composer)) {
            runCatching { startActivity(composer) }
            ghiLuotQuayLai()
        }
        secondary(R.string.work11_cta_not_now, true) { finish() }
    }

    /** Ghi lượt bàn giao sang ứng dụng soạn tin (COMPOSER_HANDOFF). */
    private fun ghiLuotQuayLai() {
        val secret = Session.secret(this) ?: return
        // Set before the request finishes, so the pending status shows whatever the result.
        daBanGiao = true
        thread {
            AgentApi.smsDelivery(secret, WorkState.jobId(this),
                "COMPOSER_HANDOFF", "", JSONObject(), WorkState.newId())
            runOnUiThread { redraw() }
        }
    }
}
