package app.sytadex.agent.work

import android.content.Context
import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.fix.FixSytaDexActivity
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.ui.ScreenFrameActivity
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Call preparation: creates the call job on the backend; once accepted, opens
 * the chosen calling app (ACTION_DIAL), then moves on to the working screen.
 * Backend refuses → no dialer opens; offers a retry or a fix.
 */
class PreparingCallActivity : ScreenFrameActivity() {

    private enum class Step { CHO, DANG_CHAY, XONG, HONG }

    private var jobId: String? = null   // kept when retrying on this screen
    private var state = Step.CHO
    private var started = false         // runs by itself only once, on entering the screen
    private var armed = false           // the backend reported ARMED

    override fun render() {
        title(R.string.work06_title)
        binding.subtitle.text = getString(R.string.work06_subtitle).replace(
            "{method}", intent.getStringExtra("method") ?: "")
        plainRow(R.string.work06_step_save_call_job)
        plainRow(R.string.work06_step_check_permissions)
        plainRow(R.string.work06_step_arm_recording_method)
        plainRow(R.string.work06_step_open_phone)
        when (state) {
            // The cancel button is hidden once the backend has reported ARMED.
            Step.CHO, Step.DANG_CHAY -> if (!armed) {
                secondary(R.string.work05_cta_cancel, true) { finish() }
            }
            Step.XONG -> support(R.string.work06_step_open_phone)  // the dialer was opened
            Step.HONG -> {
                secondary(R.string.work05_cta_retry_check, true) { createJob() }
                tertiary(R.string.work05_cta_fix_now, true) {
                    startActivity(Intent(this, FixSytaDexActivity::class.java))
                }
            }
        }
    }

    /**
     * Runs automatically once per instance. Later attempts come only from the retry button.
     */
    override fun onResume() { super.onResume(); if (!started) { started = true; createJob() } }

    private fun createJob() {
        // With no secret or installation id, this returns without a state change, so the screen
        // stays in CHO.
        val secret = Session.secret(this) ?: return
        val inst = Session.installationId(this) ?: return
        val sid = WorkState.sessionId(this)
        // With no open work session, no request is sent and the retry and fix actions are shown.
        if (sid == null) { state = Step.HONG; redraw(); return }
        // One jobId for both the first create and retries.
        val id = jobId ?: WorkState.newId().also { jobId = it }
        // The "idem" extra is created once in intent(), so every retry on this screen reuses the
        // same key. Without the extra, the job id serves as the key.
        val idempotency = intent.getStringExtra("idem") ?: id
        state = Step.DANG_CHAY; redraw()
        thread {
            // Sends the MASKED number as it is.
            val result = AgentApi.createCallJob(
                secret, id, sid, inst,
                intent.getStringExtra("lead_id"),
                JSONObject().put("masked_number",
                    intent.getStringExtra("phone_masked") ?: ""),
                idempotency,
                intent.getStringExtra("phone_package") ?: "",
                intent.getStringExtra("phone_version"),
                intent.getStringExtra("phone_mode") ?: "")
            runOnUiThread {
                if (result is ApiResult.Accepted) {
                    val data = runCatching { JSONObject(result.body).optJSONObject("data") }.getOrNull()
                    // Only the exact value "ARMED" counts as armed.
                    armed = data?.optString("workflow_state") == "ARMED"
                    // Stores the job before the handoff so later screens can read it.
                    WorkState.setJob(this, id, intent.getStringExtra("phone_masked"))
                    state = Step.XONG
                    handOff()
                } else {
                    state = Step.HONG
                }
                redraw()
            }
        }
    }

    private fun handOff() {
        // Opens exactly the chosen calling app (if any), then the working screen.
        val pkg = intent.getStringExtra("phone_package").orEmpty()
        if (pkg.isNotEmpty()) {
            // If the dialer cannot be launched, the flow still moves on to the working screen.
            runCatching {
                startActivity(PhoneAppChoice.handoff(pkg, intent.getStringExtra("phone_masked")))
            }
        }
        startActivity(Intent(this, SytaDexWorkingActivity::class.java)
            .putExtra(SytaDexWorkingActivity.EXTRA_PHONE_PACKAGE, pkg))
        // Finishing keeps Back from returning here.
        finish()
    }

    companion object {
        fun intent(c: Context, leadId: String?, masked: String?,
                   method: String?, phonePackage: String, phoneVersion: String?,
                   phoneMode: String): Intent =
            Intent(c, PreparingCallActivity::class.java)
                .putExtra("lead_id", leadId)
                .putExtra("phone_masked", masked)
                .putExtra("method", method ?: "")
                .putExtra("phone_package", phonePackage)
                .putExtra("phone_version", phoneVersion)
                .putExtra("phone_mode", phoneMode)
                // A new idempotency_key for each call request.
                .putExtra("idem", WorkState.newId())
    }
}
