/*
 * Shows the recorder setup screen and fetches the effective configuration in the background to
 * find a route. The test-call button is enabled only when a route is found, and it then passes
 * that route to the test call.
 */
package app.sytadex.agent.perm

import android.content.Intent
import app.sytadex.agent.R
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.Session
import app.sytadex.agent.setup.ConfigurePhoneRecorderActivity
import app.sytadex.agent.setup.RecordingTestCallActivity
import app.sytadex.agent.ui.ScreenFrameActivity
import kotlin.concurrent.thread
import org.json.JSONObject

/** PERM-08: setting up the phone's recorder app. */
class RecorderSetupActivity : ScreenFrameActivity() {

  override fun render() {
    title(R.string.perm08_title)
    subtitle(R.string.perm08_subtitle)

    plainRow(R.string.perm08_row_selection_policy)
    plainRow(R.string.perm08_row_primary)
    plainRow(R.string.perm08_row_fallback)
    plainRow(R.string.perm08_row_last_test)
    plainRow(R.string.perm08_row_profile_version)

    // The test button starts disabled; it is enabled only when the server returns a route.
    primary(R.string.perm08_cta_run_test)
    secondary(R.string.perm08_cta_configure, enabled = true) {
      startActivity(Intent(this, ConfigurePhoneRecorderActivity::class.java))
    }
    tertiary(R.string.perm08_cta_view_access, enabled = true) {
      startActivity(Intent(this, RecordingAccessActivity::class.java))
    }

    loadConfig()
  }

  private fun loadConfig() {
    // If the secret or the installation id is missing, no request is made and the test button
    // stays disabled.
    val secret = Session.secret(this) ?: return
    val install = Session.installationId(this) ?: return
    // The network call runs on a worker thread, and view changes go back through runOnUiThread.
    thread {
      val result = AgentApi.effectiveConfig(secret, install)
      // Any result other than ApiResult.Accepted, or a body with no usable route, gives null.
      val route = (result as? ApiResult.Accepted)?.let { firstRoute(it.body) }
      runOnUiThread {
        // Enables the test button only with a route; passes the first route to the test call.
        if (route == null) return@runOnUiThread
        binding.primaryAction.isEnabled = true
        binding.primaryAction.setOnClickListener {
          startActivity(Intent(this, RecordingTestCallActivity::class.java)
            .putExtra(RecordingTestCallActivity.EXTRA_ROUTE, route))
        }
      }
    }
  }

  /**
   * Reads route_candidates from the "data" object when present, otherwise from the top level, and
   * returns the first entry. For {"data":{"route_candidates":["A","B"]}} the result is "A".
   */
  private fun firstRoute(body: String): String? = try {
    val payload = JSONObject(body)
    val config = payload.optJSONObject("data") ?: payload
    val candidates = config.optJSONArray("route_candidates")
    // A missing or empty array, or a blank first entry, gives null.
    if (candidates == null || candidates.length() == 0) null
    else candidates.optString(0).takeIf { it.isNotBlank() }
  } catch (e: Exception) {
    // Malformed JSON also ends in null, which leaves the button disabled.
    null
  }
}
