package app.sytadex.agent.setup

import app.sytadex.agent.R
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.perm.ProbeState
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Result screen of the call routing test: shows READY / FAILED / INCONCLUSIVE.
 */
class TestResultActivity : SetupStepActivity() {

    private var verdict: ProbeState = ProbeState.INCONCLUSIVE

    companion object {
        const val EXTRA_ROUTE_TEST_ID = "route_test_id"

        const val EXTRA_VERDICT = "verdict"

        /** Verdict string → ProbeState; "PASSED" counts as READY, anything else → INCONCLUSIVE. */
        fun verdictOf(v: String?): ProbeState = when (v) {
            "READY", "PASSED" -> ProbeState.READY
            "FAILED" -> ProbeState.FAILED
            else -> ProbeState.INCONCLUSIVE
        }
    }

    override fun onResume() {
        super.onResume()
        // The server is asked again on every resume.
        loadVerdict()
    }

    /**
     * Asks the server for the test's result (route_test_id); redraws the screen if the verdict
     * changed.
     */
    private fun loadVerdict() {
        // Without a test id or session, no request is made and the screen keeps its current
        // verdict.
        val routeTestId = intent.getStringExtra(EXTRA_ROUTE_TEST_ID) ?: return
        val secret = Session.secret(this) ?: return
        val installationId = Session.installationId(this) ?: return
        // The network call runs off the main thread, and views are changed only inside
        // runOnUiThread.
        thread {
            val r = AgentApi.routeTest(secret, installationId, routeTestId)
            val loaded = if (r is ApiResult.Accepted) readVerdict(r.body) else null
            runOnUiThread {
                // A null result, from a request that was not Accepted or a body that could not be
                // parsed, keeps the current screen. A verdict equal to the one already shown skips
                // the redraw.
                if (loaded != null && loaded != verdict) {
                    verdict = loaded
                    // render() appends rows, so old rows are cleared first to avoid duplicates.
                    binding.rows.removeAllViews()
                    render()
                }
            }
        }
    }

    /** Reads "verdict" from the JSON body (in "data" if present), or null if it can't be read. */
    @Suppress("TooGenericExceptionCaught")
    private fun readVerdict(body: String): ProbeState? = try {
        val root = JSONObject(body)
        // The verdict can sit under "data" or at the top level.
        val data = root.optJSONObject("data") ?: root
        // A missing "verdict" becomes "" under optString, which maps to INCONCLUSIVE.
        verdictOf(data.optString("verdict"))
    } catch (e: Exception) { null }

    override fun render() {
        title(R.string.set09_title)
        // The verdict EXTRA comes first; without it, the result read from the server is used.
        val v = intent.getStringExtra(EXTRA_VERDICT)?.let { verdictOf(it) } ?: verdict
        when (v) {
            ProbeState.READY -> {
                subtitle(R.string.set09_pass_status)
                support(R.string.set09_pass_subtitle)
                row(R.string.set09_pass_detail_both)
                row(R.string.set09_pass_detail_file)
                row(R.string.set09_pass_detail_backend)
                primary(R.string.set09_pass_cta_use)
                secondary(R.string.set09_cta_test_fallback)
                tertiary(R.string.set09_pass_cta_finish)
            }
            ProbeState.FAILED -> {
                subtitle(R.string.set09_fail_status)
                support(R.string.set09_fail_subtitle)
                primary(R.string.set09_fail_cta_fix)
                secondary(R.string.set09_fail_cta_retry)
                tertiary(R.string.set09_cta_test_fallback)
            }
            else -> {
                subtitle(R.string.set09_inconclusive_status)
                support(R.string.set09_inconclusive_subtitle)
                primary(R.string.set09_inconclusive_cta_send)
                secondary(R.string.set09_fail_cta_retry)
                tertiary(R.string.set09_cta_test_fallback)
            }
        }
    }
}
