/*
 * Takes the credentials left by the sign-in screen, signs in or registers on a background thread,
 * saves the returned session and then activates the device with it. A sign-in that is not
 * accepted, or whose session cannot be saved, skips activation and its result is shown as is.
 * showResult() turns the final result into the screen state: success turns the button into
 * Continue, which opens the shell in a new task; unreachable opens the service-unavailable screen;
 * refusals show a message or pass a known 403 reason to the access-unavailable screen.
 */
package app.sytadex.agent.auth

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.sytadex.agent.BuildConfig
import app.sytadex.agent.R
import app.sytadex.agent.databinding.ActivityAccessUnavailableBinding
import app.sytadex.agent.net.AgentApi
import app.sytadex.agent.net.ApiResult
import app.sytadex.agent.net.AuthApi
import app.sytadex.agent.net.PendingCredentials
import app.sytadex.agent.net.Session
import app.sytadex.agent.shell.ShellActivity
import app.sytadex.agent.sys.ServiceUnavailableActivity
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * AUTH-02: verifies the account (sign in or register), then activates the device. When done,
 * Continue opens the shell with the username.
 */
class VerifyAccountDeviceActivity : AppCompatActivity() {

    /**
     * Kept after onCreate so Retry can send the same request again.
     */
    private var credentials: PendingCredentials.Credentials? = null
    private lateinit var binding: ActivityAccessUnavailableBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activity_verify_account_device holds the same six views as AUTH-04's layout.
        binding = ActivityAccessUnavailableBinding.bind(
            layoutInflater.inflate(R.layout.activity_verify_account_device, null)
        )
        setContentView(binding.root)
        binding.screenTitle.setText(R.string.auth02_title)
        binding.subtitle.setText(R.string.auth02_subtitle)
        binding.secondaryAction.visibility = View.GONE
        binding.tertiaryAction.visibility = View.GONE

        // If no credentials are pending, the screen closes without sending anything.
        credentials = PendingCredentials.take()
        if (credentials == null) finish() else verify()
    }

    private fun verify() {
        val pending = credentials ?: return
        binding.primaryAction.setText(R.string.auth02_cta_retry)
        // The button stays disabled until showResult() runs, so Retry cannot start a second
        // request while one is running; its listener re-runs verify() with the same credentials.
        binding.primaryAction.isEnabled = false
        binding.primaryAction.setOnClickListener { verify() }
        binding.detail.text = ""
        // Read once on the main thread and passed to both sign-in and activation, so both calls
        // name the same device.
        val deviceCode = Session.deviceCode(this)
        thread {
            val signIn = if (pending.register) {
                AuthApi.register(pending.employeeName, pending.username, pending.password, deviceCode, BuildConfig.DISTRIBUTION_PROFILE_ID)
            } else {
                AuthApi.login(pending.username, pending.password, deviceCode, BuildConfig.DISTRIBUTION_PROFILE_ID)
            }
            // Activation runs only when sign-in was accepted and its body was saved as the
            // session; the stored secret is then read back to authorise activation.
            val result = if (signIn is ApiResult.Accepted && Session.saveSession(this, signIn.body)) {
                activate(Session.secret(this).orEmpty(), deviceCode)
            } else {
                signIn
            }
            runOnUiThread { showResult(pending, result) }
        }
    }

    private fun activate(secret: String, deviceCode: String): ApiResult {
        val result = AgentApi.activate(
            secret, deviceCode, BuildConfig.APPLICATION_ID, signerSha256(), BuildConfig.VERSION_NAME,
            Build.FINGERPRINT.orEmpty(), Session.deviceIdentity(this),
            JSONObject().put("installer", packageManager.getInstallerPackageName(packageName).orEmpty()),
            JSONObject(), AgentApi.newIdempotencyKey(),
        )
        // An accepted activation whose body cannot be saved as an installation id becomes a
        // refusal with status 0; showResult() then shows the generic failure message, because 0
        // matches neither 403 nor 409.
        return if (result is ApiResult.Accepted && !Session.saveInstallationId(this, result.body)) {
            ApiResult.Refused(0, result.body)
        } else {
            result
        }
    }

    private fun showResult(pending: PendingCredentials.Credentials, result: ApiResult) {
        binding.primaryAction.isEnabled = true
        when (result) {
            is ApiResult.Accepted -> {
                binding.detail.setText(R.string.auth02_result_success)
                binding.primaryAction.setText(R.string.auth02_cta_continue)
                // Clearing the task removes the sign-in screens from the back stack, so Back from
                // the shell does not return to them.
                binding.primaryAction.setOnClickListener {
                    startActivity(
                        Intent(this, ShellActivity::class.java)
                            .putExtra(ShellActivity.EXTRA_USERNAME, pending.username)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    )
                    finish()
                }
            }
            is ApiResult.Unreachable -> {
                startActivity(Intent(this, ServiceUnavailableActivity::class.java))
                finish()
            }
            is ApiResult.Refused -> {
                // A body that is not JSON or has no reason gives an empty string, which is not a
                // key of REASONS.
                val reason = runCatching { JSONObject(result.body).optString("reason") }.getOrNull().orEmpty()
                when {
                    // Only a 403 whose reason the access-unavailable screen knows leaves this
                    // screen; e.g. 403 with suspended opens it, while 403 with an unknown reason
                    // shows the generic message and keeps Retry here.
                    result.status == 403 && reason in AccessUnavailableActivity.REASONS -> {
                        startActivity(
                            Intent(this, AccessUnavailableActivity::class.java)
                                .putExtra(AccessUnavailableActivity.EXTRA_REASON, reason)
                        )
                        finish()
                    }
                    result.status == 409 -> binding.detail.setText(R.string.auth01_val_device_conflict)
                    else -> binding.detail.setText(R.string.auth01_val_verify_failed)
                }
            }
        }
    }

    /**
     * Lowercase hex of the SHA-256 of the first signing certificate, two digits per byte; any
     * failure, such as no signatures, gives an empty string that is still sent.
     */
    private fun signerSha256(): String = runCatching {
        @Suppress("DEPRECATION")
        val signature = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures!!.first()
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
    }.getOrDefault("")
}
