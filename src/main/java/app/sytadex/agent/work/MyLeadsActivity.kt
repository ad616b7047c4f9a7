package app.sytadex.agent.work

import app.sytadex.agent.R
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.ui.ScreenFrameActivity
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/** Assigned leads: shows ONLY the masked number. */
class MyLeadsActivity : ScreenFrameActivity() {

    private var leads: JSONArray? = null
    private var loadedOnce = false

    override fun render() {
        title(R.string.work04_title)
        subtitle(R.string.work04_subtitle)
        val list = leads
        val inSession = WorkState.sessionId(this) != null
        when {
            list == null -> support(R.string.access_unknown)
            list.length() == 0 -> support(R.string.empty_calls_body)
            else -> for (i in 0 until list.length()) {
                val lead = list.optJSONObject(i) ?: continue
                // Like the Call button, a row calls only while a work session is open.
                valueRow(R.string.work04_cta_call, lead.optString("phone_masked"), { call(lead) }.takeIf { inSession })
            }
        }
        val lead0 = list?.optJSONObject(0)
        // Enabled only while a work session is open and a first lead exists. It calls the first
        // lead; each row calls its own.
        primary(R.string.work04_cta_call, inSession && lead0 != null) { lead0?.let { call(it) } }
        if (!inSession) support(R.string.work04_helper_start_work)
        secondary(R.string.work04_cta_refresh_leads, true) { load() }
    }

    private fun call(lead: JSONObject) {
        startActivity(StartLeadCallActivity.intent(
            this, lead.optString("lead_id"), lead.optString("phone_masked")))
    }

    override fun onResume() {
        super.onResume()
        // Loads automatically only on the first resume. After that, only the refresh button
        // reloads.
        if (!loadedOnce) { loadedOnce = true; load() }
    }

    private fun load() {
        val secret = Session.secret(this) ?: return
        thread {
            val result = AgentApi.myLeads(secret)
            runOnUiThread {
                // Any result other than Accepted keeps the previous list and skips the redraw.
                if (result is ApiResult.Accepted) {
                    // A parse failure or a missing "data" or "leads" field sets the list to null.
                    // The screen then shows the unknown-access text, not the empty text.
                    leads = runCatching { JSONObject(result.body).optJSONObject("data")?.optJSONArray("leads") }.getOrNull()
                    redraw()
                }
            }
        }
    }
}
