package app.sytadex.agent.rec

import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.ui.ScreenFrameActivity
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Screen REC02 — single recording detail view.
 *
 * Shows the related call, origin, intake method, duration, size, format,
 * local validation, match result, upload state and server checksum.
 */
class RecordingDetailsActivity : ScreenFrameActivity() {
    /**
     * Makes the detail fetch run once per instance despite repeated onResume calls.
     */
    private var loadedOnce = false
    private var recording: JSONObject? = null

    private val recordingId get() = intent.getStringExtra("recording_id")

    override fun render() {
        title(R.string.rec02_title)
        subtitle(R.string.rec02_subtitle)

        // Every row shows null until the fetch succeeds. After that, optString gives an empty
        // string for absent keys.
        valueRow(R.string.rec02_row_related_call, recording?.optString("call_job_id"))
        valueRow(R.string.rec02_row_origin, recording?.optString("origin"))
        valueRow(R.string.rec02_row_intake, recording?.optString("intake"))
        valueRow(R.string.rec02_row_duration, recording?.optString("duration_ms"))
        valueRow(R.string.rec02_row_size, recording?.optString("size_bytes"))
        valueRow(R.string.rec02_row_format, recording?.optString("format"))
        valueRow(R.string.rec02_row_local_validation, recording?.optString("validation_state"))
        valueRow(R.string.rec02_row_match_result, recording?.optString("match_state"))
        valueRow(R.string.rec02_row_upload, recording?.optString("upload_state"))
        // A blank checksum becomes null, so it displays as unset rather than as empty text.
        valueRow(R.string.rec02_row_server_checksum,
            recording?.optString("server_checksum")?.takeIf { it.isNotBlank() })
        // Retention has no value yet.
        valueRow(R.string.rec02_row_retention, null)

        // CTAs: retry upload (when not uploaded), review match, delete records (verified only).
        val notUploaded = recording?.optString("upload_state") != "UPLOADED"
        if (recording != null && notUploaded) {
            secondary(R.string.rec02_cta_retry_upload, false)
        }
        if (recording != null) {
            // Hands on the recording's call job too, so the match screen can confirm it.
            secondary(R.string.rec02_cta_review_match, true) {
                startActivity(Intent(this, MatchRecordingActivity::class.java)
                    .putExtra("recording_id", recordingId)
                    .putExtra("call_job_id", recording?.optString("call_job_id")))
            }
        }

        // Cleanup only after server validation (SERVER_VERIFIED).
        if (recording?.optString("validation_state") == "SERVER_VERIFIED") {
            // The cleanup screen loads its own list and receives no id from here.
            secondary(R.string.rec02_cta_delete_records, true) {
                startActivity(Intent(this, RecordingCleanupActivity::class.java))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!loadedOnce) { loadedOnce = true; load() }
    }

    private fun load() {
        val secret = Session.secret(this) ?: return
        // Without a recording_id no request is made and every row stays null.
        val id = recordingId ?: return
        thread {
            val res = AgentApi.readRecording(secret, id)
            runOnUiThread {
                if (res is ApiResult.Accepted) {
                    // Only an Accepted response replaces recording. A body that fails to parse sets
                    // it to null.
                    recording = runCatching { JSONObject(res.body).optJSONObject("data") }.getOrNull()
                }
                redraw()
            }
        }
    }
}
