/*
 * Shows the username handed over from the sign-in screen and sends a recovery request for it on a
 * background thread. The start button is enabled only for a non-blank username, is disabled while
 * a request runs and is enabled again on the UI thread when the result arrives. An accepted reply
 * shows the status field of its JSON data object, a refusal shows the generic verification failure
 * message, and an unreachable service opens the service-unavailable screen.
 */
package app.sytadex.agent.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.sytadex.agent.BuildConfig
import app.sytadex.agent.R
import app.sytadex.agent.databinding.ActivityPasswordRecoveryBinding
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.AuthApi
import app.sytadex.agent.sys.ServiceUnavailableActivity
import kotlin.concurrent.thread
import org.json.JSONObject

/** AUTH-03: sends a password recovery request for the username typed on AUTH-01. */
class PasswordRecoveryActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPasswordRecoveryBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPasswordRecoveryBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra becomes an empty string, which leaves the start button disabled.
        val username = intent.getStringExtra(EmployeeAccessActivity.EXTRA_USERNAME).orEmpty()
        binding.screenTitle.setText(R.string.auth03_title)
        binding.subtitle.setText(R.string.auth03_subtitle)
        binding.detail.text = username
        binding.primaryAction.setText(R.string.auth03_cta_start_recovery)
        binding.primaryAction.isEnabled = username.isNotBlank()
        binding.primaryAction.setOnClickListener { recover(username) }
        binding.secondaryAction.setText(R.string.auth03_cta_back_to_login)
        binding.secondaryAction.setOnClickListener { finish() }
        binding.tertiaryAction.setText(R.string.auth03_cta_contact_admin)
        // Contact admin is shown but stays disabled on this screen.
        binding.tertiaryAction.isEnabled = false
        binding.tertiaryAction.visibility = View.VISIBLE
    }

    private fun recover(username: String) {
        binding.primaryAction.isEnabled = false
        // The request runs off the main thread; every view change goes back through runOnUiThread.
        thread {
            val result = AuthApi.recovery(username, BuildConfig.DISTRIBUTION_PROFILE_ID)
            runOnUiThread {
                binding.primaryAction.isEnabled = true
                when (result) {
                    is ApiResult.Accepted -> binding.detail.text = runCatching {
                        // A body that is not JSON, has no data object or has no status field gives
                        // an empty detail text instead of an error.
                        JSONObject(result.body).optJSONObject("data")?.optString("status")
                    }.getOrNull().orEmpty()
                    is ApiResult.Refused -> binding.detail.setText(R.string.auth01_val_verify_failed)
                    is ApiResult.Unreachable ->
                        startActivity(Intent(this, ServiceUnavailableActivity::class.java))
                }
            }
        }
    }
}
