/*
 * Reconciles the current work session when the screen first resumes, shows the open-item counts
 * returned, and lets the agent end the session once a reconciliation is loaded. Both calls go to
 * the agent API on a background thread, each with a fresh id from WorkState.newId, and apply their
 * result on the UI thread. Ending the session clears the session and job in WorkState, then passes
 * the returned state and open-item count to WorkEndedActivity.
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

/** The safe end-work path with open-item reconciliation. */
class EndWorkActivity : ScreenFrameActivity() {

    /**
     * Holds the last accepted reconciliation data. A later failed attempt does not clear it.
     */
    private var reconciliation: JSONObject? = null
    private var reconciledOnce = false
    private var reconcileFailed = false

    override fun render() {
        title(R.string.work13_title)
        subtitle(R.string.work13_subtitle)
        val current = reconciliation
        val openItems = current?.optJSONObject("open_items")
        // Shows "true" when total is 0 and "false" otherwise, so a total of 2 gives "false". A
        // missing total counts as 0, and before any reconciliation the value is null.
        valueRow(
            R.string.work13_row_ready,
            current?.let { (it.optInt("total") == 0).toString() },
        )
        valueRow(R.string.work13_row_uploads_queued, countText(openItems, "uploads_queued"))
        valueRow(R.string.work13_row_manual_share_required, null)
        valueRow(R.string.work13_row_match_review_required, countText(openItems, "match_review"))
        valueRow(R.string.work13_row_missing_recording, null)
        valueRow(R.string.work13_row_exception_review, countText(openItems, "exception_review"))
        primary(
            R.string.work13_cta_end_work,
            enabled = WorkState.sessionId(this) != null && current != null,
        ) { closeSession() }
        secondary(R.string.work13_cta_review_open_item, false)
        // The retry-upload row appears only when at least one open item is counted, and it is
        // always disabled.
        if ((current?.optInt("total") ?: 0) > 0) {
            tertiary(R.string.work09_cta_retry_upload, false)
        } else if (reconcileFailed) {
            // A failed or unreadable reconciliation can be asked for again.
            tertiary(R.string.work05_cta_retry_check, true) { reconcile() }
        }
    }

    /**
     * A missing key is shown as "0" because optInt defaults to 0. Only a missing open_items object
     * gives null.
     */
    private fun countText(openItems: JSONObject?, key: String): String? =
        openItems?.optInt(key)?.toString()

    override fun onResume() {
        super.onResume()
        if (!reconciledOnce) {
            reconciledOnce = true
            reconcile()
        }
    }

    private fun reconcile() {
        Session.secret(this)?.let { secret ->
            val sessionId = WorkState.sessionId(this) ?: return
            thread {
                val result = AgentApi.reconcileWorkSession(secret, sessionId, WorkState.newId())
                runOnUiThread {
                    if (result is ApiResult.Accepted) {
                        reconciliation =
                            runCatching { JSONObject(result.body).optJSONObject("data") }.getOrNull()
                    }
                    // Failure is judged by whether any reconciliation is held. So a failed retry
                    // after an earlier success does not bring back the retry-check button.
                    reconcileFailed = reconciliation == null
                    redraw()
                }
            }
        }
    }

    private fun closeSession() {
        Session.secret(this)?.let { secret ->
            val sessionId = WorkState.sessionId(this) ?: return
            thread {
                val result = AgentApi.endWorkSession(secret, sessionId, WorkState.newId())
                runOnUiThread {
                    // A rejected end request only redraws, leaving the session in WorkState so End
                    // work can be tried again.
                    if (result is ApiResult.Accepted) {
                        val data =
                            runCatching { JSONObject(result.body).optJSONObject("data") }.getOrNull()
                        // Both WorkState entries are cleared before navigating, so later screens
                        // find no session or job.
                        WorkState.setSessionId(this, null)
                        WorkState.setJob(this, null, null)
                        startActivity(
                            Intent(this, WorkEndedActivity::class.java)
                                .putExtra("state", data?.optString("state"))
                                .putExtra(
                                    "open_item_count",
                                    data?.optInt("open_item_count") ?: 0,
                                ),
                        )
                        finish()
                    } else redraw()
                }
            }
        }
    }
}
