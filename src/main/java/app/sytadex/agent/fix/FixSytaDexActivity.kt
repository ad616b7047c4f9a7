package app.sytadex.agent.fix

import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.ui.ScreenFrameActivity
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONObject

/*
 * Fix-01 Fix Call Pro.
 */
class FixSytaDexActivity : ScreenFrameActivity() {

    private enum class FixState { CHO, DANG_SUA, HONG }

    private var state: FixState = FixState.CHO
    private var fallbackUnlocked: Boolean = false
    /** The methods named by the last accepted fix reply: active_method and fallback_method. */
    private var methods: JSONObject? = null

    /**
     * Defaults to NO_ROUTE_EVER_CERTIFIED when no issue code is passed.
     */
    private val issueCode: String
        get() = intent.getStringExtra("issue_code") ?: "NO_ROUTE_EVER_CERTIFIED"

    /**
     * Only changes the subtitle shown at the top.
     */
    private val atRisk: Boolean
        get() = intent.getBooleanExtra("at_risk", false)

    override fun render() {
        title(R.string.fix01_title)
        subtitle(
            if (atRisk) R.string.fix01_state_working_at_risk
            else R.string.fix01_state_needs_attention,
        )

        valueRow(R.string.fix02_row_failed_method, issueCode)

        // "Fix now" is disabled while fixing; the retry button shows only after a failed fix.
        primary(R.string.fix01_cta_fix_now, enabled = state != FixState.DANG_SUA) { attemptFix() }
        if (state == FixState.HONG) {
            // Only some issue codes allow a retest on the device; the others only re-check.
            if (allowsDeviceRetest()) {
                // Both retry buttons run the same attempt; only the label differs.
                secondary(R.string.fix01_cta_retry_test, true) { attemptFix() }
            } else {
                secondary(R.string.fix01_cta_retry_check, true) { attemptFix() }
            }
        }
        // The fallback opens only when the server returns fallback_unlocked.
        if (fallbackUnlocked) {
            // This code leads to the risk acknowledgement screen; every other code leads to the
            // method switch screen.
            if (issueCode == "NO_ROUTE_EVER_CERTIFIED") {
                secondary(R.string.fix03_cta_continue_work, true) {
                    startActivity(Intent(this, ContinueWorkAtRiskActivity::class.java).putExtra("risk_code", issueCode)
                        .putExtra("primary", methods?.optString("active_method"))
                        .putExtra("fallback", methods?.optString("fallback_method")))
                }
            } else {
                secondary(R.string.fix02_cta_continue_with_fallback, true) {
                    startActivity(Intent(this, SwitchRecordingMethodActivity::class.java).putExtra("issue_code", issueCode)
                        .putExtra("fallback_method", methods?.optString("fallback_method")))
                }
            }
        }
        secondary(R.string.fix01_cta_contact_admin, false)
    }

    private fun allowsDeviceRetest(): Boolean =
        setOf(
            "MIC_ARM_FAILED",
            "NATIVE_RECORDER_DISABLED",
            "NATIVE_RECORDING_NOT_OBSERVED",
            "MANUAL_SHARE_E2E_NOT_CERTIFIED",
        ).contains(issueCode)

    /**
     * Without a stored secret or installation id nothing happens and the state is unchanged.
     */
    private fun attemptFix() {
        val secret = Session.secret(this) ?: return
        val installationId = Session.installationId(this) ?: return
        state = FixState.DANG_SUA
        redraw()
        thread {
            val idempotency = UUID.randomUUID().toString()
            // The attempt is always reported with outcome FAILED.
            val result = AgentApi.fixAttempt(secret, installationId, issueCode, "FAILED", idempotency)
            runOnUiThread {
                // The state becomes HONG whatever the result, so a retry button follows every
                // attempt.
                state = FixState.HONG
                if (result is ApiResult.Accepted) {
                    val data = runCatching { JSONObject(result.body).optJSONObject("data") }.getOrNull()
                    // Only an accepted reply updates the flag and the methods; a failed call keeps
                    // the old values, and a malformed body clears them.
                    fallbackUnlocked = data?.optBoolean("fallback_unlocked") == true
                    methods = data
                }
                redraw()
            }
        }
    }

}
