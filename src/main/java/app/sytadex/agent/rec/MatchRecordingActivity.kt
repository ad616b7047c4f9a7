package app.sytadex.agent.rec

import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.ui.ScreenFrameActivity
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Screen REC05 — confirm the match between a recording and a call.
 */
class MatchRecordingActivity : ScreenFrameActivity() {
    /**
     * True while a match request is in flight. It disables confirm so a second tap cannot send
     * again.
     */
    private var sending = false

    private fun getRecordingId() = intent.getStringExtra("recording_id")
    private fun getCallJobId() = intent.getStringExtra("call_job_id")
    private fun isAmbiguous() = intent.getBooleanExtra("ambiguous", false)

    override fun render() {
        title(R.string.rec05_title)
        subtitle(R.string.rec05_subtitle)

        valueRow(R.string.rec05_row_call_time_duration, intent.getStringExtra("call_time"))
        valueRow(R.string.rec05_row_file_time_duration_size, intent.getStringExtra("file_meta"))
        valueRow(R.string.rec05_row_match_confidence, intent.getStringExtra("confidence"))

        // Enabled only when idle and both ids came in the intent. Otherwise confirm would return
        // early anyway.
        primary(R.string.rec05_cta_confirm_match, !sending && getRecordingId() != null && getCallJobId() != null) { confirm() }

        // Go back so the user can pick a different file.
        secondary(R.string.rec05_cta_choose_another_file, true) { finish() }

        // Only when ambiguous (multiple candidates) → go to REC06.
        if (isAmbiguous()) {
            secondary(R.string.rec05_cta_choose_matching_call, true) {
                startActivity(Intent(this, ChooseMatchingCallActivity::class.java)
                    .putExtra("recording_id", getRecordingId()))
            }
        }

        secondary(R.string.rec05_cta_cancel, true) { finish() }
    }

    /**
     * Returns silently when there is no session secret or either id is missing. sending is set and
     * redrawn before the network call so the button disables at once.
     */
    private fun confirm() {
        val secret = Session.secret(this) ?: return
        val recId = getRecordingId() ?: return
        val callId = getCallJobId() ?: return
        sending = true
        redraw()
        thread {
            val conf = intent.getStringExtra("confidence") ?: ""
            // A new key is generated on every confirm, so separate taps are never sent as the same
            // request.
            val idem = UUID.randomUUID().toString()
            val res = AgentApi.matchRecording(secret, recId, callId, conf, idem)
            // State changes only on the main thread. Accepted closes the screen; any other result
            // re-enables confirm.
            runOnUiThread {
                sending = false
                if (res is ApiResult.Accepted) {
                    finish()
                } else {
                    redraw()
                }
            }
        }
    }
}
