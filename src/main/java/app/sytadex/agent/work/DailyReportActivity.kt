/*
 * Fetches one daily report, chosen by the intent extra or else by WorkState.reportId, and shows
 * its state and totals. loadReport reads it on a background thread, then records success or
 * failure on the UI thread before redraw. render turns a failure into a retry button.
 */
package app.sytadex.agent.work

import app.sytadex.agent.R
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.ui.ScreenFrameActivity
import kotlin.concurrent.thread
import org.json.JSONObject

/** Daily report status with per-category totals. */
class DailyReportActivity : ScreenFrameActivity() {

    private var report: JSONObject? = null
    /**
     * True after the last read was not accepted. An accepted read clears it even if the body could
     * not be parsed.
     */
    private var loadFailed = false
    private var loadedOnce = false

    override fun render() {
        title(R.string.work12_title)
        val current = report
        val businessDate = current?.optString("business_date").orEmpty()
        // Without a report, the placeholder is replaced with empty text.
        binding.subtitle.text =
            getString(R.string.work12_subtitle).replace("{business_date}", businessDate)

        // Unknown or missing states map to null, so the status row gets no text.
        val statusRes = when (current?.optString("state")) {
            "DRAFT" -> R.string.work12_status_not_submitted
            "RECONCILING" -> R.string.work12_status_checking_report
            "QUEUED" -> R.string.work12_status_queued
            "SUBMITTED" -> R.string.work12_status_submitted
            "SUBMITTED_WITH_OPEN_ITEMS" -> R.string.work12_status_submitted_with_open_items
            "FINALIZED" -> R.string.work12_status_finalized
            "FAILED" -> R.string.work12_status_failed
            else -> null
        }
        valueRow(R.string.work12_row_report_status, statusRes?.let { getString(it) })

        val summary = current?.optJSONObject("totals")
        valueRow(R.string.work12_row_managed_calls, countText(summary, "managed_calls"))
        valueRow(R.string.work12_row_complete, countText(summary, "complete"))
        valueRow(
            R.string.work12_row_recording_not_required,
            countText(summary, "recording_not_required"),
        )
        valueRow(
            R.string.work12_row_approved_exceptions,
            countText(summary, "approved_exceptions"),
        )
        valueRow(R.string.work12_row_needs_action, null)
        valueRow(R.string.work12_row_uploads_queued, countText(summary, "uploads_queued"))
        primary(R.string.work12_cta_review_open_items, enabled = false)
        if (loadFailed) {
            // Retry calls loadReport directly, bypassing the once-only guard in onResume. A failed
            // read keeps the report that is already shown.
            secondary(R.string.work12_cta_retry_report, true) { loadReport() }
        }
    }

    /**
     * The has check keeps absent keys apart from zero. For totals of {"complete": 3}, this gives
     * "3" for complete but null for managed_calls, where optInt alone would give 0.
     */
    private fun countText(summary: JSONObject?, key: String): String? =
        summary?.takeIf { it.has(key) }?.optInt(key)?.toString()

    override fun onResume() {
        super.onResume()
        if (!loadedOnce) {
            loadedOnce = true
            loadReport()
        }
    }

    private fun loadReport() {
        Session.secret(this)?.let { secret ->
            val id = intent.getStringExtra(EXTRA_REPORT_ID) ?: WorkState.reportId(this) ?: return
            thread {
                val result = AgentApi.readDailyReport(secret, id)
                runOnUiThread {
                    if (result is ApiResult.Accepted) {
                        report = runCatching { JSONObject(result.body).optJSONObject("data") }.getOrNull()
                        loadFailed = false
                    } else {
                        loadFailed = true
                    }
                    redraw()
                }
            }
        }
    }

    companion object {
        const val EXTRA_REPORT_ID = "report_id"
    }
}
