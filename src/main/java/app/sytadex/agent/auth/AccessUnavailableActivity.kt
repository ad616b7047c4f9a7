package app.sytadex.agent.auth

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.sytadex.agent.R
import app.sytadex.agent.databinding.ActivityAccessUnavailableBinding

/** AUTH-04: the server refused sign-in for a reason (apk, binding, suspended). */
class AccessUnavailableActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAccessUnavailableBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccessUnavailableBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val reason = intent.getStringExtra(EXTRA_REASON)
        binding.screenTitle.setText(R.string.auth04_title)
        binding.subtitle.setText(R.string.auth04_subtitle)
        REASONS[reason]?.let { binding.detail.setText(it) }
        // Retry check goes back to sign-in, where the next attempt asks the server again.
        binding.primaryAction.setText(R.string.auth04_cta_retry_check)
        binding.primaryAction.setOnClickListener { finish() }
        binding.secondaryAction.setText(R.string.auth04_cta_contact_admin)
        binding.secondaryAction.isEnabled = false
        binding.tertiaryAction.setText(R.string.auth04_cta_update_app)
        binding.tertiaryAction.isEnabled = false
        binding.tertiaryAction.visibility = if (reason == "apk") View.VISIBLE else View.GONE
    }

    companion object {
        /** Intent extra: the refusal reason the server returned. */
        const val EXTRA_REASON = "reason"

        val REASONS = mapOf(
            "apk" to R.string.auth04_reason_apk,
            "binding" to R.string.auth04_reason_binding,
            "suspended" to R.string.auth04_reason_suspended,
        )
    }
}
