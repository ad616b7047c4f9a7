package app.sytadex.agent.rec

import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.ui.ScreenFrameActivity

/**
 * Screen REC03 — manual recovery of a missing call recording.
 */
class ManualRecoveryActivity : ScreenFrameActivity() {
    override fun render() {
        title(R.string.rec03_title)
        subtitle(R.string.rec03_subtitle)

        // Primary: share the recording from the phone.
        primary(R.string.rec03_cta_share_from_phone, true) {
            // Forwards this screen's call_job_id unchanged. If the extra is missing, null is
            // passed through.
            startActivity(
                Intent(this, ShareRecordingRequiredActivity::class.java)
                    .putExtra("call_job_id", intent.getStringExtra("call_job_id")),
            )
        }

        // Secondary: choose an audio file manually.
        secondary(R.string.rec03_cta_choose_audio_file, true) {
            // Only call_job_id is sent, so the match screen's confirm stays disabled until a
            // recording_id is also present.
            startActivity(
                Intent(this, MatchRecordingActivity::class.java)
                    .putExtra("call_job_id", intent.getStringExtra("call_job_id")),
            )
        }

        support(R.string.rec03_notice)
    }
}
