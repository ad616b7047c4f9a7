/*
 * Loads one call job from the agent API and shows its recording and reconciliation fields as value
 * rows. The job id comes from the launching intent, or from WorkState if the intent has none.
 * onResume starts a single background read, and its parsed data object is stored in job before
 * redraw, so render can fill the rows.
 */
package app.sytadex.agent.work

import app.sytadex.agent.R
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.ui.ScreenFrameActivity
import kotlin.concurrent.thread
import org.json.JSONObject

/** Native recording-proof and reconciliation detail for one call. */
class CallDetailsActivity : ScreenFrameActivity() {

    /**
     * Holds the data object from the last accepted read. It is null before loading, or when the
     * body could not be parsed.
     */
    private var job: JSONObject? = null
    private var loadedOnce = false

    override fun render() {
        title(R.string.work09_title)
        subtitle(R.string.work09_subtitle)
        val current = job
        valueRow(
            R.string.work09_row_managed_call,
            current?.optString("call_job_id").orEmpty(),
        )
        valueRow(R.string.work05_row_lead, current?.optString("lead_id").orEmpty())
        valueRow(R.string.work09_row_direction, null)
        valueRow(R.string.work09_row_started, current?.optString("started_at").orEmpty())
        valueRow(R.string.work09_row_duration, null)
        valueRow(
            R.string.work09_row_recording_obligation,
            current?.optString("recording_obligation").orEmpty(),
        )
        valueRow(R.string.work09_row_recording_origin, null)
        valueRow(R.string.work09_row_intake, null)
        valueRow(R.string.work09_row_match, null)
        valueRow(R.string.work09_row_upload, null)
        valueRow(R.string.work09_row_backend_verification, null)
        valueRow(
            R.string.work09_row_final_outcome,
            current?.optString("terminal_outcome").orEmpty(),
        )
        // The exception-request button appears only when the obligation is REQUIRED and the
        // terminal outcome is non-blank, and it is shown disabled.
        if (
            current?.optString("recording_obligation") == "REQUIRED" &&
            !current.optString("terminal_outcome").isNullOrBlank()
        ) {
            secondary(R.string.work09_cta_submit_exception_request, false)
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume runs every time the screen returns, so this flag limits the read to once per
        // activity instance.
        if (!loadedOnce) {
            loadedOnce = true
            loadJob()
        }
    }

    private fun loadJob() {
        // If there is no stored secret, or no job id in either the extra or WorkState, the return
        // leaves job null and nothing is requested.
        Session.secret(this)?.let { secret ->
            val jobId = intent.getStringExtra(EXTRA_CALL_JOB_ID)
                ?: WorkState.jobId(this) ?: return
            thread {
                val result = AgentApi.readCallJob(secret, jobId)
                runOnUiThread {
                    // A result that is not accepted keeps any earlier job, but the screen is still
                    // redrawn.
                    if (result is ApiResult.Accepted) {
                        job = runCatching { JSONObject(result.body).optJSONObject("data") }.getOrNull()
                    }
                    redraw()
                }
            }
        }
    }

    companion object {
        const val EXTRA_CALL_JOB_ID = "call_job_id"
    }
}
