/*
 * Reads the call job named by WorkState once, and shows its workflow state along with the time
 * since this screen was created. The agent can leave the screen, or open CallDetailsActivity for
 * the same job id.
 */
package app.sytadex.agent.work

import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.ui.ScreenFrameActivity
import kotlin.concurrent.thread
import org.json.JSONObject

/** Shows the workflow state of the current call job while it is being checked. */
class CheckingCallActivity : ScreenFrameActivity() {

    private var job: JSONObject? = null
    private var loadedOnce = false
    /**
     * This is set when the activity instance is created. Elapsed time is recomputed only when
     * render runs, so a redraw 42500 ms later shows 42s after integer division.
     */
    private val startedAt = System.currentTimeMillis()

    override fun render() {
        title(R.string.work08_title)
        subtitle(R.string.work08_subtitle)
        val current = job
        valueRow(R.string.work09_row_match, current?.optString("workflow_state") ?: "")
        valueRow(R.string.work09_row_duration, "${(System.currentTimeMillis() - startedAt) / 1_000}s")
        primary(R.string.work08_cta_run_in_background, true) { finish() }
        // The button is disabled when WorkState holds no job id. The same id is passed as the
        // extra that CallDetailsActivity reads first.
        secondary(R.string.work08_cta_view_call_details, WorkState.jobId(this) != null) {
            startActivity(
                Intent(this, CallDetailsActivity::class.java)
                    .putExtra(CallDetailsActivity.EXTRA_CALL_JOB_ID, WorkState.jobId(this))
            )
        }
        // A NEEDS_ACTION state adds a recovery button, which is shown disabled.
        if (current?.optString("workflow_state") == "NEEDS_ACTION") {
            tertiary(R.string.work08_cta_open_recovery, false)
        }
    }

    override fun onResume() {
        super.onResume()
        if (!loadedOnce) {
            loadedOnce = true
            loadJob()
        }
    }

    private fun loadJob() {
        // Without a secret or a stored job id, nothing is loaded and the state row stays empty.
        Session.secret(this)?.let { secret ->
            val id = WorkState.jobId(this) ?: return
            thread {
                val result = AgentApi.readCallJob(secret, id)
                runOnUiThread {
                    if (result is ApiResult.Accepted) {
                        job = runCatching { JSONObject(result.body).optJSONObject("data") }.getOrNull()
                    }
                    redraw()
                }
            }
        }
    }
}
