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
    /**
     * Makes onResume fetch the list only once per activity instance, not on every return.
     */
    private var daHoi = false
    private var duDieuKien: JSONArray? = null

    // Counts rows that are uploaded and verified by the server.
    private fun demDuDieuKien(): Int {
        var dem = 0
        // Returns 0 before the list loads or when it failed to parse. Entries that are not objects
        // are skipped.
        val m = duDieuKien ?: return 0
        for (i in 0 until m.length()) {
            val o = m.optJSONObject(i) ?: continue
            // Both states must match exactly. An UPLOADED row not yet SERVER_VERIFIED is not
            // counted.
            if (o.optString("upload_state") == "UPLOADED" &&
                o.optString("validation_state") == "SERVER_VERIFIED") dem++
        }
        return dem
    }

    override fun render() {
        title(R.string.rec08_title)
        subtitle(R.string.rec08_subtitle)

        // Retention — computed locally from listed rows.
        val dk = demDuDieuKien()
        // Shows null rather than 0 while the list is unknown, so "not loaded" differs from "none
        // eligible".
        valueRow(R.string.rec02_row_retention, if (duDieuKien == null) null else dk.toString())

        // Primary: delete app-held recording copies.
        primary(R.string.rec08_cta_delete_app_copies, dk > 0) { AgentDialogs.deleteAppCopies(this, dk) { } }

        // Secondary: open phone call history.
        val callLog = Intent(Intent.ACTION_VIEW).setType(android.provider.CallLog.Calls.CONTENT_TYPE)
        // Enabled only if some app handles call-log viewing. runCatching still swallows a failed
        // launch.
        secondary(R.string.rec08_cta_open_phone_history, canHandle(this, callLog)) { runCatching { startActivity(callLog) } }

        secondary(R.string.rec05_cta_cancel, true) { finish() }
    }

    override fun onResume() {
        super.onResume()
        if (!daHoi) { daHoi = true; hoi() }
    }

    private fun hoi() {
        val secret = Session.secret(this) ?: return
        thread {
            val res = AgentApi.myRecordings(secret)
            runOnUiThread {
                if (res is ApiResult.Accepted) {
                    // A failed request leaves the list null. A malformed body also yields null
                    // through runCatching.
                    duDieuKien = runCatching {
                        JSONObject(res.body).optJSONObject("data")?.optJSONArray("rows")
                    }.getOrNull()
                }
                redraw()
            }
        }
    }
}
