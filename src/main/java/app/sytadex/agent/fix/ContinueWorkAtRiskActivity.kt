/*
 * Shows the risk details passed in by intent extras and lets the user confirm continuing work at
 * risk. Pressing continue sends a risk acknowledgement for the stored installation on a background
 * thread. An accepted reply closes the screen; any other result sets the error field and redraws.
 * The other active button reopens the fix screen for the same code, marked as at risk, and closes
 * this one.
 */
package app.sytadex.agent.fix

import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.ui.ScreenFrameActivity
import java.util.UUID
import kotlin.concurrent.thread

/*
 * Fix-03 Continue working at risk. Sends the risk acknowledgement for the installation_id.
 */
class ContinueWorkAtRiskActivity : ScreenFrameActivity() {

    private var acknowledged = false
    private var error: String? = null

    /**
     * Read from the intent on each access, so the rows, the request and the fix screen all use the
     * same code.
     */
    private val riskCode: String
        get() = intent.getStringExtra("risk_code") ?: "NO_ROUTE_EVER_CERTIFIED"

    override fun render() {
        title(R.string.fix03_title)
        subtitle(R.string.fix03_subtitle)

        valueRow(R.string.fix03_row_last_approved_test, null)
        valueRow(R.string.fix03_row_current_primary, intent.getStringExtra("primary"))
        valueRow(R.string.fix03_row_current_fallback, intent.getStringExtra("fallback"))
        valueRow(R.string.fix03_row_fix_attempted, riskCode)
        valueRow(R.string.fix03_row_admin_report, null)

        // Once an acknowledgement is accepted the button is disabled.
        primary(R.string.fix03_cta_continue_work, enabled = !acknowledged) { acknowledge() }
        secondary(R.string.fix02_cta_try_another_fix, true) {
            startActivity(
                Intent(this, FixSytaDexActivity::class.java)
                    .putExtra("issue_code", riskCode).putExtra("at_risk", true),
            )
            finish()
        }
        secondary(R.string.fix01_cta_contact_admin, false)
    }

    private fun acknowledge() {
        // If no secret or installation id is stored, nothing is sent and the screen stays as it
        // is.
        val secret = Session.secret(this) ?: return
        val installationId = Session.installationId(this) ?: return
        thread {
            // A new key is made for each press, so every press is sent as a separate request.
            val idempotency = UUID.randomUUID().toString()
            val result = AgentApi.riskAcknowledgement(secret, installationId, riskCode, idempotency)
            // The result is handled on the UI thread because it changes screen state and redraws.
            runOnUiThread {
                when (result) {
                    is ApiResult.Accepted -> {
                        acknowledged = true
                        finish()
                    }
                    else -> {
                        error = "1"
                        redraw()
                    }
                }
            }
        }
    }
}
