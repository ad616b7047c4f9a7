/*
 * Fixed screen built from its own view binding rather than the shared frame: it sets four texts,
 * the retry button only finishes the activity, and the offline button is shown disabled with no
 * click handler.
 */
package app.sytadex.agent.sys

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.sytadex.agent.R
import app.sytadex.agent.databinding.ActivityServiceUnavailableBinding

class ServiceUnavailableActivity : AppCompatActivity() {

    private lateinit var binding: ActivityServiceUnavailableBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityServiceUnavailableBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.screenTitle.setText(R.string.sys02_title)
        binding.subtitle.setText(R.string.sys02_subtitle)
        binding.primaryAction.setText(R.string.sys02_cta_retry)
        binding.secondaryAction.setText(R.string.sys02_cta_view_offline)

        binding.primaryAction.setOnClickListener { finish() }
        binding.secondaryAction.isEnabled = false
    }
}
