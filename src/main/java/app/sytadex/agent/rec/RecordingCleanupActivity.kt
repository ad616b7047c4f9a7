/*
 * Fetches the agent's recordings once and counts the rows the server has both uploaded and
 * verified. That count fills a value row and enables the delete button, which passes it to
 * AgentDialogs.deleteAppCopies. load runs on the first resume, fills recordings on the UI thread
 * and calls redraw, so render runs again with the new count.
 */
package app.sytadex.agent.rec

import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.dialog.AgentDialogs
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.ui.ScreenFrameActivity
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Screen REC08 — cleanup of app-held recording copies after the server has
 * verified them.
 */
class RecordingCleanupActivity : ScreenFrameActivity() {
    private var loadedOnce = false
    /**
     * Stays null until an Accepted response parses, so render can tell "not loaded" apart from
     * zero rows.
     */
    private var recordings: JSONArray? = null

    // Counts rows that are uploaded and verified by the server.
    private fun countEligible(): Int {
        var count = 0
        val list = recordings ?: return 0
        for (i in 0 until list.length()) {
            // Entries that are not JSON objects are skipped. For rows [UPLOADED/SERVER_VERIFIED,
            // UPLOADED/other, a plain string] the count is 1.
            val row = list.optJSONObject(i) ?: continue
            if (row.optString("upload_state") == "UPLOADED" &&
                row.optString("validation_state") == "SERVER_VERIFIED") count++
        }
        return count
    }

    override fun render() {
        title(R.string.rec08_title)
        subtitle(R.string.rec08_subtitle)

        // Retention — computed locally from listed rows.
        val eligible = countEligible()
        valueRow(R.string.rec02_row_retention, if (recordings == null) null else eligible.toString())

        // Primary: delete app-held recording copies.
        primary(R.string.rec08_cta_delete_app_copies, eligible > 0) { AgentDialogs.deleteAppCopies(this, eligible) { } }

        // Secondary: open phone call history.
        val callLog = Intent(Intent.ACTION_VIEW).setType(android.provider.CallLog.Calls.CONTENT_TYPE)
        secondary(R.string.rec08_cta_open_phone_history, canHandle(this, callLog)) { runCatching { startActivity(callLog) } }

        secondary(R.string.rec05_cta_cancel, true) { finish() }
    }

    override fun onResume() {
        super.onResume()
        // The flag is set before load runs, so a missing session secret is never retried on later
        // resumes.
        if (!loadedOnce) { loadedOnce = true; load() }
    }

    private fun load() {
        val secret = Session.secret(this) ?: return
        thread {
            val res = AgentApi.myRecordings(secret)
            runOnUiThread {
                if (res is ApiResult.Accepted) {
                    // A non-Accepted result keeps the previous list, while a body that fails to
                    // parse sets it to null.
                    recordings = runCatching {
                        JSONObject(res.body).optJSONObject("data")?.optJSONArray("rows")
                    }.getOrNull()
                }
                redraw()
            }
        }
    }
}
