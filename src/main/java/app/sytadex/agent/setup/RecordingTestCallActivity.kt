/*
 * Starts a recording test for the route passed in the intent. The start action posts the request
 * on a background thread and reads the test id from an accepted response. It then hands the id to
 * TestResultActivity and closes. The action is enabled only when a session secret, an installation
 * id and a non-blank route are all present.
 */
package app.sytadex.agent.setup

import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import kotlin.concurrent.thread
import org.json.JSONObject

class RecordingTestCallActivity : SetupStepActivity() {

    override fun render() {
        title(R.string.set08_title); subtitle(R.string.set08_subtitle)
        row(R.string.set08_step_call); row(R.string.set08_step_speak)
        row(R.string.set08_step_end); row(R.string.set08_step_review)

        val secret = Session.secret(this)
        val installation = Session.installationId(this)
        val route = intent.getStringExtra(EXTRA_ROUTE).orEmpty()

        primary(R.string.set08_cta_start, secret != null && installation != null && route.isNotBlank()) {
            val tok = secret ?: return@primary
            val ins = installation ?: return@primary
            // Disabled during the request so repeated taps cannot open several tests. A failure or
            // a missing id re-enables it for another try.
            binding.primaryAction.isEnabled = false
            thread {
                // Each tap uses a fresh idempotency key.
                val opened = AgentApi.openRouteTest(tok, ins, route, AgentApi.newIdempotencyKey())
                val testId = (opened as? ApiResult.Accepted)?.let { routeTestId(it.body) }
                runOnUiThread {
                    if (testId != null) {
                        startActivity(Intent(this, TestResultActivity::class.java)
                            .putExtra(TestResultActivity.EXTRA_ROUTE_TEST_ID, testId))
                        finish()
                    } else {
                        binding.primaryAction.isEnabled = true
                    }
                }
            }
        }
        secondary(R.string.set08_cta_cancel, true) { finish() }
    }

    /** Reads the non-blank `id` from `data`, or from the top level when `data` is absent. */
    private fun routeTestId(body: String?): String? {
        try {
            val json = JSONObject(body)
            // {"data":{"id":"r1"}} and {"id":"r1"} both give r1. {"data":{}} gives null, because
            // the top level is then not consulted.
            val id = (json.optJSONObject("data") ?: json).optString("id")
            if (id.isNotBlank()) return id
        } catch (e: Exception) {
            // an unreadable body carries no id
        }
        return null
    }

    companion object { const val EXTRA_ROUTE = "route" }
}
