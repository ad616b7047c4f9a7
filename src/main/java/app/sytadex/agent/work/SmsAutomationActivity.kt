/*
 * Shows the SMS automation policy fetched from the server and enables actions based on its flags.
 * onResume triggers loadPolicy once. loadPolicy sets state to DANG_TRA, fetches the policy on a
 * background thread, and then, on the UI thread, either stores the "data" object and sets SAN_SANG
 * or sets HONG on any other result, redrawing in both cases. render reads only state and policy,
 * so each change to them needs a redraw to appear.
 */
package app.sytadex.agent.work

import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.ui.ScreenFrameActivity
import kotlin.concurrent.thread
import org.json.JSONObject

class SmsAutomationActivity : ScreenFrameActivity() {
    
    /**
     * DANG_TRA is the start value and is also set while a request is in flight. SAN_SANG follows
     * an accepted response and HONG follows any other result. HONG keeps the loading subtitle and
     * adds a retry button.
     */
    private enum class PolicyState { DANG_TRA, SAN_SANG, HONG }
    private var state = PolicyState.DANG_TRA
    private var policy: JSONObject? = null
    private var loadedOnce = false

    override fun render() {
        title(R.string.work10_title)
        when (state) {
            PolicyState.DANG_TRA, PolicyState.HONG -> subtitle(R.string.work10_subtitle_loading)
            PolicyState.SAN_SANG -> subtitle(R.string.work10_subtitle_ready)
        }

        // optBoolean reads false for a missing key, and the comparison with true reads false for a
        // null policy, so a missing policy disables saving.
        val allowed = policy?.optBoolean("allowed") == true
        val toggleOk = policy?.optBoolean("employee_may_toggle") == true
        
        // Before the policy is ready this value is null. Once ready it shows the
        // managed-by-company text unless the employee may toggle, in which case it shows the raw
        // "enabled" string, for example "true".
        valueRow(R.string.work10_row_auto_sms, if (state == PolicyState.SAN_SANG) { if (!toggleOk) getString(R.string.work10_value_managed_by_company) else policy?.optString("enabled") ?: "" } else null)
        valueRow(R.string.work10_row_message_content, if (!toggleOk) getString(R.string.work10_value_managed_by_company) else null)
        valueRow(R.string.work10_row_trigger_policy, getString(R.string.work10_value_managed_by_company))
        valueRow(R.string.work10_row_send_mode, getString(R.string.work10_value_managed_by_company))
        valueRow(R.string.work10_row_sms_sim, getString(R.string.work10_value_choose_in_messaging_app))
        valueRow(R.string.work10_row_estimated_length, null)
        
        if (state == PolicyState.SAN_SANG && !allowed) {
            support(R.string.work10_helper_not_enabled)
        }

        val canSave = state == PolicyState.SAN_SANG && allowed && toggleOk
        primary(R.string.work10_cta_save_settings, canSave) { save() }
        
        if (state == PolicyState.SAN_SANG && allowed) {
            // The send shortcut is enabled only while WorkState holds a job id.
            secondary(R.string.work10_cta_use_confirm_to_send, WorkState.jobId(this) != null) {
                startActivity(Intent(this, SendMessageActivity::class.java))
            }
        }

        if (state == PolicyState.HONG) {
            secondary(R.string.work10_cta_retry_policy_check, true) { loadPolicy() }
        }
    }

    override fun onResume() {
        super.onResume()
        // loadedOnce limits the automatic check to the first resume. Later checks come only from the
        // retry button.
        if (!loadedOnce) { loadedOnce = true; loadPolicy() }
    }

    private fun loadPolicy() {
        // With no secret the method returns before touching state, so the screen keeps its current
        // state.
        val s = Session.secret(this) ?: return
        state = PolicyState.DANG_TRA; redraw()
        thread {
            val r = AgentApi.smsPolicy(s)
            runOnUiThread {
                if (r is ApiResult.Accepted) {
                    // An unparsable body or a missing "data" leaves policy null while state still
                    // becomes SAN_SANG. allowed and toggleOk then read false, so the not-enabled
                    // helper shows and save stays disabled.
                    policy = runCatching { JSONObject(r.body).optJSONObject("data") }.getOrNull()
                    state = PolicyState.SAN_SANG
                } else {
                    state = PolicyState.HONG
                }
                redraw()
            }
        }
    }

    private fun save() {
        val s = Session.secret(this) ?: return
        // The response of this call is not read; only a redraw follows it.
        thread { 
            AgentApi.smsPolicy(s)
            runOnUiThread { redraw() }
        }
    }
}
