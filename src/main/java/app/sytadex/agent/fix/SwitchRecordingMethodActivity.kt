/*
 * Shows the failed method and its fallback, both taken from intent extras. Continue is enabled
 * only when a non-blank fallback was passed, and it only closes the screen. Try another fix
 * reopens the fix screen for the same issue code and closes this one.
 */
package app.sytadex.agent.fix

import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.ui.ScreenFrameActivity

/*
 * Fix-02 Switch recording method.
 */
class SwitchRecordingMethodActivity : ScreenFrameActivity() {

    /**
     * A missing extra gives an empty string, so the subtitle placeholder and the row show no code.
     */
    private val issueCode: String
        get() = intent.getStringExtra("issue_code").orEmpty()

    private val fallback: String?
        get() = intent.getStringExtra("fallback_method")

    override fun render() {
        title(R.string.fix02_title)
        binding.subtitle.text = getString(R.string.fix02_subtitle)
            .replace("{issue}", issueCode)
            .replace("{fallback_method}", fallback.orEmpty())

        valueRow(R.string.fix02_row_failed_method, issueCode)
        valueRow(R.string.fix02_row_fallback_method, fallback)
        valueRow(R.string.fix02_row_last_successful_test, null)
        valueRow(R.string.fix02_row_backend_report, null)

        primary(R.string.fix02_cta_continue_with_fallback, enabled = !fallback.isNullOrBlank()) {
            finish()
        }
        secondary(R.string.fix02_cta_try_another_fix, true) {
            startActivity(Intent(this, FixSytaDexActivity::class.java).putExtra("issue_code", issueCode))
            finish()
        }
        secondary(R.string.fix01_cta_contact_admin, false)
    }
}
