/*
 * Lists the agent's recordings as tappable rows, and each row opens RecordingDetailsActivity for
 * its recording_id. load fetches off the UI thread on the first resume, stores the rows and
 * redraws. render then emits one row for each JSON object entry.
 */
package app.sytadex.agent.rec

import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.ui.ScreenFrameActivity
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Screen REC07 — outbox of recording upload/validation states.
 */
class UploadsOutboxActivity : ScreenFrameActivity() {
    private var loadedOnce = false
    private var outbox: JSONArray? = null

    override fun render() {
        title(R.string.rec07_title)
        subtitle(R.string.rec07_subtitle)

        outbox?.let { arr ->
            for (i in 0 until arr.length()) {
                val row = arr.optJSONObject(i) ?: continue
                // Shows the upload and validation states joined, for example "UPLOADED ·
                // SERVER_VERIFIED". An absent key leaves empty text on that side.
                valueRow(R.string.rec02_row_upload, row.optString("state") + " · " + row.optString("validation_state")) {
                    openDetails(row)
                }
            }
        }

        secondary(R.string.rec07_cta_retry_now, false)
        // Enabled only with at least one row. It opens the first row's details; each row opens its
        // own.
        secondary(R.string.rec07_cta_view_details, (outbox?.length() ?: 0) > 0) {
            openDetails(outbox?.optJSONObject(0))
        }
    }

    private fun openDetails(row: JSONObject?) {
        // A null row sends a null extra, which makes the details screen skip its load. A row
        // without recording_id sends an empty string instead.
        startActivity(Intent(this, RecordingDetailsActivity::class.java)
            .putExtra("recording_id", row?.optString("recording_id")))
    }

    override fun onResume() {
        super.onResume()
        // Loads only on the first resume, so coming back from the details screen shows the rows
        // already held.
        if (!loadedOnce) { loadedOnce = true; load() }
    }

    private fun load() {
        val secret = Session.secret(this) ?: return
        thread {
            val res = AgentApi.myRecordings(secret)
            runOnUiThread {
                if (res is ApiResult.Accepted) {
                    // A failed request leaves outbox null. A malformed body also yields null.
                    outbox = runCatching {
                        JSONObject(res.body).optJSONObject("data")?.optJSONArray("rows")
                    }.getOrNull()
                }
                // Redraws after every response, failed ones included.
                redraw()
            }
        }
    }
}
