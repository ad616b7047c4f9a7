/*
 * Collects the current password and a new one typed twice, then sends the change to the agent API
 * on a background thread. The screen closes only after the server accepts the change.
 */
package app.sytadex.agent.work

import android.text.InputType
import android.widget.EditText
import androidx.annotation.StringRes
import app.sytadex.agent.R
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.ui.ScreenFrameActivity
import kotlin.concurrent.thread

/** Dedicated password replacement path. */
class ChangePasswordActivity : ScreenFrameActivity() {

    override fun render() {
        title(R.string.work03_title)
        val current = passwordRow(R.string.work03_row_current_password)
        val password = passwordRow(R.string.work03_row_new_password)
        val confirmation = passwordRow(R.string.work03_row_confirm_new_password)
        primary(R.string.work03_cta_update_password, enabled = true) {
            // The three fields are read when the button is pressed, not when the rows are built.
            changePassword(current.text.toString(), password.text.toString(), confirmation.text.toString())
        }
    }

    /** A labelled row with a password field under it. */
    private fun passwordRow(@StringRes labelRes: Int): EditText {
        // The label row is added first and the field is appended to binding.rows after it, so each
        // label sits directly above its own field.
        plainRow(labelRes)
        return EditText(this, null, 0, R.style.FieldInput).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            binding.rows.addView(this)
        }
    }

    private fun changePassword(current: String, password: String, confirmation: String) {
        // If the confirmation does not match, the method ends here without sending a request.
        if (password != confirmation) return
        Session.secret(this)?.let { secret ->
            thread {
                val result = AgentApi.changePassword(secret, current, password)
                runOnUiThread {
                    // Any other result leaves the screen open with the fields as they were typed.
                    if (result is ApiResult.Accepted) finish()
                }
            }
        }
    }
}
