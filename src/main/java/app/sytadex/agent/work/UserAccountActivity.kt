/*
 * Shows the signed-in employee's profile and offers save, password change and sign-out. load runs
 * on every resume, fetches the profile off the main thread and redraws only on an accepted
 * response. A failed fetch keeps the previous profile. save and signOut each call the server on a
 * background thread and continue on the UI thread.
 */
package app.sytadex.agent.work

import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.auth.EmployeeAccessActivity
import app.sytadex.agent.dialog.AgentDialogs
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.ui.ScreenFrameActivity
import kotlin.concurrent.thread
import org.json.JSONObject

class UserAccountActivity : ScreenFrameActivity() {
    private var profile: JSONObject? = null

    override fun render() {
        title(R.string.work02_title)
        subtitle(R.string.work02_subtitle)

        val current = profile
        valueRow(R.string.work02_row_employee_name, current?.optString("employee_name"))
        valueRow(R.string.work02_row_username, current?.optString("username"))
        valueRow(R.string.work02_row_verification, current?.optString("employee_code"))
        valueRow(R.string.work02_row_device_binding, current?.optJSONObject("device_binding")?.optString("installation_id"))

        // Save stays disabled until a profile has loaded.
        primary(R.string.work02_cta_save_changes, current != null) { save() }
        secondary(R.string.work02_cta_change_password, true) {
            startActivity(Intent(this, ChangePasswordActivity::class.java))
        }
        extraAction(R.string.work02_cta_sign_out, true) {
            // Whether a work session or job is still open when signing out.
            val openContext =
                WorkState.sessionId(this) != null || WorkState.jobId(this) != null
            // The first lambda opens MyLeadsActivity and the trailing one runs signOut.
            AgentDialogs.signOut(this, openContext, {
                startActivity(Intent(this, MyLeadsActivity::class.java))
            }) { signOut() }
        }
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load() {
        val s = Session.secret(this) ?: return
        thread {
            val r = AgentApi.me(s)
            runOnUiThread {
                if (r is ApiResult.Accepted) {
                    profile = runCatching { JSONObject(r.body).optJSONObject("data") }.getOrNull()
                    redraw()
                }
            }
        }
    }

    private fun save() {
        // Sends the employee_name held in the loaded profile. On acceptance, load refetches and
        // redraws; on failure nothing changes.
        val current = profile ?: return
        val name = current.optString("employee_name")
        val s = Session.secret(this) ?: return
        thread {
            val r = AgentApi.patchMe(s, name)
            runOnUiThread { if (r is ApiResult.Accepted) load() }
        }
    }

    private fun signOut() {
        val s = Session.secret(this)
        thread {
            // Logout is attempted only when a secret exists, and its result is not checked. The
            // local session is cleared either way.
            if (s != null) AgentApi.logout(s)
            runOnUiThread {
                Session.clear(this)
                // NEW_TASK with CLEAR_TASK removes the existing task's screens, so back cannot
                // return to this account screen after sign-out.
                startActivity(
                    Intent(this, EmployeeAccessActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
                )
                finish()
            }
        }
    }
}
