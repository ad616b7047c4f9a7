package app.sytadex.agent.rec

import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.ui.ScreenFrameActivity

/**
 * Screen REC04 — prompt asking the agent to share the ended call's
 * recording from the phone call-history screen.
 */
class ShareRecordingRequiredActivity : ScreenFrameActivity() {
    private val endedAt get() = intent.getStringExtra("ended_at")

    override fun render() {
        title(R.string.rec04_title)

        // Interpolate the call end time into the subtitle.
        binding.subtitle.text = getString(R.string.rec04_subtitle).replace("{time}", endedAt ?: "")

        // Four fixed instruction steps, shown in this order.
        plainRow(R.string.rec04_step_open_history)
        plainRow(R.string.rec04_step_tap_share)
        plainRow(R.string.rec04_step_choose_sytadex)
        plainRow(R.string.rec04_step_return_confirm)

        // Navigate to the phone call-history screen.
        val callLog = Intent(Intent.ACTION_VIEW).setType(android.provider.CallLog.Calls.CONTENT_TYPE)
        // Disabled when no installed app handles call-log viewing. runCatching covers a launch
        // that still fails.
        primary(R.string.rec04_cta_open_phone_history, canHandle(this, callLog)) {
            runCatching { startActivity(callLog) }
        }

        // Match from a local audio file the user picks manually.
        secondary(R.string.rec03_cta_choose_audio_file, true) {
            // Forwards only call_job_id, so the match screen's confirm needs a recording_id from
            // elsewhere.
            startActivity(Intent(this, MatchRecordingActivity::class.java)
                .putExtra("call_job_id", intent.getStringExtra("call_job_id")))
        }

        // Only closes the screen. Nothing is scheduled here.
        secondary(R.string.rec04_cta_remind_me_later, true) { finish() }

        // When the recovery window has elapsed, show the exception path.
        if (intent.getBooleanExtra("recovery_window_elapsed", false)) {
            // Shown only when the launcher sets recovery_window_elapsed, which defaults to false.
            secondary(R.string.rec04_cta_submit_exception, true) {
                startActivity(Intent(this, RecordingExceptionActivity::class.java)
                    .putExtra("call_job_id", intent.getStringExtra("call_job_id")))
            }
        }
    }
}
