package app.sytadex.agent.setup

import app.sytadex.agent.R
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.perm.ProbeState
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Màn kết quả thử chuyển cuộc gọi: hiển thị READY / FAILED / INCONCLUSIVE.
 */
class TestResultActivity : SetupStepActivity() {

    private var phanQuyet: ProbeState = ProbeState.INCONCLUSIVE

    companion object {
        const val EXTRA_ROUTE_TEST_ID = "route_test_id"

        const val EXTRA_VERDICT = "verdict"

        /** Chuỗi verdict → ProbeState; "PASSED" được coi như READY, giá trị khác → INCONCLUSIVE. */
        fun docPhanQuyet(v: String?): ProbeState = when (v) {
            "READY", "PASSED" -> ProbeState.READY
            "FAILED" -> ProbeState.FAILED
            else -> ProbeState.INCONCLUSIVE
        }
    }

    override fun onResume() {
        super.onResume()
        // The server is asked again on every resume.
        docPhanQuyet()
    }

    /**
     * Hỏi máy chủ kết quả của lần thử (route_test_id); nếu verdict đổi thì vẽ lại màn.
     */
    private fun docPhanQuyet() {
        // Without a test id or session, no request is made and the screen keeps its current
        // verdict.
        val stringExtra = intent.getStringExtra(EXTRA_ROUTE_TEST_ID) ?: return
        val secret = Session.secret(this) ?: return
        val installationId = Session.installationId(this) ?: return
        val activity = this
        // The network call runs off the main thread, and views are changed only inside
        // runOnUiThread.
        thread {
            val r = AgentApi.routeTest(secret, installationId, stringExtra)
            val d = if (r is ApiResult.Accepted) doc(r.body) else null
            activity.runOnUiThread {
                // A null result, from a request that was not Accepted or a body that could not be
                // parsed, keeps the current screen. A verdict equal to the one already shown skips
                // the redraw.
                if (d != null && d != phanQuyet) {
                    phanQuyet = d
                    // render() appends rows, so old rows are cleared first to avoid duplicates.
                    binding.rows.removeAllViews()
                    render()
                }
            }
        }
    }

    /** Đọc "verdict" từ body JSON (trong "data" nếu có), hoặc null nếu body không đọc được. */
    @Suppress("TooGenericExceptionCaught")
    private fun doc(body: String): ProbeState? = try {
        val root = JSONObject(body)
        // The verdict can sit under "data" or at the top level.
        val data = root.optJSONObject("data") ?: root
        // A missing "verdict" becomes "" under optString, which maps to INCONCLUSIVE.
        Companion.docPhanQuyet(data.optString("verdict"))
    } catch (e: Exception) { null }

    override fun render() {
        title(R.string.set09_title)
        // EXTRA verdict được ưu tiên; không có thì dùng kết quả đã đọc từ máy chủ.
        val v = intent.getStringExtra(EXTRA_VERDICT)?.let { Companion.docPhanQuyet(it) } ?: phanQuyet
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
