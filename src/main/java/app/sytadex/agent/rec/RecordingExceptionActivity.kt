/*
 * Files an exception report for a call job, built from the launching intent's extras. submit sets
 * sending and redraws so the button disables, then posts the report off the UI thread with a fresh
 * idempotency key. Back on the UI thread it clears sending and, on an Accepted response, stores
 * the returned exception id. Once exceptionId is set, render switches the subtitle and keeps
 * submit disabled.
 */
package app.sytadex.agent.rec

import app.sytadex.agent.R
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.ui.ScreenFrameActivity
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Screen REC09 — recording exception case (incident request).
 */
class RecordingExceptionActivity : ScreenFrameActivity() {
    private var sending = false
    private var exceptionId: String? = null

    private val callJobId get() = intent.getStringExtra("call_job_id")
    /**
     * Falls back to a fixed code when the intent carries none, and submit reads this same value.
     */
    private val reasonCode get(): String = intent.getStringExtra("reason_code") ?: "NATIVE_RECORDING_NOT_OBSERVED"

    override fun render() {
        title(R.string.rec09_title)
        // exceptionId is null until a submission returns an id, so the status reads as a new
        // request.
        subtitle(if (exceptionId == null)
            R.string.rec09_status_new_request
        else
            R.string.rec09_subtitle)

        // Fields from the launching intent.
        valueRow(R.string.rec09_field_reason, reasonCode)
        valueRow(R.string.rec09_field_what_happened, intent.getStringExtra("narrative"))
        valueRow(R.string.rec09_field_fix_attempted, intent.getStringExtra("fix_attempted"))
        valueRow(R.string.rec09_field_attachment, null)

        support(R.string.rec09_subtitle)

        // Submit the exception report.
        primary(R.string.rec04_cta_submit_exception, !sending && exceptionId == null && callJobId != null) { submit() }

        secondary(R.string.rec05_cta_cancel, true) { finish() }
    }

    private fun submit() {
        val secret = Session.secret(this) ?: return
        val callId = callJobId ?: return
        sending = true
        redraw()
        thread {
            val code = reasonCode
            val narrative = intent.getStringExtra("narrative") ?: ""
            val idem = UUID.randomUUID().toString()
            val res = AgentApi.submitException(secret, callId, code, narrative, idem)
            runOnUiThread {
                // Cleared on every outcome, so a failed request enables submit again.
                sending = false
                if (res is ApiResult.Accepted) {
                    // A missing exception_id gives optString's empty default, which is non-null
                    // and still blocks resubmission. Only an unparsable body or a missing data
                    // object leaves it null.
                    exceptionId = runCatching {
                        JSONObject(res.body).optJSONObject("data")?.optString("exception_id")
                    }.getOrNull()
                }
                redraw()
            }
        }
    }
}
